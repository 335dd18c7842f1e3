/*
 * Keeps the console reader that the Spring Shell component creates so other beans can prompt on
 * it; getConsole returns null until the shell has created one.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.cli;

import jline.console.ConsoleReader;

import org.springframework.shell.core.JLineShellComponent;
import org.springframework.stereotype.Component;

@Component("shell")
public class AgentJLineShellComponent extends JLineShellComponent {
	
	private ConsoleReader console;
	
	@Override
	protected ConsoleReader createConsoleReader() {
		console = super.createConsoleReader();
		return console;
	}
	
	public ConsoleReader getConsole() {
		return console;
    }

}
