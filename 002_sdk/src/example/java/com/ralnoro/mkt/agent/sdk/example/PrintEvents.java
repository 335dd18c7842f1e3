package com.ralnoro.mkt.agent.sdk.example;

import com.ralnoro.mkt.agent.sdk.CI360Agent;
import com.ralnoro.mkt.agent.sdk.CI360StreamInterface;
import com.ralnoro.mkt.agent.sdk.ErrorCode;

/**
 * Example: connects to the gateway named by the system properties ci360.gatewayHost,
 * ci360.tenantID and ci360.clientSecret, prints each event that arrives on the stream, injects
 * one event, and stops after the given number of seconds (first argument, default 10).
 */
public class PrintEvents {

	public static void main(String[] args) throws Exception {
		CI360Agent agent = new CI360Agent();
		agent.startStream(new CI360StreamInterface() {
			@Override
			public boolean processEvent(String event) {
				System.out.println("Event received: " + event);
				return true;
			}

			@Override
			public void streamClosed(ErrorCode errorCode, String cause) {
				System.out.println("Stream closed: " + errorCode + " " + cause);
			}
		}, false);

		// Waits up to 50 × 100 ms = 5 s for the release, which may still print null.
		for (int i = 0; i < 50 && agent.getGatewayRelease() == null; i++)
			Thread.sleep(100);
		System.out.println("Connected to gateway " + agent.getGatewayRelease());

		String event = "{\"eventName\":\"example\",\"attributes\":{\"sentAt\":\"" + System.currentTimeMillis() + "\"}}";
		System.out.println("Injecting: " + event);
		System.out.println("Gateway says: " + agent.injectEvent(event));

		// A first argument that is not a number makes parseInt throw.
		Thread.sleep(1000L * (args.length > 0 ? Integer.parseInt(args[0]) : 10));
		agent.stopStream();
		// Exits explicitly rather than returning, so any threads still running do not keep the JVM
		// alive.
		System.exit(0);
	}
}
