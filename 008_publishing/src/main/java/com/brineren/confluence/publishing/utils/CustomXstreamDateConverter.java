/*
 * Lets XStream write java.util.Date values as text in DateUtils' zoned millisecond pattern and
 * read them back through DateUtils.parseDate. On reading, that method retries without a trailing
 * zone it cannot parse. canConvert uses equals, so it claims only the exact Date class, and
 * subclasses such as java.sql.Timestamp are left to other converters.
 */
package com.brineren.confluence.publishing.utils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomXstreamDateConverter extends DateConverter implements Converter {

    private final static Logger log = LoggerFactory.getLogger(CustomXstreamDateConverter.class);

    public boolean canConvert(Class type) {
        return type.equals(Date.class);
    }

    public void marshal(Object source, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {
        hierarchicalStreamWriter.setValue(DateUtils.parseDate((Date) source));
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        try {
            return DateUtils.parseDate(reader.getValue());
        } catch (ParseException e) {
            // Unparseable text is logged, and the value unmarshals to null instead of aborting the
            // whole read.
            log.error(e.getMessage());
            return null;
        }
    }
}
