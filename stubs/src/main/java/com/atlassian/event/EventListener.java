// Stand-in for the host type com.atlassian.event.EventListener: the old listener interface; the EventPublisher
// stand-in hands it the events of the classes it names (all, when it names none).
package com.atlassian.event;

public interface EventListener {
    void handleEvent(Event event);

    Class[] getHandledEventClasses();
}
