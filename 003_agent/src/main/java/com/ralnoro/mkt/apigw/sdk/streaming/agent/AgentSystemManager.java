package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.BaseCommandEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.ConnectEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.DisconnectEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.GetInitialMessage;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConnectedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.DisconnectedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitialMessageEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.AutoProxyUtils;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.event.ApplicationListenerMethodAdapter;
import org.springframework.context.event.EventListener;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@EnableScheduling
@EnableAsync(proxyTargetClass = true)
@Component("agentSystemManager")
@PropertySource("classpath:agent-runtime.properties")
public class AgentSystemManager implements ApplicationListener<ApplicationReadyEvent>, 
	AsyncConfigurer, AsyncUncaughtExceptionHandler, SchedulingConfigurer, SmartLifecycle, HealthIndicator {
	
	// Environment for this module containing key/values from agent-runtime.properties
    @Autowired 
    private Environment env;
    
    /** The agentSystemManager LOGGER. */
    private static final Logger logger = LoggerFactory.getLogger(AgentSystemManager.class);

    private AtomicInteger numStartListeners = new AtomicInteger(0);
    private AtomicInteger numStopListeners = new AtomicInteger(0);
    private AtomicInteger numStartProcessingListeners = new AtomicInteger(0);
    private AtomicInteger numStopProcessingListeners = new AtomicInteger(0);
    private AtomicInteger numConnectListeners = new AtomicInteger(0);
    private AtomicInteger numDisconnectListeners = new AtomicInteger(0);
    private AtomicInteger numInitializeListeners = new AtomicInteger(0);
    private AtomicInteger numInitialMessageListeners = new AtomicInteger(0);
    
    private static final int EXECUTOR_SHUTDOWN_RETRIES = 60;

    // The amount of time to wait between attempts to detect a shut down task executor
    private static final int EXECUTOR_SHUTDOWN_WAITTIME_MILLIS = 1000;
    private static final int SCHEDULER_SHUTDOWN_WAITTIME_MILLIS = 20000;

    private boolean starting = false;
    private boolean stopping = false;
    private boolean stopped = false;
    private boolean running = false;
    private ThreadPoolTaskExecutor executor = null;
    private ScheduledExecutorService scheduleExecutor = null;
    private String initialMessage = null;


    public void startup() {
    	getLogger().info("*** Agent System Manager (ASM) startup() ***");

    	// Reset state in case we are starting up from a stopped state
    	setStarting(true);
    	// The counters get fresh objects instead of a set(0), so a handler still running from an
    	// earlier cycle decrements the object it already fetched and leaves the new counts alone.
    	setInitialMessage(null);
        setNumStartListeners(new AtomicInteger(0));
        setNumStopListeners(new AtomicInteger(0));
        setNumStartProcessingListeners(new AtomicInteger(0));
        setNumStopProcessingListeners(new AtomicInteger(0));
        setNumConnectListeners(new AtomicInteger(0));
        setNumDisconnectListeners(new AtomicInteger(0));
        setNumInitializeListeners(new AtomicInteger(0));
        setNumInitialMessageListeners(new AtomicInteger(0));
    	
        // Get all managed components
        final ApplicationContext appContext = getApplicationContext();           
        String[] componentBeanNames = appContext.getBeanNamesForAnnotation(Component.class);      
        ResolvableType startEventType = ResolvableType.forClass(StartEvent.class);
        ResolvableType stopEventType = ResolvableType.forClass(StopEvent.class);
        ResolvableType startProcessingEventType = ResolvableType.forClass(StartProcessingEvent.class);
        ResolvableType stopProcessingEventType = ResolvableType.forClass(StopProcessingEvent.class);
        ResolvableType connectEventType = ResolvableType.forClass(ConnectEvent.class);
        ResolvableType disconnectEventType = ResolvableType.forClass(DisconnectEvent.class);
        ResolvableType initializeEventType = ResolvableType.forClass(InitializeEvent.class);
        ResolvableType initialMessageEventType = ResolvableType.forClass(GetInitialMessage.class);

        if (componentBeanNames != null) {  
	        for (String componentBeanName : componentBeanNames) {
	        	// Resolves the class behind any proxy, so @EventListener methods on the real
	        	// component class are found. This cast assumes the context is an
	        	// AbstractApplicationContext.
	        	Class<?> type = AutoProxyUtils.determineTargetClass(((AbstractApplicationContext) appContext).getBeanFactory(), componentBeanName);	        		        				
	            // Find all @EventListener methods in this component
	            Map<Method, EventListener> annotatedEventListenerMethods = MethodIntrospector.selectMethods(
	            		type, (MethodIntrospector.MetadataLookup<EventListener>) method -> AnnotationUtils.findAnnotation(method, EventListener.class));
	            // Only components with at least one @EventListener method can add to the counts.
	            if (!annotatedEventListenerMethods.isEmpty()) {				// This component may be a LifeCycleComponent
	            	boolean asmLifecycleComponent = false;
					for (Map.Entry<Method, EventListener> entry : annotatedEventListenerMethods.entrySet()) {
		                Method method = entry.getKey();
	                	// Determine whether the method is an ASM lifecycle listener
		                ApplicationListenerMethodAdapter alma = new ApplicationListenerMethodAdapter(componentBeanName, type, method);
		                // Examine all EventListener() annotations for StartEvent, StopEvent, etc
                		if (alma.supportsEventType(startEventType)) {
							getNumStartListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}
                		if (alma.supportsEventType(stopEventType)) {
							getNumStopListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}
                		if (alma.supportsEventType(startProcessingEventType)) {
							getNumStartProcessingListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}
                		if (alma.supportsEventType(stopProcessingEventType)) {
							getNumStopProcessingListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}
                		if (alma.supportsEventType(connectEventType)) {
							getNumConnectListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}          
                		if (alma.supportsEventType(disconnectEventType)) {
							getNumDisconnectListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}          
                		if (alma.supportsEventType(initializeEventType)) {
							getNumInitializeListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}      
                		if (alma.supportsEventType(initialMessageEventType)) {
							getNumInitialMessageListeners().incrementAndGet();
							asmLifecycleComponent = true;
	                	}        
	    		}
	            if (asmLifecycleComponent) {		// Log only ASM lifecycle components
	                getLogger().debug("*** Agent System Manager (ASM) startup - found EventListener: " + componentBeanName + "; annotatedEventListenerMethods: " + annotatedEventListenerMethods);
	            }
        	}
        }
        }

        getLogger().debug("*** ASM startup - numStartListeners=" + getNumStartListeners() + 
        		"; numStopListeners=" + getNumStopListeners() + 
        		"; numStartProcessingListeners=" + getNumStartProcessingListeners() + 
        		"; numStopProcessingListeners=" + getNumStopProcessingListeners() + 
        		"; numConnectListeners=" + getNumConnectListeners() + 
        		"; numDisconnectListeners=" + getNumDisconnectListeners() + 
        		"; numInitializeListeners=" + getNumInitializeListeners() + 
        		"; numInitialMessageListeners=" + getNumInitialMessageListeners());

		// Send initialize command to all ASM lifecycle components
        publishCommandEvent(new InitializeEvent());
    }

    public void shutdown() {
    	getLogger().info("*** Agent System Manager (ASM) shutdown() ***");
    	// The stopping state starts at the beginning of shutdown and is never cleared here, so
    	// health() reports STOPPING until running goes false at the end.
    	setStopping(true);

        // Send stopProcessing command to all ASM lifecycle components
        publishCommandEvent(new StopProcessingEvent());

        ScheduledExecutorService scheduler = getScheduleExecutor();        
		// Shutting down first stops new scheduled runs; awaitTermination then lets the running
		// ones finish, up to the configured wait (20000 ms by default), before shutdownNow
		// interrupts them.
		getScheduleExecutor().shutdown();	// Stops the executor but doesn't wait for tasks to complete
		try {
			Integer waitTimeMillis = getIntegerProperty("agent.runtime.taskScheduler.shutdown.waitTimeMillis", SCHEDULER_SHUTDOWN_WAITTIME_MILLIS);
			// Wait for the scheduled tasks to stop
			getScheduleExecutor().awaitTermination(waitTimeMillis, TimeUnit.MILLISECONDS);
			if (!scheduler.isTerminated()) {
				getLogger().trace("ASM Scheduler " + scheduler + " has not stopped normally and will be shut down immediately.");
				scheduler.shutdownNow();
				getLogger().trace("ASM Scheduler " + scheduler + " has shut down immediately");
			} else {
				getLogger().trace("ASM Scheduler " + scheduler + " has stopped");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}        

		Integer retriesAllowed = getIntegerProperty("agent.runtime.taskExecutor.shutdown.retries", EXECUTOR_SHUTDOWN_RETRIES);
		Integer waitTimeMillis = getIntegerProperty("agent.runtime.taskExecutor.shutdown.waitTimeMillis", EXECUTOR_SHUTDOWN_WAITTIME_MILLIS);
		int retryCount = 0;
		ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor)  getAsyncExecutor();
		// The executor is polled rather than awaited because the stop handshake runs on its
		// threads. It is polled every waitTimeMillis until the DisconnectedEvent count reaches
		// zero or retriesAllowed polls have happened; its active count is no guide, as no thread
		// is active between one handshake task and the next. With the defaults that is at most
		// about 60 × 1000 ms, roughly one minute.
		while (true) {
			retryCount++;
			// Stop waiting once the retry limit is reached or all components have disconnected
			if (retryCount >= retriesAllowed || isStopped()) {
				break;
			}
			try {
				getLogger().debug("ASM Executor " + executor.getThreadNamePrefix() + " activeCount=" + executor.getActiveCount() + " retryCount=" + retryCount);					
				Thread.sleep(waitTimeMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
		// A count equal to the limit only shows the limit was reached. The wait may have ended at
		// that same poll because the work finished.
		if (retryCount >= retriesAllowed) {
			getLogger().trace("ASM Executor " + executor.getThreadNamePrefix() + " retry count exceeded max value " + retryCount + ". Shutting down.");	
		}
		// This shuts down the same executor instance start() created, so components must finish
		// their work within the wait above.
		executor.shutdown();
		getLogger().trace("ASM Executor " + executor.getThreadNamePrefix() + " with activeCount=" + executor.getActiveCount() + " has completed shutdown.");	
	
		setRunning(false);
    }

	@Async
	@EventListener
	public void handleEvent(InitializedEvent event) {
		getLogger().trace("handleEvent - event:"+event);
		// Each InitializedEvent takes one off the count taken in startup(), and only the response
		// that brings it to exactly zero sends GetInitialMessage. A response beyond the expected
		// number takes it below zero, so that step is never sent again.
		int count = getNumInitializeListeners().decrementAndGet();
		if (count == 0) {				// InitializeEvent has been received by all components
			// Send getInitial Message command to all ASM lifecycle components
			publishCommandEvent(new GetInitialMessage());
		}
	}

	@Async
	@EventListener
	public synchronized void handleEvent(InitialMessageEvent event) {
		getLogger().trace("handleEvent - event:"+event);
		String message = event.getMessage();
		getLogger().trace("Received initial message: " + message);
		// Responses on different threads take turns here, so the one that brings the count to
		// zero publishes the ConnectEvent only after every other response's text was appended.
		int count = getNumInitialMessageListeners().decrementAndGet();
		// Append message to the event's message string
		if (message != null) {
			if (getInitialMessage() == null) {
				setInitialMessage("");
			} else {
				setInitialMessage(getInitialMessage() + "\n");
			}
			setInitialMessage(getInitialMessage() + message);
		}
		if (count == 0) {				// InitialMessageEvent has been received by all components
	    	// Send connect command to all ASM lifecycle components
	    	ConnectEvent connectEvent = new ConnectEvent();
	    	// Send initial message to all ASM lifecycle components
	    	connectEvent.setInitialMessage(getInitialMessage());
	    	publishCommandEvent(connectEvent);
		}
	}

    // Listen for a ConnectedEvent which tells the ASM that a component has connected.
	// Track when all components have published this message
    // and then send command to start components
	@Async
	@EventListener
	public void handleEvent(ConnectedEvent event) {
		getLogger().trace("handleEvent - event:"+event);
		int count = getNumConnectListeners().decrementAndGet();
		if (count == 0) {				// ConnectEvent has been received by all components
			// Send start command to all ASM lifecycle components
			publishCommandEvent(new StartEvent());
		}
	}

	// Listen for a Started Event which tells the ASM that a component has started successfully. 
	// The ASM must wait for all components to start successfully before 
	// telling them to startProcessing messages.
	@Async
	@EventListener
	public void handleEvent(StartedEvent event) {
        // The start and stop handlers decrement before logging so the trace shows how many
        // responses are still outstanding.
        int count = getNumStartListeners().decrementAndGet();
        getLogger().trace("handleEvent - event:"+event+"; status count: "+count);
        if (count == 0) {	// Start command has been received by all components
	    	// Send startProcessing command to all ASM lifecycle components
	    	publishCommandEvent(new StartProcessingEvent());
        }
	}

	// Listen for a StartedProcessingEvent which tells the ASM that a component 
	// has started to process messages. The ASM must wait for all components to 
	// start successfully before considering itself to successfully started
    @Async
	@EventListener
	public void handleEvent(StartedProcessingEvent event) {
		getLogger().trace("handleEvent - event:" + event);
        int count = getNumStartProcessingListeners().decrementAndGet();
		if (count == 0) {	// StartProcessing command has been received by all components
			getLogger().info("*** Agent System Manager (ASM) successful startup. ***");
			setStarting(false);

	    	// Send health command to all ASM lifecycle components
			publishCommandEvent(new HealthEvent());
		}
    }
    
	// Listen for a StoppedProcessingEvent which tells the ASM that a component 
	// has stopped processing messages. The ASM will wait for all components to 
	// stop processing messages before telling them to stop completely
    @Async
	@EventListener
	public void handleEvent(StoppedProcessingEvent event) {
		getLogger().trace("handleEvent - event:" + event);
        int count = getNumStopProcessingListeners().decrementAndGet();
		if (count == 0) {	// StopProcessing command has been received by all components
	    	// Send stop command to all ASM lifecycle components
	    	publishCommandEvent(new StopEvent());
		}
    }
	
	// Listen for a Stopped Event which tells the ASM that a component has stopped. 
	// The ASM must wait for all components to stop successfully before 
	// telling them to disconnect
	@Async
	@EventListener
	public void handleEvent(StoppedEvent event) {
        int count = getNumStopListeners().decrementAndGet();
        getLogger().trace("handleEvent - event:" + event + "; status count: " + count);
        if (count == 0) {	// Stop command has been received by all components
	    	// Send disconnect command to all ASM lifecycle components
	    	publishCommandEvent(new DisconnectEvent());
        }
	}

    // Listen for a DisconnectedEvent which tells the ASM that a component has disconnected.
	// The ASM must wait for all components to disconnect successfully before 
	// considering itself to successfully stopped
	@Async
	@EventListener
	public void handleEvent(DisconnectedEvent event) {
        int count = getNumDisconnectListeners().decrementAndGet();
        getLogger().trace("handleEvent - event:" + event + "; status count: " + count);
        if (count == 0) {	// Disconnect command has been received by all components
			getLogger().info("*** Agent System Manager (ASM) successful shutdown. ***");
    		setStopped(true);
		}
	}
    
	@Async
	public void publishCommandEvent(BaseCommandEvent command) {
		final ApplicationContext appContext = getApplicationContext(); 
		getLogger().trace("publishCommandEvent - sending command:"+command);
		appContext.publishEvent(command);
	}

	@Override
	public void start() { 		
		// Both pools are built eagerly so they exist before ApplicationReadyEvent starts the
		// handshake. The stop() path then always has a scheduler and an executor to shut down;
		// after a stop, the pools it shut down are replaced by new ones.
		if (getExecutor() != null && getExecutor().getThreadPoolExecutor().isShutdown())
			setExecutor(null);
		if (scheduleExecutor != null && scheduleExecutor.isShutdown())
			setScheduleExecutor(null);
		getScheduleExecutor();		// Initialize thread pool executor for scheduled tasks
		getAsyncExecutor();			// Initialize thread pool executor for events
		setRunning(true);
	}
	@Override
	public void stop() {
		shutdown();
	}
	@Override
	public boolean isRunning() {
		return running;
	}
	@Override
	public int getPhase() {
		// The largest phase starts last and stops first, so shutdown runs while other lifecycle
		// beans are still running.
		return Integer.MAX_VALUE;		// Make sure this runs last in Spring lifecycle
	}
	@Override
	public boolean isAutoStartup() {
		return true;
	}
	@Override
	public void stop(Runnable callback) {
        stop();
		// Spring's stop callback is run only after shutdown() returns, so lifecycle shutdown waits
		// through the full wait periods above.
		callback.run();
	}

	@Override
	public Executor getAsyncExecutor() {
		ThreadPoolTaskExecutor executor = getExecutor();
		// The executor is created lazily once and then reused, so property changes after the first
		// call have no effect.
		if (executor == null) {
			executor = new ThreadPoolTaskExecutor();
			Integer corePoolSize = getIntegerProperty("agent.runtime.taskexecutor.corePoolSize", 5);
			executor.setCorePoolSize(corePoolSize);
			Integer maxPoolSize = getIntegerProperty("agent.runtime.taskexecutor.maxPoolSize", 10);
			executor.setMaxPoolSize(maxPoolSize);
			Integer queueCapacity = getIntegerProperty("agent.runtime.taskExecutor.queueCapacity", Integer.MAX_VALUE);
			// A zero or negative capacity becomes an unbounded queue.
			if (queueCapacity <= 0) {
				queueCapacity = Integer.MAX_VALUE;
			}
			executor.setQueueCapacity(queueCapacity);
			String threadNamePrefix = getStringProperty("agent.runtime.taskExecutor.threadNamePrefix", "ASMExecutor*-");
			executor.setThreadNamePrefix(threadNamePrefix);
			executor.initialize();
			getLogger().debug("ASM getAsyncExecutor initialized. corePoolSize=" + corePoolSize + ", maxPoolSize=" + maxPoolSize + ", queueCapacity=" + queueCapacity + ", threadNamePrefix=" + threadNamePrefix);
			setExecutor(executor);
		}
		return executor;
	}

	@Override
	public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
		// This same bean handles exceptions thrown by its own @Async methods and by those of
		// components, since those exceptions never reach a caller.
		return this;
	}

    @Override
    public void handleUncaughtException(Throwable ex, Method method, Object... params) {
        final StringBuilder sb = new StringBuilder("\nparams::\n\t");
        for(Object param : params) {
            sb.append(param);
            sb.append("\n\t");
        }
        getLogger().warn("ASM handleUncaughtException - \nMethod Name::"+method.getName()+sb+"\nException occurred::", ex);
    }   

	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		taskRegistrar.setScheduler(getScheduleExecutor());		
	}

	/**
	 * The pool is created lazily and reused, so configureTasks and start() share one scheduler.
	 */
	public ScheduledExecutorService getScheduleExecutor() {
		if (scheduleExecutor == null) {
			Integer threadPoolSize = getIntegerProperty("agent.runtime.taskScheduler.corePoolSize", 10);
			scheduleExecutor = Executors.newScheduledThreadPool(threadPoolSize);	
		}
		return scheduleExecutor;
	}

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		getLogger().trace("ASM onApplicationEvent - received application ready event");
		startup();		
	}

	@Override
	public Health health() {
		Map<String,Integer> listenerResponseCounts = new HashMap<String,Integer>();
		listenerResponseCounts.put("connectionResponsesNotReceived", getNumConnectListeners().get());
		listenerResponseCounts.put("startResponsesNotReceived", getNumStartListeners().get());
		listenerResponseCounts.put("startProcessingResponsesNotReceived", getNumStartProcessingListeners().get());
		listenerResponseCounts.put("stopProcessingResponsesNotReceived", getNumStopProcessingListeners().get());
		listenerResponseCounts.put("stopResponsesNotReceived", getNumStopListeners().get());
		listenerResponseCounts.put("disconnectResponsesNotReceived", getNumDisconnectListeners().get());
		listenerResponseCounts.put("initializedResponsesNotReceived", getNumInitializeListeners().get());
		listenerResponseCounts.put("initialMessageResponsesNotReceived", getNumInitialMessageListeners().get());

		Health.Builder builder;
		// Reports UP or WARNING only when running and neither starting nor stopping. The STARTING
		// and STOPPING states need running to be true, and everything else is DOWN.
		if (isRunning() && !isStarting() && !isStopping()) {
			if (isAgentVersionWarning()) {
				builder = Health.status(new Status("WARNING")); 
			} else {
				builder = Health.up();
			}
		} else if (isRunning() && isStarting()) {
			builder = Health.status(new Status("STARTING")); 
		} else if (isRunning() && isStopping()) {
			builder = Health.status(new Status("STOPPING")); 
		} else {
			builder = Health.down();
		}
		// include dynamic status details
		for (Map.Entry<String, Integer> entry : listenerResponseCounts.entrySet()) {
			builder.withDetail(entry.getKey(), entry.getValue());
		}
		return builder.build();
	}

	public AtomicInteger getNumStartListeners() {
		return numStartListeners;
	}

	public void setNumStartListeners(AtomicInteger numStartListeners) {
		this.numStartListeners = numStartListeners;
	}

	public AtomicInteger getNumStopListeners() {
		return numStopListeners;
	}

	public void setNumStopListeners(AtomicInteger numStopListeners) {
		this.numStopListeners = numStopListeners;
	}

	public AtomicInteger getNumStartProcessingListeners() {
		return numStartProcessingListeners;
	}

	public void setNumStartProcessingListeners(AtomicInteger numStartProcessingListeners) {
		this.numStartProcessingListeners = numStartProcessingListeners;
	}

	public AtomicInteger getNumStopProcessingListeners() {
		return numStopProcessingListeners;
	}

	public void setNumStopProcessingListeners(AtomicInteger numStopProcessingListeners) {
		this.numStopProcessingListeners = numStopProcessingListeners;
	}

	public AtomicInteger getNumConnectListeners() {
		return numConnectListeners;
	}

	public void setNumConnectListeners(AtomicInteger numConnectListeners) {
		this.numConnectListeners = numConnectListeners;
	}

	public AtomicInteger getNumDisconnectListeners() {
		return numDisconnectListeners;
	}

	public void setNumDisconnectListeners(AtomicInteger numDisconnectListeners) {
		this.numDisconnectListeners = numDisconnectListeners;
	}

	public AtomicInteger getNumInitializeListeners() {
		return numInitializeListeners;
	}

	public void setNumInitializeListeners(AtomicInteger numInitializeListeners) {
		this.numInitializeListeners = numInitializeListeners;
	}

	public AtomicInteger getNumInitialMessageListeners() {
		return numInitialMessageListeners;
	}

	public void setNumInitialMessageListeners(AtomicInteger numInitialMessageListeners) {
		this.numInitialMessageListeners = numInitialMessageListeners;
	}

	public boolean isStarting() {
		return starting;
	}

	public void setStarting(boolean starting) {
		this.starting = starting;
	}

	public boolean isStopping() {
		return stopping;
	}

	public void setStopping(boolean stopping) {
		this.stopping = stopping;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	public Environment getEnvironment() {
		return env;
	}

	public Logger getLogger() {
		return logger;
	}

	public ThreadPoolTaskExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(ThreadPoolTaskExecutor executor) {
		this.executor = executor;
	}

	public void setScheduleExecutor(ScheduledExecutorService scheduleExecutor) {
		this.scheduleExecutor = scheduleExecutor;
	}


	// Reads an Integer property, falling back to defaultValue when it is not set
	public Integer getIntegerProperty(String key, Integer defaultValue) {
		Environment env = getEnvironment();
		// A value that cannot be converted to Integer makes Environment throw rather than fall
		// back to the default.
		return env.getProperty(key, Integer.class, defaultValue);
	}

	// Reads a String property (trimmed), falling back to defaultValue when it is not set
	public String getStringProperty(String key, String defaultValue) {
		Environment env = getEnvironment();
		String value = env.getProperty(key, String.class, defaultValue);
		// Trimming happens after the default is applied, so a default with spaces around it is
		// trimmed as well.
		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	public String getInitialMessage() {
		return initialMessage;
	}

	public void setInitialMessage(String initialMessage) {
		this.initialMessage = initialMessage;
	}

	// Delegates the agent version check to a separate helper class
	public boolean isAgentVersionWarning() {
		Helper helper = new Helper();
		return helper.isAgentVersionWarning();
	}	
}
