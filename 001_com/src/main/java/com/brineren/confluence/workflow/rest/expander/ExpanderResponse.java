/*
 * Response contract exposing the expand string the handler writes after expansion.
 */
package com.brineren.confluence.workflow.rest.expander;

public interface ExpanderResponse {

    String getExpand();

    void setExpand(String expand);

}
