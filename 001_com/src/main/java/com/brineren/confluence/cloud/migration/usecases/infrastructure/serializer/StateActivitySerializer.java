/*
 * Writes one Activity as a flat JSON object in the cloud format, keeping only selected fields
 * instead of Jackson's bean output. Every object gets name, action, timeStamp and contentVersion,
 * plus comment when present. The concrete subtype then adds its own fields, mostly user account
 * ids and approval data. It is applied to State activities through MigrationStateMixin.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure.serializer;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalApproved;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalAssigned;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalRejected;
import com.brineren.confluence.cloud.migration.entity.domain.activity.approval.ApprovalUnassigned;
import com.brineren.confluence.cloud.migration.entity.domain.activity.state.StateDueDate;
import com.brineren.confluence.cloud.migration.entity.domain.activity.state.StateTransition;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class StateActivitySerializer extends JsonSerializer<Activity> {

    @Override
    public void serialize(Activity activity, JsonGenerator gen, SerializerProvider serializers) throws IOException {

        // This open and the matching close wrap all fields, so each helper only writes fields and
        // must not start or end objects itself.
        gen.writeStartObject();

        // to generate cloud format, we are going to manually serialize only the required data, but other data will be ignored
        gen.writeStringField("name", activity.getName());

        // A null comment is left out entirely rather than written as a JSON null.
        if (activity.getComment() != null) {
            gen.writeStringField("comment", activity.getComment());
        }

        gen.writeStringField("action", activity.getAction());
        // The JSON key is spelled "timeStamp" by hand here, independent of the getter name.
        gen.writeNumberField("timeStamp", activity.getTimestamp());
        gen.writeNumberField("contentVersion", activity.getContentVersion());

        // Only the first matching branch runs, so if one of these types extends another, the
        // earlier check wins; any other Activity subtype gets just the common fields.
        if (activity instanceof ApprovalAssigned) {
            serializeApprovalAssigned((ApprovalAssigned) activity, gen);
        } else if (activity instanceof ApprovalUnassigned) {
            serializeApprovalUnassigned((ApprovalUnassigned) activity, gen);
        } else if (activity instanceof ApprovalApproved) {
            serializeApprovalApproved((ApprovalApproved) activity, gen);
        } else if (activity instanceof ApprovalRejected) {
            serializeApprovalRejected((ApprovalRejected) activity, gen);
        } else if (activity instanceof StateDueDate) {
            serializeStateDueDate((StateDueDate) activity, gen);
        } else if (activity instanceof StateTransition) {
            serializeStateTransition((StateTransition) activity, gen);
        }

        gen.writeEndObject();
    }

    private void serializeApprovalAssigned(ApprovalAssigned activity, JsonGenerator gen) throws IOException {
        // Users are written as their account id, not as the full Actor object; assigned and
        // unassigned activities share the same three fields.
        gen.writeStringField("user", activity.getUser().getAccountId());
        gen.writeStringField("assigner", activity.getAssigner().getAccountId());
        gen.writeStringField("approval", activity.getApproval());
    }

    private void serializeApprovalUnassigned(ApprovalUnassigned activity, JsonGenerator gen) throws IOException {
        gen.writeStringField("user", activity.getUser().getAccountId());
        gen.writeStringField("assigner", activity.getAssigner().getAccountId());
        gen.writeStringField("approval", activity.getApproval());
    }

    private void serializeApprovalApproved(ApprovalApproved activity, JsonGenerator gen) throws IOException {
        gen.writeStringField("user", activity.getUser().getAccountId());
        // Approved and rejected activities write an eSignature boolean in place of the assigner.
        gen.writeBooleanField("eSignature", activity.isESignature());
        gen.writeStringField("approval", activity.getApproval());
    }

    private void serializeApprovalRejected(ApprovalRejected activity, JsonGenerator gen) throws IOException {
        gen.writeStringField("user", activity.getUser().getAccountId());
        gen.writeBooleanField("eSignature", activity.isESignature());
        gen.writeStringField("approval", activity.getApproval());
    }

    private void serializeStateDueDate(StateDueDate activity, JsonGenerator gen) throws IOException {
        gen.writeStringField("user", activity.getUser().getAccountId());
        // The due date is written as the string the getter returns, unchanged.
        gen.writeStringField("dueDate", activity.getDueDate());
    }

    private void serializeStateTransition(StateTransition activity, JsonGenerator gen) throws IOException {
        gen.writeStringField("user", activity.getUser().getAccountId());
        // As with comment, a missing colour is omitted, so a transition may carry only the user
        // field beyond the common ones.
        if (activity.getColour() != null) {
            gen.writeStringField("colour", activity.getColour());
        }
    }
}
