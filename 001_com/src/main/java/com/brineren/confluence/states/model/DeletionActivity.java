/*
 * Records a deletion by a user at a date, with no attributes and an empty activity id.
 */
package com.brineren.confluence.states.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeletionActivity extends Activity {
    /**
     * Both Jackson 1 (org.codehaus) and Jackson 2 (com.fasterxml) annotations map the JSON fields
     * userName and date to this constructor, so either library can rebuild the object.
     */
    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public DeletionActivity(@JsonProperty("userName") @com.fasterxml.jackson.annotation.JsonProperty("userName") String userName,
                            @JsonProperty("date") @com.fasterxml.jackson.annotation.JsonProperty("date") Date date) {
        super(userName, date);
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public Map<String, String> getAttributes() {
        return new HashMap<>();
    }

    @Override
    @org.codehaus.jackson.annotate.JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public String getActivityKey() {
        return "deletion";
    }
}
