/*
 * Keeps the Spring application context in a static field so code without injection, such as
 * AgentSystemManager publishing its command events, can reach it through a static getter.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware {
	
	private static ApplicationContext appContext = null;
	
    /**
     * Returns null until Spring has called setApplicationContext on this component.
     */
    public static ApplicationContext getApplicationContext() {  
        return appContext;  
    }  

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		setAppCtx(ctx);
	}
	
	// Stores the context in the shared static field
    private static void setAppCtx(ApplicationContext ctx) {
		ApplicationContextProvider.appContext = ctx;
	} 
}
