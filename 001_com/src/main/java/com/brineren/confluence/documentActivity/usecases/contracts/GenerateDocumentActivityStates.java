/*
 * Builds activity entries for a state by comparing it with the previous state. The previous state
 * is passed separately.
 */
package com.brineren.confluence.documentActivity.usecases.contracts;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.List;

public interface GenerateDocumentActivityStates {
    List<Activity> generate(PageState state, PageState previousState) throws Exception;
}
