// Stand-in for the vendor type org.randombits.confluence.intercom.LocalIntercomListener: told when
// other plug-ins' connections come and go.
package org.randombits.confluence.intercom;

public interface LocalIntercomListener {
}
