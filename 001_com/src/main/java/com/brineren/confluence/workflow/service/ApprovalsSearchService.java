package com.brineren.confluence.workflow.service;

import java.util.List;

/**
 * The search help of the space workflow reports: the state names used in a space.
 */
public interface ApprovalsSearchService {
	List<String> getSpaceStates(String spaceKey);
}
