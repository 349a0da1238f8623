/*
 * Supplies string primary keys for the activity entities by returning a fresh random UUID each
 * time a row is created.
 */
package com.brineren.confluence.documentActivity.ao.entity.generator;

import java.util.UUID;

import net.java.ao.EntityManager;
import net.java.ao.ValueGenerator;

/**
 * Generates UUID (string) primary key values
 */
public class UUIDGenerator implements ValueGenerator<String> {
    @Override
    public String generateValue(EntityManager entityManager) {
        return UUID.randomUUID().toString();
    }
}
