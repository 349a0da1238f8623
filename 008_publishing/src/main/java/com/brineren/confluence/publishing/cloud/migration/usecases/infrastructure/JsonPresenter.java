/*
 * Serializes a list or a single object to a JSON string with Jackson, omitting null properties.
 * Neither overload throws. A serialization failure is logged and yields "{}". A null input, which
 * Jackson writes as the text null, is also turned into "{}".
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.Presenter;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPresenter implements Presenter<String> {

    private final static Logger log = LoggerFactory.getLogger(JsonPresenter.class);
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonPresenter() {
        this.mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    @Override
    public <U> String present(List<U> data) {
        String result;
        try {
            result = mapper.writeValueAsString(data);
            // A null argument serializes to null and is replaced by "{}", while an empty list
            // still yields "[]".
            if(result.equalsIgnoreCase("null")) result = "{}";
        } catch (Exception e) {
            log.error("Error serializing data {}", data, e);
            result = "{}";
        }
        return result;
    }

    @Override
    public <U> String present(U data) {
        String result;
        try {
            result = mapper.writeValueAsString(data);
            // The same rule as the list overload applies, so present(null) returns "{}".
            if(result.equalsIgnoreCase("null")) result = "{}";
        } catch (Exception e) {
            log.error("Error serializing data {}", data, e);
            result = "{}";
        }
        return result;
    }
}
