package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB write ActionDetailType as its string value and read it back through fromString.
 */
public class ActionDetailTypeAdapter extends XmlAdapter<String, ActionDetailType> {

    @Override
    public ActionDetailType unmarshal(String value) {
        return ActionDetailType.fromString(value);
    }

    @Override
    public String marshal(ActionDetailType value) {
        return value.getValue();
    }
}
