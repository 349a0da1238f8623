/*
 * Public API form of an activity action-type filter: one type name plus its subtype names. Lombok
 * generates the accessors, constructors and a builder that extends the parent's builder, and JAXB
 * reads it through its properties.
 */
package com.brineren.confluence.documentActivity.api.service.model;

import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@SuperBuilder(toBuilder = true)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PublicDocumentActivityActionTypesFilter extends DocumentActivityActionTypesFilter {
    private String type;
    private List<String> subtypes;

}
