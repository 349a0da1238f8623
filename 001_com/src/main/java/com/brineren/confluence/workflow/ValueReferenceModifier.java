/*
 * Detects a trailing "> wiki-link @" or "> fullname @" marker on a value reference, strips it, and
 * rewrites comma-separated user names as wiki user links or full names. The static helpers find
 * and remove the marker, while modify converts the name list. Full-name lookups go through one
 * static UserAccessor shared by both constants.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.util.PluginContainerManager;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Translation of users to WIKI links or full users names
 */
public enum ValueReferenceModifier {
    WIKI_LINK("wiki-link"), FULLNAME("fullname");

    private String modifier;
    private Pattern pattern;
    private static UserAccessor userAccessor;

    ValueReferenceModifier(String modifier) {
        this.modifier = modifier;
        // At least one character must come before ">", and the text must end in "@", so "x >
        // fullname @" matches but "> fullname @" does not.
        this.pattern = Pattern.compile(".+>\\s*(" + modifier + ")\\s*@$");
    }

    public String getModifier() {
        return this.modifier;
    }

    public Pattern getPattern() {return pattern;}

    @Override
    public String toString() {
        return this.modifier;
    }

    public String modify(String valueReference) {
        Function<String, String> converter = null;

        if(this.equals(WIKI_LINK)) {
            converter = s -> "[~" + s.trim()  + "]";
        } else if(this.equals(FULLNAME)) {
            // A name with no matching user keeps its trimmed name.
            converter = s -> Optional.ofNullable(getUserAccessor().getUserByName(s.trim()))
                    .map(u -> u.getFullName())
                    .orElse(s.trim());
        }

        if(converter != null) {
            // StringUtils.split drops empty tokens, so WIKI_LINK turns "bob,,ann" into "[~bob],
            // [~ann]".
            return Arrays.stream(StringUtils.split(valueReference, ","))
                    .map(converter)
                    .collect(Collectors.joining(", "));
        } else {
            return valueReference;
        }
    }

    @Nullable
    public static ValueReferenceModifier extractValueReferenceModifier(String valueReference) {
        // Returns the first matching constant in declaration order, or null when no marker is
        // present.
        for(ValueReferenceModifier valueReferenceModifier: ValueReferenceModifier.values()) {
            Matcher matcher = valueReferenceModifier.getPattern().matcher(valueReference.trim());
            if(matcher.find()) {
                return valueReferenceModifier;
            }
        }
        return null;
    }

    public static String removeValueReferenceModifier(String valueReference, ValueReferenceModifier valueReferenceModifier) {
        if(valueReferenceModifier != null) {
            // "$x > fullname @" becomes "$x", which is trimmed and gets "@" back, giving "$x@".
            return StringUtils.removePattern(valueReference, "\\s*>\\s*" + valueReferenceModifier.getModifier() + "\\s*@$").trim() + "@";
        } else {
            return valueReference;
        }
    }

    public static UserAccessor getUserAccessor() {
        if(userAccessor == null) {
            // Fetched once, then cached in the static field.
            userAccessor = PluginContainerManager.getComponent("userAccessor", UserAccessor.class);
        }
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        // This writes the static field, so calling it on either constant changes the accessor for
        // both.
        ValueReferenceModifier.userAccessor = userAccessor;
    }
}
