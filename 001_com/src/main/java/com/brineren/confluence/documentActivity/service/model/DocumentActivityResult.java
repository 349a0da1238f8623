/*
 * Holds the activities returned by one search together with metadata on whether more results
 * remain, exposed as bean properties through Lombok.
 */
package com.brineren.confluence.documentActivity.service.model;

import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(XmlAccessType.PROPERTY)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentActivityResult {

    private List<Activity> activities;
    /**
     * Tells the caller how many activities were returned and where to continue.
     */
    private DocumentActivityResultMetadata metadata;

}
