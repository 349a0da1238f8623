package com.brineren.confluence.readack.dataextractor;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a due date written as "yyyy-MM-dd HH:mm:ss" (the pattern it is written with, in UTC as
 * @JsonFormat writes it) or as epoch millis; blank text gives null.
 */
public class CustomerDateAndTimeDeserialize extends JsonDeserializer<Date> {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String text = parser.getText();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        if (StringUtils.isNumeric(text)) {
            return new Date(Long.parseLong(text));
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text);
        } catch (ParseException e) {
            throw new IOException("Invalid date " + text, e);
        }
    }
}
