/*
 * Extends the shared activity filter with the scope of pages or spaces, the users involved, and
 * two lists of record ids. Unknown JSON properties are ignored by both Jackson versions, and the
 * super-builder with toBuilder lets a copy be made with single fields changed.
 */
package com.brineren.confluence.documentActivity.service.model;

import com.brineren.workflow.model.document.activity.DocumentActivityQueryFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = false)
@EqualsAndHashCode(callSuper = false)
@SuperBuilder(toBuilder = true)
public class InternalDocumentActivityQueryFilter extends DocumentActivityQueryFilter{

    /**
     * Page ids or space keys; see DocumentActivityQueryScope.
     */
    private DocumentActivityQueryScope scope;
    /**
     * Users who either performed the activity or take part in it.
     */
    private List<String> users;
    /**
     * Transient, so both record id lists are left out of Java serialization.
     */
    private transient List<String> recordIdsFromParticipants;
    private transient List<String> recordIdsFromUsers;

}
