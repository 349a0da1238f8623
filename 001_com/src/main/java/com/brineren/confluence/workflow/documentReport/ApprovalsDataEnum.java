/*
 * Names three approval content-property keys and reads the list of approval names from such a
 * property's JSON; fromString maps a key back to its constant.
 */
package com.brineren.confluence.workflow.documentReport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ApprovalsDataEnum
{
    COMALA_WORKFLOWS_PENDING_APPROVALS("comalaworkflowspendingapprovals"),
    COMALA_WORKFLOWS_APPROVED_APPROVALS("comalaworkflowsapprovedapprovals"),
    COMALA_WORKFLOWS_REJECTED_APPROVALS("comalaworkflowsrejectedapprovals");

    private static final Logger log = LoggerFactory.getLogger(ApprovalsDataEnum.class);

    private final String value;
    ApprovalsDataEnum(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so the key in any casing finds its constant; unknown or null text
     * gives an empty Optional.
     */
    public static Optional<ApprovalsDataEnum> fromString(String text) {
        return Arrays.stream(ApprovalsDataEnum.values())
                .filter(userData -> userData.value.equalsIgnoreCase(text))
                .findFirst();
    }

    /**
     * The result does not depend on which constant this is called on; the constant only appears in
     * the warning. Invalid JSON or an empty object gives an empty list. Otherwise the value under
     * approvalNameList is returned by an unchecked cast, and it is null when that key is absent.
     */
    @SuppressWarnings("unchecked")
    public List<String> getApprovalsData(String approvalsContent)
    {
        LinkedHashMap<Object,Object> approvals = null;
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            approvals = mapper.readValue(approvalsContent, LinkedHashMap.class);
        } catch (Exception ex) {
            log.warn("Cannot extract approvals name list {} : {}", approvalsContent, this, ex);
        }

        if (approvals != null && approvals.size() > 0) {
            return (List<String>)approvals.get("approvalNameList");
        } else {
            return new ArrayList<>();
        }
    }
}
