/*
 * Public API form of an attachment reference, holding its id and version, with Lombok accessors
 * that JAXB binds through property access.
 */
package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.TargetAttachment;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(XmlAccessType.PROPERTY)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicTargetAttachment implements TargetAttachment {
	/**
	 * Primitives default to 0 when not set.
	 */
	private long targetAttachmentId;
	private int targetAttachmentVersion;
}
