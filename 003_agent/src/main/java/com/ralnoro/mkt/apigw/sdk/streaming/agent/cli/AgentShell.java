/*
 * Runs the interactive shell to its end and then shuts the agent down. The shell bean is started
 * and waited on, and its exit request, which defaults to a normal exit, gives the exit code.
 * Unless that code marks a JVM that is already terminating, a new thread shuts the
 * AgentSystemManager down and exits with the same code.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.cli;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.AgentSystemManager;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;

import org.springframework.context.ApplicationContext;
import org.springframework.shell.core.ExitShellRequest;

public class AgentShell implements Runnable {

	@Override
	public void run() {
		AgentJLineShellComponent shell = getApplicationContext().getBean("shell", AgentJLineShellComponent.class);
        shell.start();
        shell.waitForComplete();
		ExitShellRequest exitShellRequest = shell.getExitShellRequest();
		if (exitShellRequest == null) {
			// shouldn't really happen, but we'll fallback to this anyway
			exitShellRequest = ExitShellRequest.NORMAL_EXIT;
		}
		int exitCode = exitShellRequest.getExitCode();
		// JVM_TERMINATED_EXIT means the JVM is already going down, so no second shutdown is
		// started.
		if (exitCode == ExitShellRequest.JVM_TERMINATED_EXIT.getExitCode()) {
			return;
		}

		getShutdownThread(exitCode).start();
	}

	protected ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	public AgentSystemManager getAgentSystemManager() {
		ApplicationContext ctx = getApplicationContext();
		return (AgentSystemManager) ctx.getBean("agentSystemManager");
	}

	/**
	 * exitCode is passed unchanged to Runtime.exit after the manager has shut down.
	 */
	protected Thread getShutdownThread(final int exitCode) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Sleep to ensure the command response is sent before shutdown is initiated.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				AgentSystemManager asm = getAgentSystemManager();
				asm.shutdown();
				Runtime.getRuntime().exit(exitCode);
			}
		});

	}

}
