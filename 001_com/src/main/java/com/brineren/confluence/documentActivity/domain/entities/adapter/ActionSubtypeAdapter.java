package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB write ActionType.Subtype as its string value and read it back through fromString.
 */
public class ActionSubtypeAdapter extends XmlAdapter<String, ActionType.Subtype> {

    @Override
    public ActionType.Subtype unmarshal(String value) {
        return ActionType.Subtype.fromString(value);
    }

    @Override
    public String marshal(ActionType.Subtype value) {
        return value.getValue();
    }
}
