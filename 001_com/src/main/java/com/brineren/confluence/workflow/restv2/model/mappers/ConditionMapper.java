/*
 * Converts workflow Condition objects to their RestCondition counterparts and back, with one pair
 * of overloads for each concrete condition type. The generic entry points toRest(Condition) and
 * fromRest(RestCondition) choose an overload through a chain of instanceof checks. A type missing
 * from the chain is logged and mapped to null. Multi-valued settings travel as one comma-joined
 * string: join builds it on the way out, and split breaks it up again where labels come back.
 * Negation and other boolean options are written as true or left null, and read back so that null
 * and false both mean false.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.AllowedAssignerGroupCondition;
import com.brineren.confluence.workflow.model.AllowedAssignerUserCondition;
import com.brineren.confluence.workflow.model.ApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.ExcludeCondition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.HasApprovalCondition;
import com.brineren.confluence.workflow.model.HasLabelCondition;
import com.brineren.confluence.workflow.model.HasPendingTasksCondition;
import com.brineren.confluence.workflow.model.HasViewWorkflowPermission;
import com.brineren.confluence.workflow.model.IsAssignmentCondition;
import com.brineren.confluence.workflow.model.IsChildOfCondition;
import com.brineren.confluence.workflow.model.IsHomePageCondition;
import com.brineren.confluence.workflow.model.IsMinorChangeCondition;
import com.brineren.confluence.workflow.model.IsOrphanCondition;
import com.brineren.confluence.workflow.model.IsValueAsUserSetCondition;
import com.brineren.confluence.workflow.model.MetadataCondition;
import com.brineren.confluence.workflow.model.PageTitleCondition;
import com.brineren.confluence.workflow.model.ParentHasLabelCondition;
import com.brineren.confluence.workflow.model.PermissionCondition;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.confluence.workflow.model.SpaceKeyCondition;
import com.brineren.confluence.workflow.model.StateCondition;
import com.brineren.confluence.workflow.model.StateInDraftSpaceCondition;
import com.brineren.confluence.workflow.model.StateInitializedCondition;
import com.brineren.confluence.workflow.model.UserCondition;
import com.brineren.confluence.workflow.restv2.model.RestCondition;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionMapper implements Mapper<Condition, RestCondition> {

  private static final Logger log = LoggerFactory.getLogger(ConditionMapper.class);

  /**
   * Checks run from top to bottom and the first match wins, so if one condition class extends
   * another, the subclass check must stay above its parent's. A null argument matches nothing and
   * reaches condition.getClass(), which throws NullPointerException.
   */
  @Override
  public RestCondition toRest(Condition condition) {
    if (condition instanceof ExcludeCondition) return toRest((ExcludeCondition) condition);
    if (condition instanceof AllowedAssignerGroupCondition)
      return toRest((AllowedAssignerGroupCondition) condition);
    if (condition instanceof AllowedAssignerUserCondition)
      return toRest((AllowedAssignerUserCondition) condition);
    if (condition instanceof UserCondition) return toRest((UserCondition) condition);
    if (condition instanceof GroupCondition) return toRest((GroupCondition) condition);
    // Returns null before any later check can see this type. The dedicated
    // HasViewWorkflowPermission overload below is reached only by a direct call with that static
    // type.
    if (condition instanceof HasViewWorkflowPermission)
      // Not mapped to the REST model
      return null;
    if (condition instanceof ParentHasLabelCondition)
      return toRest((ParentHasLabelCondition) condition);
    if (condition instanceof HasLabelCondition) return toRest((HasLabelCondition) condition);
    if (condition instanceof HasApprovalCondition) return toRest((HasApprovalCondition) condition);
    if (condition instanceof ApproverCondition) return toRest((ApproverCondition) condition);
    if (condition instanceof StateInDraftSpaceCondition)
      return toRest((StateInDraftSpaceCondition) condition);
    if (condition instanceof StateCondition) return toRest((StateCondition) condition);
    if (condition instanceof StateInitializedCondition)
      return toRest((StateInitializedCondition) condition);
    if (condition instanceof IsValueAsUserSetCondition)
      return toRest((IsValueAsUserSetCondition) condition);
    if (condition instanceof PermissionCondition) return toRest((PermissionCondition) condition);
    if (condition instanceof PageTitleCondition) return toRest((PageTitleCondition) condition);
    if (condition instanceof IsHomePageCondition) return toRest((IsHomePageCondition) condition);
    if (condition instanceof IsOrphanCondition) return toRest((IsOrphanCondition) condition);
    if (condition instanceof IsChildOfCondition) return toRest((IsChildOfCondition) condition);
    if (condition instanceof IsAssignmentCondition) return toRest((IsAssignmentCondition) condition);
    if (condition instanceof IsMinorChangeCondition) return toRest((IsMinorChangeCondition) condition);
    if (condition instanceof HasPendingTasksCondition) return toRest((HasPendingTasksCondition) condition);
    if (condition instanceof SpaceKeyCondition) return toRest((SpaceKeyCondition) condition);
    if (condition instanceof MetadataCondition) return toRest((MetadataCondition) condition);
    // Reached for any Condition subclass not listed above; the caller gets null rather than an
    // exception.
    log.warn("Unknown concrete Condition subclass: " + condition.getClass());
    return null;
  }

  /**
   * Mirrors toRest(Condition): the first instanceof match picks the overload, a null argument
   * throws NullPointerException at getClass(), and an unlisted subclass is logged and mapped to
   * null.
   */
  @Override
  public Condition fromRest(RestCondition restCondition) {
    if (restCondition instanceof RestCondition.ExcludeCondition)
        return fromRest((RestCondition.ExcludeCondition) restCondition);
    if (restCondition instanceof RestCondition.AllowedAssignerGroupCondition)
        return fromRest((RestCondition.AllowedAssignerGroupCondition) restCondition);
    if (restCondition instanceof RestCondition.AllowedAssignerUserCondition)
        return fromRest((RestCondition.AllowedAssignerUserCondition) restCondition);
    if (restCondition instanceof RestCondition.UserCondition)
        return fromRest((RestCondition.UserCondition) restCondition);
    if (restCondition instanceof RestCondition.GroupCondition)
        return fromRest((RestCondition.GroupCondition) restCondition);
    // The view-permission REST type maps to null here, so its fromRest overload is used only by
    // direct calls.
    if (restCondition instanceof RestCondition.HasViewWorkflowPermissionCondition) return null;
    if (restCondition instanceof RestCondition.HasLabelCondition)
        return fromRest((RestCondition.HasLabelCondition) restCondition);
    if (restCondition instanceof RestCondition.ParentHasLabelCondition)
        return fromRest((RestCondition.ParentHasLabelCondition) restCondition);
    if (restCondition instanceof RestCondition.HasApprovalCondition)
        return fromRest((RestCondition.HasApprovalCondition) restCondition);
    if (restCondition instanceof RestCondition.ApproverCondition)
        return fromRest((RestCondition.ApproverCondition) restCondition);
    if (restCondition instanceof RestCondition.StateCondition)
        return fromRest((RestCondition.StateCondition) restCondition);
    if (restCondition instanceof RestCondition.StateInDraftSpaceCondition)
        return fromRest((RestCondition.StateInDraftSpaceCondition) restCondition);
    if (restCondition instanceof RestCondition.StateInitializedCondition)
        return fromRest((RestCondition.StateInitializedCondition) restCondition);
    if (restCondition instanceof RestCondition.IsValueAsUserSetCondition)
        return fromRest((RestCondition.IsValueAsUserSetCondition) restCondition);
    if (restCondition instanceof RestCondition.PermissionCondition)
        return fromRest((RestCondition.PermissionCondition) restCondition);
    if (restCondition instanceof RestCondition.TitleCondition)
        return fromRest((RestCondition.TitleCondition) restCondition);
    if (restCondition instanceof RestCondition.IsHomePageCondition) 
        return fromRest((RestCondition.IsHomePageCondition) restCondition);
    if (restCondition instanceof RestCondition.IsOrphanCondition)
        return fromRest((RestCondition.IsOrphanCondition) restCondition);
    if (restCondition instanceof RestCondition.IsChildOfCondition) 
        return fromRest((RestCondition.IsChildOfCondition) restCondition);
    if (restCondition instanceof RestCondition.IsAssignmentCondition) 
        return fromRest((RestCondition.IsAssignmentCondition) restCondition);
    if (restCondition instanceof RestCondition.IsMinorChangeCondition) 
        return fromRest((RestCondition.IsMinorChangeCondition) restCondition);
    if (restCondition instanceof RestCondition.HasPendingTasksCondition) 
        return fromRest((RestCondition.HasPendingTasksCondition) restCondition);
    if (restCondition instanceof RestCondition.SpaceCondition) 
        return fromRest((RestCondition.SpaceCondition) restCondition);
    if (restCondition instanceof RestCondition.MetadataCondition) 
        return fromRest((RestCondition.MetadataCondition) restCondition);
    log.warn("Unknown concrete RestCondition subclass: " + restCondition.getClass());
    return null;
  }

  /**
   * Each permission is rendered with toString and the results are joined by commas, so two
   * permissions printing as P1 and P2 give "P1,P2". Negation becomes true or null.
   */
  public RestCondition.PermissionCondition toRest(PermissionCondition condition) {
    return new RestCondition.PermissionCondition(
        condition.isNot() ? true : null,
        Arrays.asList(condition.getPermissions()).stream()
            .map(p -> p.toString())
            .collect(Collectors.joining(",")));
  }

  /**
   * The PermissionCondition constructor may throw the checked WorkflowException, so it is rethrown
   * inside a MapperException together with the original exception.
   */
  public PermissionCondition fromRest(RestCondition.PermissionCondition restCondition) {
    try {
      return new PermissionCondition(
          BooleanUtils.isTrue(restCondition.negate), restCondition.value);
    } catch (WorkflowException e) {
      throw new MapperException("Error creating PermissionException", e);
    }
  }

  /**
   * Reads the exclude value back from the macro parameters the condition writes for itself, rather
   * than from a getter.
   */
  public RestCondition.ExcludeCondition toRest(ExcludeCondition excludeCondition) {
    return new RestCondition.ExcludeCondition(
        getMacro(excludeCondition).getParameterValue("exclude"));
  }

  public ExcludeCondition fromRest(RestCondition.ExcludeCondition restCondition) {
    return new ExcludeCondition(restCondition.value);
  }

  /**
   * Null user names are replaced by UserCondition.ANONYMOUS_USER before joining, because
   * StringUtils.join writes a null element as an empty string. Without the swap, names {"u1",
   * null} would become "u1," and the anonymous entry would be lost.
   */
  public RestCondition.UserCondition toRest(UserCondition condition) {
    return new RestCondition.UserCondition(
        condition.isNot() ? true : null, join(Arrays.stream(condition.getUserNames()).map(n -> n == null ? UserCondition.ANONYMOUS_USER : n).toArray(String[]::new)));
  }

  /**
   * The joined string goes to the constructor unsplit. BooleanUtils.isTrue turns a null or false
   * negate into false.
   */
  public UserCondition fromRest(RestCondition.UserCondition restCondition) {
    return new UserCondition(BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  public RestCondition.GroupCondition toRest(GroupCondition condition) {
    return new RestCondition.GroupCondition(
        condition.isNot() ? true : null, join(condition.getGroupNames()));
  }

  public GroupCondition fromRest(RestCondition.GroupCondition restCondition) {
    return new GroupCondition(BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  public RestCondition.AllowedAssignerUserCondition toRest(AllowedAssignerUserCondition condition) {
    return new RestCondition.AllowedAssignerUserCondition(
        condition.isNot() ? true : null, join(condition.getUserNames()));
  }

  /**
   * Passes the REST negate field to the constructor as is, without the BooleanUtils.isTrue step
   * the other fromRest methods apply.
   */
  public AllowedAssignerUserCondition fromRest(
      RestCondition.AllowedAssignerUserCondition restCondition) {
    return new AllowedAssignerUserCondition(restCondition.negate, restCondition.value);
  }

  public RestCondition.AllowedAssignerGroupCondition toRest(
      AllowedAssignerGroupCondition condition) {
    return new RestCondition.AllowedAssignerGroupCondition(
        condition.isNot() ? true : null, join(condition.getGroupNames()));
  }

  public AllowedAssignerGroupCondition fromRest(
      RestCondition.AllowedAssignerGroupCondition restCondition) {
    return new AllowedAssignerGroupCondition(restCondition.negate, restCondition.value);
  }

  public RestCondition.HasViewWorkflowPermissionCondition toRest(
      HasViewWorkflowPermission condition) {
    return new RestCondition.HasViewWorkflowPermissionCondition(condition.isNot() ? true : null);
  }

  /**
   * Only the negation is carried over; the second constructor argument is always the fixed string
   * "true".
   */
  public HasViewWorkflowPermission fromRest(
      RestCondition.HasViewWorkflowPermissionCondition restCondition) {
    boolean isNegated = BooleanUtils.isTrue(restCondition.negate);
    return new HasViewWorkflowPermission(isNegated, "true");
  }

  /**
   * Only label names are kept: each Label is reduced to getName(), and the names are joined by
   * commas.
   */
  public RestCondition.HasLabelCondition toRest(HasLabelCondition condition) {
    String labels =
        Arrays.asList(condition.getLabels()).stream()
            .map(label -> label.getName())
            .collect(Collectors.joining(","));

    return new RestCondition.HasLabelCondition(condition.isNot() ? true : null, labels);
  }

  /**
   * Splits the value on commas and wraps each name in a new Label. Because split drops empty
   * tokens and does not trim, "a,,b" gives two labels and "a, b" gives "a" and " b". A null value
   * makes split return null, which Arrays.asList then rejects with NullPointerException.
   */
  public HasLabelCondition fromRest(RestCondition.HasLabelCondition restCondition) {

    Label[] labels =
        Arrays.asList(split(restCondition.value)).stream()
            .map(labelName -> new Label(labelName))
            .toArray(Label[]::new);

    return new HasLabelCondition(BooleanUtils.isTrue(restCondition.negate), labels);
  }

  /**
   * Same name-only, comma-joined encoding as for HasLabelCondition.
   */
  public RestCondition.ParentHasLabelCondition toRest(ParentHasLabelCondition condition) {
    String labels =
        Arrays.asList(condition.getLabels()).stream()
            .map(label -> label.getName())
            .collect(Collectors.joining(","));
    return new RestCondition.ParentHasLabelCondition(condition.isNot() ? true : null, labels);
  }

  /**
   * Same splitting as for HasLabelCondition, so empty tokens are dropped and a null value throws
   * NullPointerException.
   */
  public ParentHasLabelCondition fromRest(RestCondition.ParentHasLabelCondition restCondition) {
    Label[] labels =
        Arrays.asList(split(restCondition.value)).stream()
            .map(labelName -> new Label(labelName))
            .toArray(Label[]::new);

    return new ParentHasLabelCondition(BooleanUtils.isTrue(restCondition.negate), labels);
  }

  /**
   * Approval names are comma-joined, and the current flag is copied unchanged in both directions.
   */
  public RestCondition.HasApprovalCondition toRest(HasApprovalCondition condition) {
    return new RestCondition.HasApprovalCondition(
        condition.isNot() ? true : null,
        join(condition.getApprovalNames()),
        condition.isCurrent());
  }

  public HasApprovalCondition fromRest(RestCondition.HasApprovalCondition restCondition) {
    return new HasApprovalCondition(
        BooleanUtils.isTrue(restCondition.negate), restCondition.value, restCondition.current);
  }

  /**
   * Copies the selector's users first, then sets the minimum only when it parses to a positive
   * number or is not numeric at all.
   */
  public RestCondition.ApproverCondition toRest(ApproverCondition condition) {
    RestCondition.ApproverCondition restCondition =
        new RestCondition.ApproverCondition(condition.getSelector().getUsers());

    try {
      // For example, "2" is kept, "0" or "-1" leave the REST minimum unset, and "x" is copied
      // verbatim. A null minimum also makes parseInt throw NumberFormatException, so it is copied
      // as null.
      int selectorMinimum = Integer.parseInt(condition.getSelector().getMinimum());
      if (selectorMinimum > 0)
        restCondition.minimum = condition.getSelector().getMinimum();
    } catch (NumberFormatException ex) {
      // A non-numeric minimum is passed through unchanged
      restCondition.minimum = condition.getSelector().getMinimum();
    }

    // Each int selector constant becomes the matching ApproveType; any other value leaves
    // approveType unset.
    switch (condition.getSelector().getType()) {
      case Selector.ANY_CANAPPROVE:
        restCondition.approveType = RestCondition.ApproverCondition.ApproveType.ANY_APPROVE;
        break;
      case Selector.ONE_CANAPPROVE:
        restCondition.approveType = RestCondition.ApproverCondition.ApproveType.ONE_APPROVE;
        break;
      case Selector.ONE_OR_MANY_CANAPPROVE:
        restCondition.approveType = RestCondition.ApproverCondition.ApproveType.ONE_OR_MANY_APPROVE;
        break;
      case Selector.ALL_MUSTAPPROVE:
        restCondition.approveType = RestCondition.ApproverCondition.ApproveType.ALL_APPROVE;
        break;
      default:
    }

    // Stored as the enum's text and read back with ApproverConditionType.fromString in fromRest.
    restCondition.conditionType = condition.getConditionType().toString();

    return restCondition;
  }

  /**
   * approveType must be set, because a switch on a null enum throws NullPointerException. type
   * starts at ANY_CANAPPROVE, which also covers any enum constant the cases below do not name.
   */
  public ApproverCondition fromRest(RestCondition.ApproverCondition restCondition) {

    int type = Selector.ANY_CANAPPROVE;
    switch (restCondition.approveType) {
      case ANY_APPROVE:
        type = Selector.ANY_CANAPPROVE;
        break;
      case ALL_APPROVE:
        type = Selector.ALL_MUSTAPPROVE;
        break;
      case ONE_APPROVE:
        type = Selector.ONE_CANAPPROVE;
        break;
      case ONE_OR_MANY_APPROVE:
        type = Selector.ONE_OR_MANY_CANAPPROVE;
        break;
    }

    // The users string and the minimum go into the Selector as received, with no parsing or
    // joining.
    Selector selector = new Selector(restCondition.value, type, restCondition.minimum);

    return new ApproverCondition(
        selector, ApproverCondition.ApproverConditionType.fromString(restCondition.conditionType));
  }

  /**
   * States are comma-joined; a null array yields null, since StringUtils.join returns null for it.
   */
  public RestCondition.StateCondition toRest(StateCondition condition) {
    return new RestCondition.StateCondition(condition.isNot() ? true : null, join(condition.getStates()));
  }

  /**
   * The comma-joined state string is handed to the constructor unsplit.
   */
  public StateCondition fromRest(RestCondition.StateCondition restCondition) {
    return new StateCondition(BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  /**
   * Same comma-joined state encoding as StateCondition.
   */
  public RestCondition.StateInDraftSpaceCondition toRest(StateInDraftSpaceCondition condition) {
    return new RestCondition.StateInDraftSpaceCondition(
        condition.isNot() ? true : null, join(condition.getStates()));
  }

  public StateInDraftSpaceCondition fromRest(
      RestCondition.StateInDraftSpaceCondition restCondition) {
    return new StateInDraftSpaceCondition(
        BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  /**
   * Carries only negation. fromRest supplies the fixed string "true" as the second constructor
   * argument.
   */
  public RestCondition.StateInitializedCondition toRest(StateInitializedCondition condition) {
    return new RestCondition.StateInitializedCondition(condition.isNot() ? true : null);
  }

  public StateInitializedCondition fromRest(
      RestCondition.StateInitializedCondition restCondition) {
    return new StateInitializedCondition(BooleanUtils.isTrue(restCondition.negate), "true");
  }

  /**
   * Value names are comma-joined, and fromRest passes the joined string back unsplit.
   */
  public RestCondition.IsValueAsUserSetCondition toRest(IsValueAsUserSetCondition condition) {
    return new RestCondition.IsValueAsUserSetCondition(
        condition.isNot() ? true : null, join(condition.getValueNames()));
  }

  public IsValueAsUserSetCondition fromRest(
      RestCondition.IsValueAsUserSetCondition restCondition) {
    return new IsValueAsUserSetCondition(
        BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  /**
   * The title travels as a single string, with no joining or splitting.
   */
  public RestCondition.TitleCondition toRest(PageTitleCondition condition) {
    return new RestCondition.TitleCondition(
        condition.isNot() ? true : null, condition.getTitle());
  }

  public PageTitleCondition fromRest(RestCondition.TitleCondition restCondition) {
    return new PageTitleCondition(BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  /**
   * Negation only; fromRest rebuilds the condition with the fixed string "true".
   */
  public RestCondition.IsHomePageCondition toRest(IsHomePageCondition condition) {
    return new RestCondition.IsHomePageCondition(
        condition.isNot() ? true : null);
  }

  public IsHomePageCondition fromRest(RestCondition.IsHomePageCondition restCondition) {
    return new IsHomePageCondition(BooleanUtils.isTrue(restCondition.negate), "true");
  }

  /**
   * Negation only; fromRest rebuilds the condition with the fixed string "true".
   */
  public RestCondition.IsOrphanCondition toRest(IsOrphanCondition condition) {
    return new RestCondition.IsOrphanCondition(
        condition.isNot() ? true : null);
  }

  public IsOrphanCondition fromRest(RestCondition.IsOrphanCondition restCondition) {
    return new IsOrphanCondition(BooleanUtils.isTrue(restCondition.negate), "true");
  }

  /**
   * The parent name is copied as one string in both directions.
   */
  public RestCondition.IsChildOfCondition toRest(IsChildOfCondition condition) {
    return new RestCondition.IsChildOfCondition(
        condition.isNot() ? true : null, condition.getParentName());
  }

  public IsChildOfCondition fromRest(RestCondition.IsChildOfCondition restCondition) {
    return new IsChildOfCondition(BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  /**
   * Negation only; fromRest rebuilds the condition with the fixed string "true".
   */
  public RestCondition.IsAssignmentCondition toRest(IsAssignmentCondition condition) {
    return new RestCondition.IsAssignmentCondition(
        condition.isNot() ? true : null);
  }

  public IsAssignmentCondition fromRest(RestCondition.IsAssignmentCondition restCondition) {
    return new IsAssignmentCondition(BooleanUtils.isTrue(restCondition.negate), "true");
  }

  /**
   * Negation only; fromRest rebuilds the condition with the fixed string "true".
   */
  public RestCondition.IsMinorChangeCondition toRest(IsMinorChangeCondition condition) {
    return new RestCondition.IsMinorChangeCondition(
        condition.isNot() ? true : null);
  }

  public IsMinorChangeCondition fromRest(RestCondition.IsMinorChangeCondition restCondition) {
    return new IsMinorChangeCondition(BooleanUtils.isTrue(restCondition.negate), "true");
  }

  /**
   * Negation only; fromRest rebuilds the condition with the fixed string "true".
   */
  public RestCondition.HasPendingTasksCondition toRest(HasPendingTasksCondition condition) {
    return new RestCondition.HasPendingTasksCondition(
        condition.isNot() ? true : null);
  }

  public HasPendingTasksCondition fromRest(RestCondition.HasPendingTasksCondition restCondition) {
    return new HasPendingTasksCondition(BooleanUtils.isTrue(restCondition.negate), "true");
  }

  /**
   * The space key is copied as one string in both directions.
   */
  public RestCondition.SpaceCondition toRest(SpaceKeyCondition condition) {
    return new RestCondition.SpaceCondition(condition.isNot() ? true : null, condition.getSpaceKey());
  }

  public SpaceKeyCondition fromRest(RestCondition.SpaceCondition restCondition) {
    return new SpaceKeyCondition(BooleanUtils.isTrue(restCondition.negate), restCondition.value);
  }

  /**
   * Like negation, the greater-than, less-than and supplier-reference flags are sent as true or
   * null, so false never appears in the REST object.
   */
  public RestCondition.MetadataCondition toRest(MetadataCondition condition) {
    return new RestCondition.MetadataCondition(condition.isNot() ? true : null, condition.getReferredValue(), 
      condition.getComparedValue(), (condition.isGreaterThan() ? true : null), 
      (condition.isLessThan() ? true : null), (condition.isSupplierReference() ? true : null));
  }

  /**
   * BooleanUtils.isTrue maps each null flag back to false, so a true or false flag survives a
   * round trip through toRest.
   */
  public MetadataCondition fromRest(RestCondition.MetadataCondition restCondition) {
    return new MetadataCondition(
      BooleanUtils.isTrue(restCondition.negate), restCondition.value, restCondition.comparedValue, 
      BooleanUtils.isTrue(restCondition.greaterThan), 
      BooleanUtils.isTrue(restCondition.lessThan),
      BooleanUtils.isTrue(restCondition.supplierReference));
  }
  
  /**
   * StringUtils.split returns null for null and an empty array for "". It treats adjacent commas
   * as one and keeps surrounding spaces.
   */
  private static String[] split(String str) {
    return StringUtils.split(str, ",");
  }

  /**
   * Joins with bare commas, so {"a","b"} gives "a,b". A null array gives null, an empty array
   * gives "", and null elements become empty strings.
   */
  private static String join(String[] str) {
    return StringUtils.join(str, ",");
  }

  /**
   * Builds a fresh macro only so the condition can write its parameters into it; in this class the
   * result is read only by toRest(ExcludeCondition).
   */
  private static SerializableMacro getMacro(Condition condition) {
    SerializableMacro macro = new SerializableMacro();
    condition.addMacroParameters(macro);
    return macro;
  }
}
