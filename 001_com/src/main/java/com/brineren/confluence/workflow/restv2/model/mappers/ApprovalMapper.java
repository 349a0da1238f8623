/*
 * Converts approval definitions in both directions between the stored Approval model and the
 * RestApproval transfer object. toRest copies the plain settings and turns false flags and the
 * default weight into null. It then lifts each recognised condition type out of the condition list
 * into its own REST field through toRestFlattenConditions, and passes whatever is left to
 * parseConditionsToRest. fromRest reverses this: parseConditionsFromRest converts the generic
 * list, and fromRestUnflattenConditions appends conditions rebuilt from the dedicated fields. A
 * minimum of "0" or "1" is treated as no minimum at all.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.workflow.model.AllowedAssignerGroupCondition;
import com.brineren.confluence.workflow.model.AllowedAssignerUserCondition;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.ExcludeCondition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.confluence.workflow.model.UserCondition;
import com.brineren.confluence.workflow.restv2.model.RestApproval;
import com.brineren.confluence.workflow.restv2.model.RestItemList;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ApprovalMapper implements Mapper<Approval, RestApproval>
{
    /**
     * REST spelling of SignatureType.PASSWORD; toRest writes it and fromRest switches on it, so
     * changing it changes the wire value in both directions.
     */
    public static final String PASSWORD = "password";
    /**
     * REST spelling of SignatureType.USERID_AND_PASSWORD, used the same way in both directions.
     */
    public static final String USER_PASSWORD = "user+password";

    @Override
    public RestApproval toRest( Approval approval )
    {
        RestApproval restApproval = new RestApproval();
        restApproval.name = approval.getName();
        // The weight is only written when it differs from DEFAULT_WEIGHT; fromRest maps a null
        // weight back to DEFAULT_WEIGHT, so the round trip keeps the value.
        if( approval.getWeight() != Approval.DEFAULT_WEIGHT )
        {
            restApproval.weight = approval.getWeight();
        }
        if( approval.getLabel() != null )
        {
            restApproval.label = approval.getLabel().getName();
        }
        restApproval.approveLabel = approval.getApproveLabel();
        restApproval.rejectLabel = approval.getRejectLabel();
        // Any other signature type, such as NONE, leaves credentials null, and fromRest reads null
        // back as NONE.
        if( approval.getCredentials() == SignatureType.PASSWORD )
        {
            restApproval.credentials = PASSWORD;
        }
        else if( approval.getCredentials() == SignatureType.USERID_AND_PASSWORD )
        {
            restApproval.credentials = USER_PASSWORD;
        }
        // False becomes null rather than false; fromRest reads these through BooleanUtils.isTrue,
        // so null and false both come back as false.
        restApproval.isFinal = approval.isFinalApproval() ? true : null;
        restApproval.assignable = approval.isAssignable() ? true : null;
        restApproval.roles = approval.isRoles() ? true : null;
        restApproval.rememberAssignees = approval.isRememberAssignees() ? true : null;
        restApproval.description = approval.getDescription();
        // Always a list, never null, so an approval shown in neither pages nor blogs yields an
        // empty list.
        restApproval.visibleContentTypes = new ArrayList<>();
        if( approval.isShowInPages() )
        {
            restApproval.visibleContentTypes.add( RestApproval.ContentType.PAGE );
        }
        if( approval.isShowInBlogs() )
        {
            restApproval.visibleContentTypes.add( RestApproval.ContentType.BLOGPOST );
        }
        // The flattening step must run before the minimum fallback below, because a one-or-many
        // selector writes restApproval.minimum there.
        if( approval.getConditions() != null && approval.getConditions().size() > 0 )
        {
            List<Condition> pendingConditions = toRestFlattenConditions( restApproval, approval );
            restApproval.conditions = parseConditionsToRest( pendingConditions );

            // An empty result means every condition was lifted into a dedicated field, and the
            // list is then replaced by null.
            if( restApproval.conditions.isEmpty() )
            {
                restApproval.conditions = null;
            }
        }
        // Fall back to the approval's own minimum when no selector condition set one
        if( restApproval.minimum == null
            && approval.getMinRequiredApprovers() != null )
        {
            // This also runs when a one-or-many selector's numeric minimum was one or less, since
            // that left minimum null; e.g. selector minimum "1" with an approval minimum of "2"
            // reports "2".
            restApproval.minimum = approval.getMinRequiredApprovers();
            if( restApproval.minimum.equals( "0" ) ) // a zero minimum is reported as one
            {
                restApproval.minimum = "1";
            }
        }
        return restApproval;
    }

    /**
     * Convert Approval Conditions from Data Object to REST attributes.
     *
     * @param restApproval  {@link RestApproval} to convert to
     * @param approval      {@link Approval} to convert from
     * @return List Conditions that could not be converted and need extra handling
     */
    private List<Condition> toRestFlattenConditions( RestApproval restApproval, Approval approval )
    {
        // Works on a copy of the list, so removing lifted conditions does not alter the approval's
        // own condition list.
        List<Condition> conditions = new ArrayList<>( approval.getConditions() );

        // An explicit Iterator is used so i.remove() can drop entries during the loop without a
        // ConcurrentModificationException.
        for( Iterator<Condition> i = conditions.iterator(); i.hasNext(); )
        {
            // Each recognised type is removed from the copy; only a type matching none of the
            // branches clears this flag and stays in the returned list.
            boolean removeItem = true;
            Condition condition = i.next();
            if( condition instanceof AllowedAssignerUserCondition )
            {
                AllowedAssignerUserCondition allowedAssignerUserCondition = ( AllowedAssignerUserCondition ) condition;
                // A second condition of the same type overwrites the field set by the first; the
                // same holds in every branch below. Negation is carried as true or null, never
                // false.
                restApproval.allowedAssignUsers = new RestItemList.Negated( allowedAssignerUserCondition.getUserNames(),
                    allowedAssignerUserCondition.isNot() ? true : null );
            }
            else if( condition instanceof AllowedAssignerGroupCondition )
            {
                AllowedAssignerGroupCondition allowedAssignerGroupCondition = ( AllowedAssignerGroupCondition ) condition;
                restApproval.allowedAssignGroups = new RestItemList.Negated(
                    allowedAssignerGroupCondition.getGroupNames(), allowedAssignerGroupCondition.isNot() ? true : null );
            }
            else if( condition instanceof UserCondition )
            {
                UserCondition userCondition = ( UserCondition ) condition;
                restApproval.users = new RestItemList.Negated( userCondition.getUserNames(),
                    userCondition.isNot() ? true : null );
            }
            else if( condition instanceof GroupCondition )
            {
                GroupCondition groupCondition = ( GroupCondition ) condition;
                restApproval.groups = new RestItemList.Negated( groupCondition.getGroupNames(),
                    groupCondition.isNot() ? true : null );
            }
            else if( condition instanceof ExcludeCondition )
            {
                ExcludeCondition excludeCondition = ( ExcludeCondition ) condition;
                // Exclusions carry no negation flag, so a plain RestItemList is used.
                restApproval.exclude = new RestItemList( excludeCondition.getUserNames() );
            }
            else if( condition instanceof ApproverCondition )
            {
                ApproverCondition approverCondition = ( ApproverCondition ) condition;
                switch( approverCondition.getSelector().getType() )
                {
                    case Selector.ONE_CANAPPROVE:
                        // The single-choice selector keeps only its users; any minimum on it is
                        // not copied.
                        restApproval.selectedApprover = new RestItemList( approverCondition.getSelector().getUsersAsArray() );
                    break;
                    case Selector.ONE_OR_MANY_CANAPPROVE:
                        restApproval.selectedApprovers = new RestItemList( approverCondition.getSelector().getUsersAsArray() );
                        String minOneManyValue = approverCondition.getSelector().getMinimum();
                        // Example: "3" is kept, while "1" or "0" becomes null. A null or empty
                        // minimum fails isNumeric and is stored unchanged by the else branch, and
                        // a digit string beyond int range makes parseInt throw
                        // NumberFormatException.
                        if( StringUtils.isNumeric( minOneManyValue ) )
                        {
                            // a numeric minimum is only kept when greater than one
                            restApproval.minimum = ( Integer.parseInt( minOneManyValue ) > 1 ) ? minOneManyValue
                                                                            : null;
                        }
                        else // a non-numeric minimum is kept as it is
                        {
                            restApproval.minimum = minOneManyValue;
                        }
                    break;
                    case Selector.ALL_MUSTAPPROVE:
                        // fills the user and group lists read below
                        approverCondition.generateUsersGroupsList();
                        // Both lists are comma-separated strings; "a,b" splits into ["a","b"], and
                        // the parts are not trimmed.
                        String userList = approverCondition.getUserList();
                        String groupList = approverCondition.getGroupList();

                        // A blank or null list leaves the matching preassigned field null.
                        if( StringUtils.isNotBlank( userList ) )
                        {
                            restApproval.preassignedUsers = new RestItemList( userList.split( "," ) );
                        }
                        if( StringUtils.isNotBlank( groupList ) )
                        {
                            restApproval.preassignedGroups = new RestItemList( groupList.split( "," ) );
                        }
                    break;
                    // A selector type matching no case sets no field, yet the condition is still
                    // removed because removeItem stays true.
                    default:
                }
            }
            else
            {
                removeItem = false;
            }
            if( removeItem )
            {
                i.remove();
            }
        }
        // Only unrecognised condition types are returned, for parseConditionsToRest to handle.
        return conditions;
    }

    @Override
    public Approval fromRest( RestApproval restApproval )
    {
        SignatureType credentials = SignatureType.NONE;
        // A switch on a null String throws NullPointerException, hence this check. An unrecognised
        // string falls through and leaves NONE.
        if( restApproval.credentials != null )
        {
            switch( restApproval.credentials )
            {
                case PASSWORD:
                    credentials = SignatureType.PASSWORD;
                break;
                case USER_PASSWORD:
                    credentials = SignatureType.USERID_AND_PASSWORD;
                break;
            }
        }
        List<Condition> conditions;
        // Generic conditions come first, and the ones rebuilt from dedicated fields are appended
        // after them, so the resulting order differs from the order the stored approval had.
        conditions = parseConditionsFromRest( restApproval.conditions );
        conditions.addAll( fromRestUnflattenConditions( restApproval ) );

        // A missing weight falls back to DEFAULT_WEIGHT, and the signature type is passed as its
        // id.
        Approval approval = new Approval(
            restApproval.name,
            restApproval.weight != null ? restApproval.weight : Approval.DEFAULT_WEIGHT,
            conditions,
            BooleanUtils.isTrue( restApproval.isFinal ), // nulls false
            true,
            true,
            credentials.getId()
        );
        approval.setAssignable( BooleanUtils.isTrue( restApproval.assignable ) );
        approval.setRoles( BooleanUtils.isTrue( restApproval.roles ) );
        approval.setRememberAssignees( BooleanUtils.isTrue( restApproval.rememberAssignees ) );
        approval.setDescription( restApproval.description );
        // Only true is ever set here; a missing or null content type list leaves both show flags
        // as the constructor made them.
        if( restApproval.visibleContentTypes != null
            && restApproval.visibleContentTypes.contains( RestApproval.ContentType.PAGE ) )
        {
            approval.setShowInPages( true );
        }
        if( restApproval.visibleContentTypes != null
            && restApproval.visibleContentTypes.contains( RestApproval.ContentType.BLOGPOST ) )
        {
            approval.setShowInBlogs( true );
        }
        if( restApproval.label != null )
        {
            // Only the label name travels over REST, so a new Label is built from that name.
            approval.setLabel( new Label( restApproval.label ) );
        }
        approval.setApproveLabel( restApproval.approveLabel );
        approval.setRejectLabel( restApproval.rejectLabel );
        // a minimum of "1" or "0" is left unset
        if( restApproval.minimum != null
            && !restApproval.minimum.equals( "1" )
            && !restApproval.minimum.equals( "0" ) )
        {
            // Example: "3" is stored. The one-or-many selector built in
            // fromRestUnflattenConditions is given no minimum, so a minimum that toRest read from
            // that selector comes back through this setter instead.
            approval.setMinRequiredApprovers( restApproval.minimum );
        }
        return approval;
    }

    /**
     * Convert Approval Conditions from REST attributes to Data Object.
     *
     * @param restApproval  {@link RestApproval} to convert from
     * @return List of Conditions that were converted from REST attributes
     */
    private List<Condition> fromRestUnflattenConditions( RestApproval restApproval )
    {
        // Rebuilds, in a fixed order, the condition types that toRestFlattenConditions lifted into
        // dedicated fields.
        List<Condition> conditions = new ArrayList<>();


        // A field becomes a condition only when it is present and verifyContentValid returns
        // non-null; items are joined with commas, so ["a","b"] becomes "a,b".
        if( restApproval.allowedAssignUsers != null && 
            restApproval.allowedAssignUsers.verifyContentValid() != null )
        {
            conditions.add(
                new AllowedAssignerUserCondition( BooleanUtils.isTrue( restApproval.allowedAssignUsers.negate ),
                StringUtils.join( restApproval.allowedAssignUsers.items, "," ) ) );
        }
        if( restApproval.allowedAssignGroups != null && 
            restApproval.allowedAssignGroups.verifyContentValid() != null )
        {
            conditions.add(
                new AllowedAssignerGroupCondition( BooleanUtils.isTrue( restApproval.allowedAssignGroups.negate ),
                StringUtils.join( restApproval.allowedAssignGroups.items, "," ) ) );
        }
        // Negate is read with BooleanUtils.isTrue, so a null negate gives a non-negated condition.
        if( restApproval.users != null && 
            restApproval.users.verifyContentValid() != null )
        {
            conditions.add(
                new UserCondition( BooleanUtils.isTrue( restApproval.users.negate ),
                StringUtils.join( restApproval.users.items, "," ) ) );
        }
        if( restApproval.groups != null && 
            restApproval.groups.verifyContentValid() != null )
        {
            conditions.add(
                new GroupCondition( BooleanUtils.isTrue( restApproval.groups.negate ),
                StringUtils.join( restApproval.groups.items, "," ) ) );
        }
        if( restApproval.exclude != null
            && restApproval.exclude.verifyContentValid() != null )
        {
            conditions.add( new ExcludeCondition( StringUtils.join( restApproval.exclude.items, "," ) ) );
        }
        // Preassigned users and groups each become their own all-must-approve selector, told apart
        // by the USER or GROUP condition type.
        if( restApproval.preassignedUsers != null
            && restApproval.preassignedUsers.verifyContentValid() != null )
        {
            conditions.add( new ApproverCondition(
                new Selector( StringUtils.join( restApproval.preassignedUsers.items, "," ), Selector.ALL_MUSTAPPROVE ),
                ApproverCondition.ApproverConditionType.USER ) );
        }
        if( restApproval.preassignedGroups != null
            && restApproval.preassignedGroups.verifyContentValid() != null )
        {
            conditions.add( new ApproverCondition(
                new Selector( StringUtils.join( restApproval.preassignedGroups.items, "," ), Selector.ALL_MUSTAPPROVE ),
                ApproverCondition.ApproverConditionType.GROUP ) );
        }
        // The one-or-many selector is built from users only; the minimum is applied separately in
        // fromRest.
        if( restApproval.selectedApprovers != null
            && restApproval.selectedApprovers.verifyContentValid() != null )
        {
            conditions.add( new ApproverCondition(
                new Selector( StringUtils.join( restApproval.selectedApprovers.items, "," ), Selector.ONE_OR_MANY_CANAPPROVE ),
                ApproverCondition.ApproverConditionType.USER ) );
        }
        // Unlike the fields above, only presence is checked here before the single-choice selector
        // is built.
        if( restApproval.selectedApprover != null )
        {
            conditions.add( new ApproverCondition(
                new Selector( StringUtils.join( restApproval.selectedApprover.items, "," ), Selector.ONE_CANAPPROVE ),
                ApproverCondition.ApproverConditionType.USER ) );
        }
        // Returned in the order of the checks above, regardless of the order the conditions had
        // before toRest flattened them.
        return conditions;
    }
}
