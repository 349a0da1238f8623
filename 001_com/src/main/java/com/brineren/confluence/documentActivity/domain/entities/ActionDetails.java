/*
 * Keeps the details of one action as a list and looks them up by detail type. A lookup takes the
 * first detail whose type equals the requested one and otherwise falls back to an empty
 * ActionDetail. Because of that fallback, the value and participant getters return null for a
 * missing type instead of failing. The addDetail overloads build a detail and append it, so one
 * type may appear more than once.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The class declares no fields of its own, so equality and hash code come from the list contents.
 */
@EqualsAndHashCode(callSuper=true)
@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ActionDetails extends ArrayList<ActionDetail> {
    /**
     * Each stored detail needs a non-null type, since equals is called on it. The fallback is
     * created on every call, even when a match exists.
     */
    public ActionDetail getDetail(ActionDetailType type) {
        return
            this.stream()
                .filter(detail -> detail.getType().equals(type))
                .findFirst()
                .orElse(new ActionDetail());
    }

    public String getDetailValue(ActionDetailType type) {
        return getDetail(type).getValue();
    }

    public List<Actor> getDetailParticipants(ActionDetailType type) {
        return getDetail(type).getParticipants();
    }

    public void addDetail(ActionDetailType type, String value) {
        addDetail(type, value, null);
    }

    public void addDetail(ActionDetailType type, String value, String key) {
        ActionDetail detail = new ActionDetail(value, type, key);
        this.add(detail);
    }

    public void addDetail(ActionDetailType type, String value, String key, Actor actor) {
        ActionDetail detail = new ActionDetail(value, type, key, actor);
        this.add(detail);
    }

    /**
     * Uses the Lombok all-args constructor, which keeps the given list itself.
     */
    public void addDetail(ActionDetailType type, String value, String key, List<Actor> actors) {
        ActionDetail detail = new ActionDetail(value, type, key, actors);
        this.add(detail);
    }
}
