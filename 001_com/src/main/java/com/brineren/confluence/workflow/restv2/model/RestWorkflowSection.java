/*
 * Holds the body of a workflow header or footer together with who may see it. Visibility converts
 * to and from the lowercase names contributors, readonly and all. These match its XmlEnumValue
 * names, so JAXB and Jackson use the same text.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restWorkflowSection")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestWorkflowSection {
	public RestWorkflowSection() {}

	public RestWorkflowSection(String body, Visibility visibility)
	{
		this.body = body;
		this.visibility = visibility;
	}
	
	public String body;

	@XmlEnum
	public static enum Visibility {
		@XmlEnumValue("contributors") CONTRIBUTORS("contributors"),
		@XmlEnumValue("readonly") READONLY("readonly"),
		@XmlEnumValue("all") ALL("all");

		/**
		 * DEFAULT refers to ALL, but neither constructor applies it. A section built with the
		 * no-argument constructor, or read without a visibility, has null in that field.
		 */
		public static Visibility DEFAULT = ALL;

		private static Map<String, Visibility> FORMAT_MAP = Stream
				.of(Visibility.values())
				.collect(Collectors.toMap(s -> s.formatted, Function.identity()));

		private final String formatted;

		Visibility(String formatted) {
			this.formatted = formatted;
		}

		@JsonCreator
		@org.codehaus.jackson.annotate.JsonCreator
		public static Visibility fromString(String string) {
			return Optional
					.ofNullable(FORMAT_MAP.get(string))
					.orElseThrow(() -> new IllegalArgumentException(string));
		}

		@Override
		@JsonValue
		@org.codehaus.jackson.annotate.JsonValue
		public String toString() {
			return formatted;
		}
	}

	public Visibility visibility;
}
