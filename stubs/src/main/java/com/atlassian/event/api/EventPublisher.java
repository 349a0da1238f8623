// Stand-in for the host type com.atlassian.event.api.EventPublisher (implemented by DefaultEventPublisher).
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);

}
