package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB write ActionType.Type as its string value and read it back through fromString.
 */
public class ActionTypeAdapter extends XmlAdapter<String, ActionType.Type> {

    @Override
    public ActionType.Type unmarshal(String value) {
        return ActionType.Type.fromString(value);
    }

    @Override
    public String marshal(ActionType.Type value) {
        return value.getValue();
    }
}
