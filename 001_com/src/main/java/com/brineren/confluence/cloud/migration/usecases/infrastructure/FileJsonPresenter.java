/*
 * Serializes migration data to JSON in a new temporary file and returns that file, or null when
 * anything fails. Each instance owns one Jackson mapper, set up once in the initializer and shared
 * by both overloads. Actor and State objects are written through the mixin rules, and null
 * properties are dropped.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins.MigrationActorMixin;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins.MigrationStateMixin;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("fileJsonPresenter")
public class FileJsonPresenter implements Presenter<File> {
    private static final Logger log = LoggerFactory.getLogger(FileJsonPresenter.class);

    private final ObjectMapper mapper = new ObjectMapper();

    {
        mapper.addMixIn(Actor.class, MigrationActorMixin.class);
        mapper.addMixIn(State.class, MigrationStateMixin.class);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public <U> File present(List<U> elements) {
        try {
            // Created in the default temp directory with prefix "migration" and suffix
            // "activities"; nothing here deletes it, so the caller owns the file.
            File result = File.createTempFile("migration", "activities");
            // Try-with-resources closes the stream before the return completes, so the returned
            // file already holds the full JSON.
            try (OutputStream file = new FileOutputStream(result)) {
                mapper.writeValue(file, elements);
                return result;
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", elements, e);
            return null;
        }
    }

    @Override
    public <U> File present(U element) {
        try {
            File result = File.createTempFile("migration", "activities");
            try (OutputStream file = new FileOutputStream(result)) {
                mapper.writeValue(file, element);
                return result;
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", element, e);
            return null;
        }
    }
}
