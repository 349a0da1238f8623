/*
 * Converts Instructions to RestInstructions and back, copying title and body and translating the
 * style between the two enums through its text form.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.restv2.model.RestInstructions;

public class InstructionMapper implements Mapper<Instructions, RestInstructions> {

    @Override
    public RestInstructions toRest(Instructions instructions) {
        // Works only if the style's toString text is accepted by the other enum's parser; a null
        // style throws NullPointerException.
        RestInstructions.Style style = RestInstructions.Style.fromString(instructions.getStyle().toString());
        return new RestInstructions(instructions.getTitle(), instructions.getBody(), style);
    }

    @Override
    public Instructions fromRest(RestInstructions restInstructions) {
        Instructions.Style style = Instructions.Style.parse(restInstructions.style.toString());
        return new Instructions(restInstructions.title, restInstructions.body, style);
    }
}
