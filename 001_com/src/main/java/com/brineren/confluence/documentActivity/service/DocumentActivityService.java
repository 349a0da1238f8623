/*
 * Declares the operations on stored document activity: creating records with or without an
 * explicit origin, deleting them by content id or space id, querying activity for internal and
 * public use, fetching the raw records for a page, and updating a content item's records with a
 * target space id.
 */
package com.brineren.confluence.documentActivity.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.List;

public interface DocumentActivityService {

    void create(Activity activityToCreate);

    void create(Activity activityToCreate, ActivityRecordOrigin origin);

    void deleteByContentId(Long id);

    void deleteBySpace(Long spaceId);

    DocumentActivityResult get(InternalDocumentActivityQuery searchCriteria);

    DocumentActivityResult getPublicActivity(InternalDocumentActivityQuery query);

    List<BaseActivityRecord> getById(AbstractPage entity);

    void update(Long contentId, Long targetSpaceId);
}
