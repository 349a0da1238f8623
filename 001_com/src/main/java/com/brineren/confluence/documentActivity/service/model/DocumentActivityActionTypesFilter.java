/*
 * Holds one activity action type with its subtypes, built through Lombok's builder or
 * constructors.
 */
package com.brineren.confluence.documentActivity.service.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * PROPERTY access binds XML through the getters and setters that Lombok generates here.
 */
@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentActivityActionTypesFilter {
    private String type;
    private List<String> subtypes;
}
