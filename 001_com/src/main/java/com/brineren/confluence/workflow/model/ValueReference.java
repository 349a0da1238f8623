package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueReferenceResolver;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.regex.Pattern;

/**
 * The syntax of value references in workflow markup: {@code @name@} (as WorkflowRenderer finds them,
 * with an optional {@code >attribute} or modifier part) or {@code $name}.
 */
public class ValueReference
{
    private static final Pattern AT_REFERENCE =
            Pattern.compile("@[\\p{L}\\p{Digit}_>-]+[\\p{L}\\p{Digit} _:\"\\[\\]\\\\,.>-]*@");
    private static final Pattern DOLLAR_REFERENCE = Pattern.compile("\\$[\\p{L}\\p{Digit}_-]+");

    private ValueReference()
    {
    }

    public static boolean isValueReference(String text)
    {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return AT_REFERENCE.matcher(trimmed).matches() || DOLLAR_REFERENCE.matcher(trimmed).matches();
    }

    /**
     * The value of a reference as text; anything that is no reference, or that cannot be resolved,
     * is given back as it is.
     */
    public static String referenceToString(String text, ValueReferenceResolver resolver)
    {
        if (resolver == null || !isValueReference(text)) {
            return text;
        }
        try {
            String value = resolver.getValue(text.trim());
            return value != null ? value : text;
        } catch (WorkflowException e) {
            return text;
        }
    }
}
