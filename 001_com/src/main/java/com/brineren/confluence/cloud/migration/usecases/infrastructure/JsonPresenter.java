/*
 * Serializes migration data to a JSON string with a per-instance Jackson mapper, set up like the
 * file presenter's. Actor and State go through the mixins, and null properties are omitted.
 * Neither overload returns null: a null input and a serialization failure both yield "{}".
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins.MigrationActorMixin;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins.MigrationStateMixin;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("jsonPresenter")
public class JsonPresenter implements Presenter<String> {
    private static final Logger log = LoggerFactory.getLogger(JsonPresenter.class);

    private final ObjectMapper mapper = new ObjectMapper();

    {
        mapper.addMixIn(Actor.class, MigrationActorMixin.class);
        mapper.addMixIn(State.class, MigrationStateMixin.class);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public <U> String present(List<U> elements) {
        String result;
        try {
            result = mapper.writeValueAsString(elements);
            // Jackson writes a null value as "null", so present(null) becomes "{}", while an empty
            // list stays "[]".
            if(result.equalsIgnoreCase("null")){
                result = "{}";
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", elements, e);
            result = "{}";
        }
        return result;
    }

    @Override
    public <U> String present(U element) {
        String result;
        try {
            result = mapper.writeValueAsString(element);
            // Same null rule as the list overload: a null element gives "{}".
            if(result.equalsIgnoreCase("null")) {
                result = "{}";
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", element, e);
            result = "{}";
        }
        return result;
    }
}
