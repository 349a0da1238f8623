package com.brineren.confluence.boards.util;

import com.atlassian.confluence.labels.Label;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class BoardUtils {

    private static final String INVALID_CHARS_FOR_LABELS_REGEXP = "[()!#&*,.:;<>?@\\[\\]^\\s]";
    private static final String SELF_CLOSING_AT_DECLARATIONS_TAG = "<at:declarations />";

    /**
     * Generates a valid `container ID` for our back-end from an array of labels.
     * Labels here should be Strings NOT Label entities.
     */
    public static String generateContainerIdFromLabels(final String[] labels) {

        // Blank entries are dropped and the rest trimmed, e.g. {" a ", "", "b"} gives "a,b".
        return Arrays.stream(labels)
        .filter(label -> StringUtils.isNotBlank(label))
        .map(String::trim)
        .collect(Collectors.joining(","));
    }

    /**
     * Generates a valid list of label entities from a `container ID`.
     * Blank entries are skipped, so a blank `container ID` yields an empty List.
     */
    public static List<Label> getLabelsFromContainerId(final String containerId) {

        return Arrays.stream(containerId.split(","))
                .filter(label -> StringUtils.isNotBlank(label))
                .map(label -> new Label(label.trim()))
                .collect(Collectors.toList());
    }

    public static String extractUsernameFromString(final String text) {
        String[] words = text.split(" ");
        for (String w : words) {
            if (w.startsWith("@")) {
                return w.substring(1);
            }
        }
        return "";
    }

    /**
     * Takes a username and produces a valid confluence label: dots and `@` become underscores,
     * and any remaining characters that are invalid in labels are removed.
     */
    public static String getPersonalPageLabelFromUsername(final String username) {
        // Dots and @ are also invalid label characters, so they must be replaced before the
        // removal step or they would vanish; e.g. "jo.doe@x" gives "jo_doe_x".
        final String transformedUsername = username.replaceAll("\\.|@", "_");
        return StringUtils.removeAll(transformedUsername, INVALID_CHARS_FOR_LABELS_REGEXP);
    }

    /**
     * Cleans an HTML string by removing a leading `<at:declarations />` tag.
     */
    public static String cleanPageContentFor(final String contentToClean) {

        return StringUtils.removeStart(contentToClean, SELF_CLOSING_AT_DECLARATIONS_TAG);
    }
}
