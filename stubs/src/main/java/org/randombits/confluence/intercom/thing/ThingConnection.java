// Stand-in for the vendor type org.randombits.confluence.intercom.thing.ThingConnection: a connection
// that hands one object (the thing) to other plug-ins.
package org.randombits.confluence.intercom.thing;

import org.randombits.confluence.intercom.ConnectionBundle;

public interface ThingConnection<T> extends ConnectionBundle {
}
