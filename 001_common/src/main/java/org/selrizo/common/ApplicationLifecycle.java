package org.selrizo.common;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.selrizo.common.events.ApplicationEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Application bean dealing with startup and shutdown *only*
 * <p>
 * This class also fires startup and shutdown events.
 *
 */
@ApplicationScoped
public class ApplicationLifecycle {
    private static Logger log = LoggerFactory.getLogger(ApplicationLifecycle.class);

    @Inject
    private Event<ApplicationEvent> events;

    public void start() {
        log.info("application is starting...");
        // Event.fire notifies every observer synchronously, so start() returns only after all
        // Startup observers have finished.
        events.fire(ApplicationEvent.Startup.INSTANCE);
    }

    public void stop() {
        log.info("application is stopping...");
        // Same synchronous delivery: stop() returns once the Shutdown observers finish.
        events.fire(ApplicationEvent.Shutdown.INSTANCE);
    }
}
