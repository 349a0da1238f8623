/*
 * Registers the workflow supplier with the intercom framework at startup by offering it, wrapped
 * in a local supplier bundle, as the connection bundle; no local listener is created.
 */
package com.brineren.confluence.ipc;

import org.apache.log4j.Logger;
import org.randombits.confluence.intercom.ConnectionBundle;
import org.randombits.confluence.intercom.IntercomStartup;
import org.randombits.confluence.intercom.LocalIntercomListener;
import org.randombits.confluence.supplier.LocalSupplierBundle;

public class AdhocWorkflowsSupplierStartup extends IntercomStartup {

	private static final Logger log = Logger.getLogger(AdhocWorkflowsSupplierStartup.class);
	private final AdhocWorkflowsSupplier adhocWorkflowsSupplier;

	public AdhocWorkflowsSupplierStartup(AdhocWorkflowsSupplier adhocWorkflowsSupplier) {
		this.adhocWorkflowsSupplier = adhocWorkflowsSupplier;
	}

	@Override
	protected LocalIntercomListener createLocalIntercomListener() {
		return null;
	}

	@Override
	protected ConnectionBundle createConnectionBundle() {
		// The bundle exposes exactly the supplier instance given to the constructor.
		return new LocalSupplierBundle(adhocWorkflowsSupplier);
	}
}
