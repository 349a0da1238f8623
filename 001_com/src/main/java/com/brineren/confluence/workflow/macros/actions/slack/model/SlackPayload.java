/*
 * Top-level webhook payload that holds the blocks, in insertion order, under the key blocks.
 */
package com.brineren.confluence.workflow.macros.actions.slack.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class SlackPayload {

    @JsonProperty("blocks")
    private List<SlackBlock> blocks;

    public SlackPayload(){
    }

    public void addBlock(SlackBlock block){
        // The list is created on the first addBlock, so a payload with no blocks keeps a null
        // list.
        if (blocks == null){
            this.blocks = new ArrayList<>();
        }

        blocks.add(block);
    }
}
