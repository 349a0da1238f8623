/*
 * Keeps a per-space list of approval role names as a JSON string array in Bandana, under one fixed
 * key in the space's context. Reads go through retrieveApprovalRoles, which turns a missing or
 * blank value into an empty array, and getApprovalRoles parses the result into a list.
 * updateApprovalRoles reads the stored list, moves the given roles to the front, trims it to
 * MAX_SPACE_APPROVAL_ROLES, writes it back and then publishes an ApprovalRoleAssignmentEvent.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.events.ApprovalRoleAssignmentEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultApprovalRolesManager implements ApprovalRolesManager {

    private final BandanaManager bandanaManager;
    private final EventPublisher eventPublisher;
    /**
     * Every read, replace and remove in this class uses this key inside a ConfluenceBandanaContext
     * for the given space, so each space has its own independent list.
     */
    private final String SPACE_APPROVAL_ROLES_BANDANA_KEY = "com.brineren.workflows.approval.roles";

    public DefaultApprovalRolesManager(@ComponentImport BandanaManager bandanaManager, @ComponentImport EventPublisher eventPublisher) {
        this.bandanaManager = bandanaManager;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public List<String> getApprovalRoles(String spaceKey){

        try {
            // A stored value that is not a JSON string array makes parsing fail, and callers then
            // get an empty list instead of an exception.
            return parseJsonApprovalRoles(retrieveApprovalRoles(spaceKey));
        }catch (WorkflowException e){
            return new ArrayList<>();
        }
    }

    @Override
    public String retrieveApprovalRoles(String spaceKey){
        // The false argument keeps the lookup to this space's own context, with no fallback to
        // parent contexts.
        String approvalRoles = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), SPACE_APPROVAL_ROLES_BANDANA_KEY, false);

        if (StringUtils.isBlank(approvalRoles)) {
            // Treating missing or blank text as "[]" lets the parse step return an empty list for
            // a space with no roles stored yet.
            approvalRoles = "[]";
        }
        return approvalRoles;
    }

    @Override
    public void replaceApprovalRoles(String spaceKey, String jsonApprovalRoles){
        // The text is stored exactly as given, with no check. Text that is not a JSON string array
        // later reads back as an empty list through getApprovalRoles.
        bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), SPACE_APPROVAL_ROLES_BANDANA_KEY, jsonApprovalRoles);
    }

    @Override
    public void updateApprovalRoles(String spaceKey, List<String> approvalRoles) throws WorkflowException {

        // An empty input list skips the read, the write and the event.
        if(approvalRoles.size() > 0) {

            String jsonApprovalRoles = retrieveApprovalRoles(spaceKey);

            List<String> spaceApprovalRoles = parseJsonApprovalRoles(jsonApprovalRoles);

            spaceApprovalRoles = mergeApprovalRolesSets(spaceApprovalRoles, approvalRoles);

            replaceApprovalRoles(spaceKey, approvalRolesAsJson(spaceApprovalRoles));

            // The event goes out only after the merged list has been written.
            eventPublisher.publish(new ApprovalRoleAssignmentEvent());
        }
    }

    @Override
    public void removeApprovalRoles(String spaceKey){
        // Once the value is removed, retrieveApprovalRoles returns "[]" for this space.
        bandanaManager.removeValue(new ConfluenceBandanaContext(spaceKey), SPACE_APPROVAL_ROLES_BANDANA_KEY);
    }

    protected List<String> parseJsonApprovalRoles(String jsonApprovalRoles) throws WorkflowException {
        try {
            String[] spaceRoles = new ObjectMapper().readValue(jsonApprovalRoles, String[].class);
            // The parsed array is copied into an ArrayList because mergeApprovalRolesSets calls
            // remove and add on it, and a list from Arrays.asList alone is fixed-size.
            return new ArrayList<>(Arrays.asList(spaceRoles));

        }catch (Exception e){
            // Any failure, including malformed JSON, is wrapped together with the offending text.
            throw new WorkflowException("There was an error while parsing approval roles JSON: " + jsonApprovalRoles, e);
        }
    }

    protected List<String> mergeApprovalRolesSets(List<String> spaceApprovalRoles, List<String> approvalRoles) {

        // place approval roles to the left of the array so that the most recently
        // used roles would be on the top of the list.
        for(String approvalRole : approvalRoles){
            // Removing the role first keeps it from being listed twice. Example: stored [a,b,c]
            // with input [b,d] gives [b,a,c] and then [d,b,a,c], so the last input role ends up
            // first.
            spaceApprovalRoles.remove(approvalRole);
            spaceApprovalRoles.add(0, approvalRole);
        }

        // Trimming keeps the front of the list, so the roles used least recently drop off the end
        // once the limit is passed.
        return spaceApprovalRoles.size() > MAX_SPACE_APPROVAL_ROLES ? spaceApprovalRoles.subList(0, MAX_SPACE_APPROVAL_ROLES) : spaceApprovalRoles;
    }

    protected String approvalRolesAsJson(List<String> spaceApprovalRoles) throws WorkflowException {
        try {
            // A new ObjectMapper is created for each call, matching parseJsonApprovalRoles.
            return new ObjectMapper().writeValueAsString(spaceApprovalRoles);
        } catch (Exception e){
            throw new WorkflowException("There was an error while serializing approval roles to JSON", e);
        }
    }
}
