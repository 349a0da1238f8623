package com.brineren.confluence.workflowreports.model.presenter;

import java.util.Map;

/**
 * Turns report macro parameters into the entries of the template context.
 */
public interface MacroParametersPresenter {
    Map<String, Object> present();
}
