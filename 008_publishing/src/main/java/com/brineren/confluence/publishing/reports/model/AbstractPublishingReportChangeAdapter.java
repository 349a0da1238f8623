/*
 * Converts between a flat DTO list used for XML binding and typed change objects, for use as a
 * JAXB XmlAdapter. On unmarshal, each DTO's type string is matched first against the page-change
 * types and then against the attachment-change types, and the matching enum decides which subclass
 * is built. On marshal, the subclass decides which fields are copied into the DTO. Order is kept
 * in both directions.
 */
package com.brineren.confluence.publishing.reports.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AbstractPublishingReportChangeAdapter extends XmlAdapter<List<PublishingReportChangeDTO>, List<AbstractPublishingReportChange>> {
  @Override
  public List<AbstractPublishingReportChange> unmarshal(List<PublishingReportChangeDTO> dtoList)
  {
    List<AbstractPublishingReportChange> result = new ArrayList<AbstractPublishingReportChange>();
    for(PublishingReportChangeDTO dto : dtoList) {
      String type = dto.type;
      AbstractPublishingReportChange change;

      // The page enum is tried first, so a string accepted by both enums becomes a page change. A
      // null from fromValue is treated as "no match", which falls through to the attachment
      // lookup.
      PublishingReportChangeTypesEnum publishingReportChangeTypesEnum = PublishingReportChangeTypesEnum.fromValue(type);
      if(publishingReportChangeTypesEnum != null) {
        PublishingReportPageChange pageChange = new PublishingReportPageChange();
        pageChange.type = publishingReportChangeTypesEnum;
        pageChange.userName = dto.userName;
        pageChange.displayName = dto.displayName;
        pageChange.userPicture = dto.userPicture;
        pageChange.date = dto.date;
        change = pageChange;
      } else {
        PublishingReportAttachmentChangeTypesEnum publishingReportAttachmentChangeTypesEnum = PublishingReportAttachmentChangeTypesEnum.fromValue(type);
        if(publishingReportAttachmentChangeTypesEnum != null) {
          PublishingReportAttachmentChange attachmentChange = new PublishingReportAttachmentChange();
          attachmentChange.type = publishingReportAttachmentChangeTypesEnum;
          attachmentChange.attachmentName = dto.attachmentName;
          attachmentChange.attachmentVersion = dto.attachmentVersion;
          attachmentChange.userName = dto.userName;
          attachmentChange.displayName = dto.displayName;
          attachmentChange.userPicture = dto.userPicture;
          attachmentChange.date = dto.date;
          change = attachmentChange;
        } else {
          // One unknown type aborts the whole list, so no partial result is returned.
          throw new IllegalArgumentException("Unknown type: " + type);
        }
      }
      result.add(change);
    }
    return result;
  }

  @Override
  public List<PublishingReportChangeDTO> marshal(List<AbstractPublishingReportChange> changes) {
    List<PublishingReportChangeDTO> dtoList = new ArrayList<PublishingReportChangeDTO>();
    for(AbstractPublishingReportChange change : changes) {
      PublishingReportChangeDTO dto = new PublishingReportChangeDTO();
      // A change that is neither subclass gets only the shared fields below, and its type stays
      // null.
      if(change instanceof PublishingReportPageChange) {
        PublishingReportPageChange pageChange = (PublishingReportPageChange) change;
        // Page changes leave attachmentName null and attachmentVersion 0 in the DTO.
        dto.type = pageChange.type.toValue();
      } else if(change instanceof PublishingReportAttachmentChange) {
        PublishingReportAttachmentChange attachmentChange = (PublishingReportAttachmentChange) change;
        dto.type = attachmentChange.type.toValue();
        dto.attachmentName = attachmentChange.attachmentName;
        dto.attachmentVersion = attachmentChange.attachmentVersion;
      }
      // These shared fields are copied for every change, whatever its subclass.
      dto.userName = change.userName;
      dto.displayName = change.displayName;
      dto.userPicture = change.userPicture;
      dto.date = change.date;
      dtoList.add(dto);
    }
    return dtoList;
  }
}
