package com.brineren.confluence.remotepublishing.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An application link to a remote space, as the configuration screen lists it.
 */
@Data
@AllArgsConstructor
public class EntityLink {
    private String name;
    private String key;
}
