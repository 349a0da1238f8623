package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB write ActionDetail.Type as its string value and read it back through fromString.
 */
public class ActionDetailTypeAdapter extends XmlAdapter<String, ActionDetail.Type> {

    @Override
    public ActionDetail.Type unmarshal(String value) {
        return ActionDetail.Type.fromString(value);
    }

    @Override
    public String marshal(ActionDetail.Type value) {
        return value.getValue();
    }
}
