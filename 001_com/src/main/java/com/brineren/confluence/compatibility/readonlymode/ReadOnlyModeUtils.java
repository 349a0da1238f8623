/*
 * Static helpers that always throw a ReadOnlyException, built from a message alone, a message and
 * cause, or a message and validation result. None of them returns normally, despite the void
 * return type.
 */
package com.brineren.confluence.compatibility.readonlymode;

import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;

public class ReadOnlyModeUtils {

    public static void throwReadOnlyException(String message) {
        throw new ReadOnlyException(message);
    }

    public static void throwReadOnlyException(String message, Throwable e) {
        throw new ReadOnlyException(message, e);
    }

    public static void throwReadOnlyException(String message, ValidationResult validationResult) {
        throw new ReadOnlyException(message, validationResult);
    }
}
