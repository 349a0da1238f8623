/*
 * Adapts a workflow snapshot into an activity stamped with the snapshot's creation time under a
 * fixed source name, keeping only the snapshot's file name from it.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.workflow.model.Snapshot;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotActivity extends Activity {
	static final Logger log = LoggerFactory.getLogger(SnapshotActivity.class);	
	String fileName;
	
	public SnapshotActivity(Snapshot snapshot) {
		super( "com.brineren.workflow", snapshot.getCreated() );
		this.fileName = snapshot.getFileName();
	}
	
	@Override
	public Map<String, String> getAttributes(){		 
		// The shared empty map from Collections is immutable, so callers cannot add attributes to
		// what this returns.
		return Collections.EMPTY_MAP;
	}
	
	@Override
	public String getActivityKey() {
		return "snapshot";
	}
	
	@Override
	public String getActivityId() {
		return "";
	}
	
	public String getFileName() {
		return fileName;
	}
}
