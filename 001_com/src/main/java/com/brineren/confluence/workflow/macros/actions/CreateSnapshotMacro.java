/*
 * Queues a snapshot job for the page the macro is placed on, recording the page id, page version
 * and current username. This happens only when the macro renders in execute mode and snapshot
 * export is enabled. The job is only added to the queue; no export runs during rendering. Any
 * failure is passed to logMessage instead of being thrown, and the macro always renders an empty
 * string.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.snapshots.export.SnapshotExporterService;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.tasks.model.SnapshotModel;

import java.util.Map;

import org.apache.log4j.Logger;

public class CreateSnapshotMacro extends AbstractMessageMacro {
	public static final String MACRO_NAME = "create-snapshot";
	private static final Logger log = Logger.getLogger(CreateSnapshotMacro.class);

	private final SnapshotExporterService snapshotExporterService;
	private final QueuedJobManager queuedJobManager;
	
	public CreateSnapshotMacro(SnapshotExporterService snapshotExporterService, QueuedJobManager queuedJobManager ) {
		this.snapshotExporterService = snapshotExporterService;
		this.queuedJobManager = queuedJobManager;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

    @Override
    protected String getName() {
        return MACRO_NAME;
    }
    
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body, RenderContext renderContext) throws MacroException {
		try {
			// Outside execute mode nothing is queued.
			if (!inExecuteMode(renderContext)) {
				return "";
			}
			
			if (snapshotExporterService.isSnapshotEnabled()) {
				
				// The casts assume a PageContext whose entity is an AbstractPage; otherwise the
				// ClassCastException is caught below.
				AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
				
				// Pages without a space are skipped silently.
				if (page.getSpace() != null){
					queuedJobManager.addToQueue(
						QueuedJobEntityAccessor.JobType.SNAPSHOT, 
						new SnapshotModel(page.getId(), page.getVersion(), AuthenticatedUserThreadLocal.getUsername())
					);
					// The guard avoids building the message string when debug logging is off.
					if (log.isDebugEnabled()){
						log.debug("Page Snapshot queued for id=" + page.getIdAsString());
					}
				}
			}
			
		} catch (Exception e) {
			// Catching every exception here lets the page still render when queuing fails.
			logMessage(renderContext, e);
		}
		return "";
	}

}
