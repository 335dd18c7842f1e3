/*
 * Reports Spring Boot actuator health by fetching the bean named "authenticationConnectionManager"
 * from a statically provided application context and returning that bean's own health result. The
 * lookup runs on every health call rather than once at construction.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationConnectionManagerHealth implements HealthIndicator {

	@Override
	public Health health() {

		ConnectionEventProcessorIf acm = getAuthenticationConnectionManager();
		
		// Status and details come wholly from the processor; this indicator adds nothing of its
		// own.
		return acm.health();
	}

	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	public ConnectionEventProcessorIf getAuthenticationConnectionManager() {
		ApplicationContext ctx = getApplicationContext();

		// Looked up by bean name from the application context
		return (ConnectionEventProcessorIf) ctx.getBean("authenticationConnectionManager");
	}
}
