/*
 * Builds the activity list for a stored read-acknowledgement record by reusing
 * ReadAckCompletedMapper's builder directly instead of going through an event. At most one
 * activity results.
 */
package com.brineren.confluence.documentActivity.mapper.readack;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.readack.model.ReadAckStatusType;

import java.util.ArrayList;
import java.util.List;

public class ReadAcksMapper extends ContentMapper {

    /**
     * Created here from the given ActorUtils rather than injected, so it builds actors with the
     * same ActorUtils instance.
     */
    private final ReadAckCompletedMapper readAckCompletedMapper;

    public ReadAcksMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        readAckCompletedMapper = new ReadAckCompletedMapper(actorUtils);
    }

    public List<Activity> buildReadAckActivities(AbstractPage content, ReadAckActivityModel readAck) {

        List<Activity> activities = new ArrayList<>();
        // A null record, or any status other than ACKNOWLEDGED, gives an empty list and never
        // null.
        if (readAck != null && ReadAckStatusType.PageStatusType.ACKNOWLEDGED.equals(readAck.status)) {
            if (readAck.version != null) {
                // When the record names a version, ContentMapper.buildContent swaps in the content
                // for that version; otherwise the given content is used as is.
                content = buildContent(content, readAck.version);
            }
            activities.add(readAckCompletedMapper.buildActivity(content, readAck.timestamp));
        }
        return activities;
    }

}
