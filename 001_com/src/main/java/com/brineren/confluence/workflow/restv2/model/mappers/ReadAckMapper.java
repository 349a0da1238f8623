/*
 * Converts read-acknowledgement settings to and from REST, where user and group conditions move
 * out of the generic condition list into dedicated users and groups fields. toRest removes those
 * conditions from a copy of the list and maps only what remains. fromRest rebuilds them from the
 * two fields and appends them after the generic conditions, so the order of conditions can differ
 * after a round trip.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.UserCondition;
import com.brineren.confluence.workflow.restv2.model.RestItemList;
import com.brineren.confluence.workflow.restv2.model.RestReadAck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReadAckMapper  implements Mapper<ReadAck, RestReadAck> {

    @Override
    public RestReadAck toRest(ReadAck readAck) {
        RestReadAck restReadAck = new RestReadAck();

        restReadAck.dueDate = readAck.getDueDate();
        restReadAck.approverRequestOption = readAck.getApproverRequestOption();
        restReadAck.changeDueDate = readAck.isChangeDueDate();
        // Without conditions, users, groups and conditions all stay unset.
        if( readAck.getConditions() != null && readAck.getConditions().size() > 0 ) {
            final List<Condition> pendingConditions = toRestFlattenConditions(restReadAck, readAck);

            restReadAck.conditions = parseConditionsToRest( pendingConditions );
            // When only user and group conditions existed, the generic list is empty and is
            // replaced by null.
            if( restReadAck.conditions.isEmpty() ) restReadAck.conditions = null;
        }

        return restReadAck;
    }

    @Override
    public ReadAck fromRest(RestReadAck restReadAck) {

        List<Condition> conditions = parseConditionsFromRest(restReadAck.conditions);
        conditions.addAll(fromRestUnflattenConditions(restReadAck));
        final ReadAck readAck = new ReadAck( conditions );

        parseDueDateFromRest(restReadAck.dueDate, readAck);
        readAck.setChangeDueDate( restReadAck.changeDueDate );
        readAck.setApproverRequestOption( restReadAck.approverRequestOption );

        return readAck;
    }

    private List<Condition> toRestFlattenConditions(RestReadAck restReadAck, ReadAck readAck) {
        // Works on a copy so that removing entries leaves the ReadAck's own list unchanged.
        final List<Condition> conditions = new ArrayList<>( readAck.getConditions() );
        Iterator<Condition> i = conditions.iterator();
        while( i.hasNext() ) {
            Condition condition = i.next();
            if( condition instanceof UserCondition ) {
                UserCondition userCondition = (UserCondition) condition;
                // If several user conditions are present, each overwrites users and only the last
                // one's names remain; groups below behaves the same way.
                restReadAck.users = new RestItemList( userCondition.getUserNames() );
                i.remove();
            } else if( condition instanceof GroupCondition ) {
                GroupCondition groupCondition = (GroupCondition) condition;
                restReadAck.groups = new RestItemList( groupCondition.getGroupNames() );
                i.remove();
            }
        }
        return conditions;
    }

    private Collection<? extends Condition> fromRestUnflattenConditions(RestReadAck restReadAck) {
        List<Condition> conditions = new ArrayList<>(  );

        // A list becomes a condition only when verifyContentValid returns non-null; its items are
        // joined with commas, so [u1, u2] becomes "u1,u2".
        if( restReadAck.users != null && restReadAck.users.verifyContentValid() != null )
            conditions.add( new UserCondition( false, StringUtils.join( restReadAck.users.items, "," ) ) );

        if( restReadAck.groups != null && restReadAck.groups.verifyContentValid() != null )
            conditions.add( new GroupCondition( false, StringUtils.join( restReadAck.groups.items, "," ) ) );

        return conditions;
    }
}
