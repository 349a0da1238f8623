package com.brineren.confluence.adhoclists.cards;

import com.brineren.confluence.adhoclists.cards.model.Card;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

/**
 * Utility class to hold static helper methods/objects.
 */
public class CardsUtils {
    /**
     * Return a normalized list-key.  This process includes stripping invalid characters,
     * sorting, lowercasing all letters.  This keeps lists connected to their data
     * when the order or case of the list key changes.
     *
     * @param key  list key
     * @return normalized list key, for storage.
     */
    public static String normalizeKey(String key) {
        if (key == null) {
            // A null key gives "", so the storage key is just the prefix.
            return "";
        }
        // separate into individual tags if multiple, sort them and use that structure in the key
        String[] keys = key.toLowerCase().replaceAll("[^,A-Za-z0-9_\\-]", "").split(",");
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (String k : keys) {
            sb.append(separator).append(k);
            separator = ",";
        }
        return sb.toString();
    }

    public static String toJson(List<Card> cards) {
        StringWriter writer = new StringWriter();
        try {
            mapper.writeValue(writer, cards);
            return writer.toString();
        } catch (IOException e) {
            // Returns null when writing fails, and callers store that null as it is.
            return null;
        }
    }

    /**
     * Throws on malformed JSON, and callers are expected to catch it.
     */
    public static List<Card> fromJson(String cards) throws Exception {
        // parse the cards JSON string
        return mapper.readValue(cards, new TypeReference<List<Card>>() {
        });
    }

    public static String keysToJson(List<String> keys) {
        StringWriter writer = new StringWriter();
        try {
            mapper.writeValue(writer, keys);
            return writer.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public static List<String> keysFromJson(String keys) throws Exception {
        // parse the keys JSON string
        return mapper.readValue(keys, new TypeReference<List<String>>() {
        });
    }


    /**
     * The mapper is configured once here and shared by all calls.
     */
    private static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
        // Null fields are left out of the JSON output.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

}
