/*
 * Holds two flags about a space, whether it is a draft and whether it is watermarked, serialized
 * by JAXB straight from its fields.
 */
package com.brineren.confluence.publishing.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceInfo {

    private boolean isDraft;
    private boolean isWatermark;

    /**
     * The no-argument constructor leaves both flags false; the one-argument form sets only the
     * draft flag.
     */
    public SpaceInfo() {}

    public SpaceInfo(final boolean draft) {
        isDraft = draft;
    }

    public void setDraft(final boolean draft) {
        isDraft = draft;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public boolean isWatermark() {
        return isWatermark;
    }

    public void setWatermark(boolean watermark) {
        isWatermark = watermark;
    }
}
