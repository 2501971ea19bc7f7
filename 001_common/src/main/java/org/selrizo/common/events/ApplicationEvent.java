/*
 * Marker type for application lifecycle events, with one shared startup instance and one shared
 * shutdown instance that lifecycle code fires to observers.
 */
package org.selrizo.common.events;

/**
 * Super interface of all application events.
 *
 */
public interface ApplicationEvent {
    
    /**
     * Application startup
     */
    public static class Startup implements ApplicationEvent {
        public static final ApplicationEvent.Startup INSTANCE = new Startup();
        
        /**
         * Package-private constructor stops code outside this package from creating further
         * startup events.
         */
        Startup() {};
    }
    
    /**
     * Application shutdown
     */
    public static class Shutdown implements ApplicationEvent {
        public static final ApplicationEvent.Shutdown INSTANCE = new Shutdown();
        
        Shutdown() {};
    }
}
