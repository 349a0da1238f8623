/*
 * Base for responses that carry an expand string listing the comma-separated ids of expansions
 * still available. Swagger documents it with the four content expander keys as the possible
 * values.
 */
package com.brineren.confluence.workflow.rest.expander;

import com.brineren.confluence.workflow.rest.expander.content.ActionsExpander;
import com.brineren.confluence.workflow.rest.expander.content.ApprovalsExpander;
import com.brineren.confluence.workflow.rest.expander.content.StatesExpander;
import com.brineren.confluence.workflow.rest.expander.content.TasksExpander;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Base class for expandable responses")
public abstract class AbstractExpanderResponse implements ExpanderResponse {

    /**
     * Set by the handler after expanding to the ids that were not expanded; null until then.
     */
    private String expand;

    @Override
    @ApiModelProperty(
            value = "<p>Expandable key that shows the available expanding options.</p>" +
                    "<p>Existing keys to expand the response: " +
                    ApprovalsExpander.EXPANDER + "," +
                    ActionsExpander.EXPANDER + "," +
                    TasksExpander.EXPANDER + "," +
                    StatesExpander.EXPANDER +
                    "</p>",
            dataType = "String",
            example = ApprovalsExpander.EXPANDER + "," +
                    ActionsExpander.EXPANDER + "," +
                    TasksExpander.EXPANDER + "," +
                    StatesExpander.EXPANDER)
    public String getExpand() {
        return expand;
    }

    /**
     * Final: subclasses cannot override how the remaining ids are stored.
     */
    @Override
    public final void setExpand(final String expand) {
        this.expand = expand;
    }

}
