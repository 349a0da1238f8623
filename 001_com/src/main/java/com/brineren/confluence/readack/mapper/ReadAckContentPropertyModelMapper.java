/*
 * Converts between JSON text and ReadAckContentPropertyModel with one ObjectMapper that is shared
 * and set up once in a static block. Reading wraps a failure in WorkflowException. Writing logs
 * any failure and returns null instead of throwing, so each map overload gives callers a different
 * failure signal.
 */
package com.brineren.confluence.readack.mapper;

import com.brineren.confluence.readack.model.ReadAckContentPropertyModel;
import com.brineren.confluence.workflow.WorkflowException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAckContentPropertyModelMapper {
	private static final Logger log = LoggerFactory.getLogger(ReadAckContentPropertyModelMapper.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mapper.setDateFormat(df);
	}
	public static ReadAckContentPropertyModel map(String json) throws WorkflowException {
		try {
			// An IOException from malformed JSON or a field that cannot bind, or a
			// NullPointerException, is logged and rethrown wrapped.
			return mapper.readValue(json, ReadAckContentPropertyModel.class);
		} catch (IOException | NullPointerException e) {
			log.error("ReadAckContentPropertyModel could not be serialized", e);
			throw new WorkflowException(e);
		}
	}
	public static String map(ReadAckContentPropertyModel data) throws WorkflowException {
		try {
			return mapper.writeValueAsString(data);
		} catch(Exception e) {
			log.error("ReadAckContentPropertyModel could not be serializated", e);
			return null;
		}
	}
}
