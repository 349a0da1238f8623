/*
 * Holds a titled block of instruction text plus a display style, serialized by JAXB as
 * restInstructions and by both Jackson versions. The Style enum keeps one lowercase string per
 * constant. @XmlEnumValue uses that string for XML, and toString and fromString use it for JSON,
 * so each constant's annotation and constructor argument must stay equal.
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

@XmlRootElement(name = "restInstructions")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestInstructions {
    
    public String title;
    public String body;
    public Style style;
    
    public RestInstructions() {}

    public RestInstructions(String title, String body, Style style) {
        this.title = title;
        this.body = body;
        this.style = style;
    }

  /**
   * Supported instruction styles.
   */
  @XmlEnum
  public enum Style {

    @XmlEnumValue("error")
    ERROR("error"),

    @XmlEnumValue("warning")
    WARNING("warning"),

    @XmlEnumValue("success")
    SUCCESS("success"),

    @XmlEnumValue("info")
    INFO("info");

    /**
     * Not final, so fromString uses whatever value this field holds at call time.
     */
    public static Style DEFAULT = INFO;

    private final String formatted;
    
    private static Map<String, Style> FORMAT_MAP = Stream.of(Style.values())
      .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

    private Style(String value) {
      this.formatted = value;
    }

    @Override
    @JsonValue
    @org.codehaus.jackson.annotate.JsonValue
    public String toString() {
      return formatted;
    }

    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public static Style fromString(String string) {
      // Unknown strings fall back to DEFAULT instead of failing: "critical" gives INFO, while
      // "error" gives ERROR.
      return Optional.ofNullable(FORMAT_MAP.get(string)).orElse(DEFAULT);
    }
  }
}
