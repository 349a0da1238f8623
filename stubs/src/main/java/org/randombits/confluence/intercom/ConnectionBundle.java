// Stand-in for the vendor type org.randombits.confluence.intercom.ConnectionBundle (RandomBits
// intercom): connections a plug-in offers to others.
package org.randombits.confluence.intercom;

public interface ConnectionBundle {
}
