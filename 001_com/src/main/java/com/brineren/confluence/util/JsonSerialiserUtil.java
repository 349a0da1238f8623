/*
 * Serialises and deserialises lists of a given element type with Gson, and checks with Jackson
 * whether a string is a single well-formed JSON value. The list type is resolved once in the
 * constructor and reused by each deserialisation.
 */
package com.brineren.confluence.util;

import com.brineren.confluence.workflow.audit.model.WorkflowAuditLegacyRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSerialiserUtil<T> {

    private final Gson gsonSerializer = new Gson();
    private final Type listType;
    /**
     * Resolves the generic list type at runtime; it knows only WorkflowAuditLegacyRecord and
     * returns null for any other class.
     */
    final TypeTokenFactory typeTokenFactory = new TypeTokenFactory();

    public JsonSerialiserUtil(Class<T> clazz) {
        this.listType = typeTokenFactory.getListType(clazz);
    }

    public String serialiseList(List<T> l) {
        return gsonSerializer.toJson(l);
    }

    public List<T> deserialiseList(String json) {
        return gsonSerializer.fromJson(json, listType);
    }

    static class TypeTokenFactory {
        Type getListType(Class clazz) {
            // Classes are compared by fully qualified name, not by identity.
            if (clazz.getName().equals(WorkflowAuditLegacyRecord.class.getName()))
                return new TypeToken<List<WorkflowAuditLegacyRecord>>() {
                }.getType();
            else return null;
        }
    }


    /**
     * Whether the text is one well-formed JSON value and nothing else.
     */
    public static boolean isJSONValid(String json) {
        // With trailing tokens failing, text such as "{} {}" is reported invalid even though its
        // first value parses.
        try {
            new com.fasterxml.jackson.databind.ObjectMapper()
                    .enable(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(json);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
