/*
 * Asks the operator yes/no or free-text questions on the JLine console reader held by the
 * autowired shell component. Each method writes its question to standard output and then reads
 * from that reader. If the shell has not created a reader yet, neither method waits for input:
 * confirm returns true and prompt returns an empty string.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.cli;

import java.io.IOException;

import jline.console.ConsoleReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * 
 * Console prompting helpers for shell commands.
 *
 */
public class AgentCommand {
	
	@Autowired
	private ApplicationContext ctx;
	
	@Autowired
	private AgentJLineShellComponent shell;
	
	
	private final static Logger logger = LoggerFactory.getLogger(AgentCommand.class);	
	


	public Logger getLogger() {
		return logger;
	}

	/**
	 * Loops until a line reads y, yes, n or no, ignoring case and surrounding spaces; any other
	 * line, such as "ok", is logged and read again. Only y or yes makes the result true.
	 */
	public boolean confirm(String message) {
		logger.info("confirm entered.");
		boolean validAnswer = false;
		boolean confirm = false;
		ConsoleReader consoleReader = shell.getConsole();
		if(consoleReader == null) {
			logger.warn("confirm - forced to return true since console reader is not available for prompting.");
			return true;
		}
		System.out.print(String.format(message + " Confirm? (y/n): "));
		while (!validAnswer) {
			String answer = "";
			try {
				answer = consoleReader.readLine(">");
			} catch (IOException e) {
				e.printStackTrace();
				answer = null;
			}
			// The end of the input, or a read that fails, answers no.
			if (answer == null) {
				break;
			}
			if("y".equalsIgnoreCase(answer.trim()) || "yes".equalsIgnoreCase(answer.trim())) {
				validAnswer = true;
				confirm = true;
			}
			if("n".equalsIgnoreCase(answer.trim()) || "no".equalsIgnoreCase(answer.trim())) {
				validAnswer = true;
			}
			logger.info("confirm - answer=" + answer);
		}
		return confirm;
	}
	
	/**
	 * With mask set, each typed character echoes as '*' and the answer is kept out of the log. A
	 * failed read prints the stack trace and returns the empty string instead of throwing.
	 */
	public String prompt(String message, boolean mask) throws IOException {
		logger.info("prompt entered.");
		ConsoleReader consoleReader = shell.getConsole();
		if(consoleReader == null) {
			logger.warn("prompt - forced to return empty since console reader is not available for prompting.");
			return "";
		}
		System.out.print(String.format(message) + ":\n"); // Prompt at system prompt before the consoleReader prompts.
		consoleReader.flush();
		String answer = "";
		try {
			if(mask) {
				answer = consoleReader.readLine('*');
			} else {
				answer = consoleReader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(!mask) {
			logger.info("prompt - answer=" + answer);
		}
		return answer;
	}
}
