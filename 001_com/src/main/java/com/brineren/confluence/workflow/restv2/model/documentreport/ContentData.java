/*
 * Holds one content item's fields for a document report, with Lombok generating accessors.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContentData {
     public String title;
     public String url;
     public String iconCssClass;
     public String updated;
     public long id;

     public String type;

     /**
      * Starts as an empty model, so it is non-null until a setter assigns null; created has no
      * default and stays null until set.
      */
     public UserContentPropertyModel lastUpdatedBy = new UserContentPropertyModel();
     public Date created;
     public UserContentPropertyModel createdBy = new UserContentPropertyModel();
     public String spaceKey;
     public String spaceTitle;
     public String lastStateChangerComment;
}
