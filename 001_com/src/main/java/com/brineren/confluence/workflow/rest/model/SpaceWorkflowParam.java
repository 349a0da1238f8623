/*
 * A REST workflow parameter with an added id, which only setId can write.
 */
package com.brineren.confluence.workflow.rest.model;

public class SpaceWorkflowParam extends RestWorkflowParam {

    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
