/*
 * Turns a map of usage statistics into an output of type T.
 */
package com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.contracts;

import java.util.Map;

public interface Presenter<T> {

    T present(Map<String, Object> stats);

}
