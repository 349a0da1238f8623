/*
 * Converts a workflow parameter to and from a loose key-value map for binding. unmarshal copies
 * seven known keys into typed setters and keeps every other key in an unknown-properties map.
 * marshal writes the seven known keys back and then merges the unknown ones. Properties the model
 * has no field for therefore survive a read-then-write round trip.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.WorkflowParameterType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class RestWorkflowParamAdapter extends XmlAdapter<Map<String, Object>, RestWorkflowParam> {

    @Override
    public RestWorkflowParam unmarshal(Map<String, Object> jsonMap) throws Exception {
        RestWorkflowParam param = new RestWorkflowParam();

        // set the intrinsic types
        if (jsonMap.containsKey("name")) {
            param.setName((String) jsonMap.get("name"));
        }

        if (jsonMap.containsKey("value")) {
            param.setValue((String) jsonMap.get("value"));
        }

        if (jsonMap.containsKey("type")) {
            // The type is the only known value that is converted, not copied as-is: its string is
            // parsed into a WorkflowParameterType.
            param.setType(WorkflowParameterType.parse((String)jsonMap.get("type")));
        }

        if (jsonMap.containsKey("description")) {
            param.setDescription((String) jsonMap.get("description"));
        }

        if (jsonMap.containsKey("options")) {
            param.setOptions((List<String>) jsonMap.get("options"));
        }

        if (jsonMap.containsKey("label")) {
            param.setLabel((String) jsonMap.get("label"));
        }

        if (jsonMap.containsKey("optionsList")) {
            param.setOptionsList((String) jsonMap.get("optionsList"));
        }


        // and the "unknown properties" the best we can
        Map<String, Object> unknownProperties = new HashMap<>();
        // The known-key list here must match the checks above and the keys written in marshal.
        // Adding a property means updating all three places, or it would be stored twice.
        for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
            String key = entry.getKey();
            if (!(key.equals("name")
                    || key.equals("value")
                    || key.equals("type")
                    || key.equals("description")
                    || key.equals("options")
                    || key.equals("label")
                    || key.equals("optionsList")
            )) {
                unknownProperties.put(key, entry.getValue());
            }
        }
        param.setUnknownProperties(unknownProperties);

        return param;
    }

    @Override
    public Map<String, Object> marshal(RestWorkflowParam param) throws Exception {
        Map<String, Object> jsonMap = new HashMap<>();

        // Every known key is written even when its value is null, which HashMap allows.
        jsonMap.put("name", param.getName());
        jsonMap.put("value", param.getValue());
        jsonMap.put("type", param.getType());
        jsonMap.put("description", param.getDescription());
        jsonMap.put("options", param.getOptions());
        jsonMap.put("label", param.getLabel());
        jsonMap.put("optionsList", param.getOptionsList());

        // unknown properties
        jsonMap.putAll(param.getUnknownProperties());

        // The unknown properties are merged after the known keys. An unknown entry with a known
        // name would therefore win, but unmarshal never stores such names.
        return jsonMap;
    }
}
