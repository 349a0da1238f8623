// Stand-in for the vendor type org.randombits.confluence.intercom.thing.ThingFinder: finds the thing
// of a given type among the registered connections.
package org.randombits.confluence.intercom.thing;


public class ThingFinder<T, C extends ThingConnection<T>> {
    private final Class<T> thingType;
    private final Class<C> connectionType;

    public ThingFinder(Class<T> thingType, Class<C> connectionType) {
        this.thingType = thingType;
        this.connectionType = connectionType;
    }

}
