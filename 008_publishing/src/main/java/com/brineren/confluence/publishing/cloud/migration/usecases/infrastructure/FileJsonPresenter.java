/*
 * Serializes a list or a single object to JSON with Jackson and writes it into a new temporary
 * file, returning that file. Null properties are left out of the output. On any failure, including
 * temp-file creation, the error is logged and null is returned, so callers must check for null.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.Presenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileJsonPresenter implements Presenter<File> {

    private final static Logger log = LoggerFactory.getLogger(FileJsonPresenter.class);
    private final ObjectMapper mapper = new ObjectMapper();

    public FileJsonPresenter() {
        // Both present overloads share this one mapper, so both omit null properties.
        this.mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    @Override
    public <U> File present(List<U> data) {
        File result;
        try {
            // Each call makes a fresh file in the default temp directory, and nothing here deletes
            // it.
            result = File.createTempFile("migration", "activities");
            try (OutputStream file = new FileOutputStream(result)) {
                // The try-with-resources closes the stream before returning, including when
                // writing fails.
                mapper.writeValue(file, data);
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", data, e);
            result = null;
        }
        return result;
    }

    @Override
    public <U> File present(U data) {
        File result;
        try {
            result = File.createTempFile("migration", "activities");
            try (OutputStream file = new FileOutputStream(result)) {
                mapper.writeValue(file, data);
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", data, e);
            result = null;
        }
        return result;
    }

}
