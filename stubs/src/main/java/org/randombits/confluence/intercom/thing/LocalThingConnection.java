// Stand-in for the vendor type org.randombits.confluence.intercom.thing.LocalThingConnection: a
// thing connection of this plug-in.
package org.randombits.confluence.intercom.thing;

public class LocalThingConnection<T> implements ThingConnection<T> {
    private final T thing;

    public LocalThingConnection(T thing) {
        this.thing = thing;
    }

}
