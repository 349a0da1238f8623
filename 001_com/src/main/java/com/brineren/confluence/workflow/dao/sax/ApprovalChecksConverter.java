/*
 * Reads approval checks from XML through SAX callbacks and writes them back to XML as text. While
 * parsing, characters gathers element text into a buffer that each start tag clears. endElement
 * then uses that text to set a field on the current check, or to fill scratch fields such as user,
 * date and comment. Those scratch fields are combined into an Approver or an assignee history
 * entry when that element closes. Finished checks collect in a list returned by getApprovalChecks,
 * and user names or keys are resolved through UserAccessor with a per-handler cache. The static
 * convertToXml methods emit each field as a child element, in the order the reader relies on.
 */
package com.brineren.confluence.workflow.dao.sax;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.XMLUtils;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.dao.DaoHelper;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials.Credentials;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalCheck.AssigneeHistory;
import com.brineren.confluence.workflow.model.ApprovalCheck.AssigneeHistoryType;
import com.brineren.confluence.workflow.model.ApprovalCheck.CheckedAttachment;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads approval checks from XML, plus static helpers that write them back to XML.
 */
@SuppressWarnings("unused")
public class ApprovalChecksConverter extends DefaultHandler {
    // legacy element names
    private static final String APPROVAL_CHECK_1_4_QNAME = "com.brineren.confluence.workflow.model.ApprovalCheck";
    /**
     * Fully qualified element names are accepted next to the short ones, and the writer still
     * emits the attachment one.
     */
    private static final String CHECKED_ATTACHMENT_1_4_QNAME = "com.brineren.confluence.workflow.model.ApprovalCheck-CheckedAttachment";

    // element names
    private static final String APPROVAL_CHECKS_QNAME = "ApprovalChecks";
    private static final String APPROVAL_CHECK_QNAME = "ApprovalCheck";
    private static final String CHECKED_ATTACHMENT_QNAME = "CheckedAttachment";
    private static final String APPROVER_QNAME = "Approver";
    private static final String NAME_QNAME = "name";
    private static final String APPROVED_QNAME = "approved";
    private static final String VERSION_QNAME = "version";
    private static final String USER_QNAME = "user";
    private static final String ROLE_QNAME = "rolename";
    private static final String DATE_QNAME = "date";
    private static final String COMMENT_QNAME = "comment";
    private static final String WEIGHT_QNAME = "weight";
    private static final String ID_QNAME = "id";
    private static final String STATEID_QNAME = "stateId";
    /**
     * The writer never emits next approvers, so this name and NEXTAPPROVERS_QNAME only matter when
     * reading.
     */
    private static final String NEXTAPPROVALUSERS_1_4_QNAME = "nextApprovalUsers";

    private static final String ATTACHMENTS_QNAME = "attachments";
    private static final String APPROVERS_QNAME = "approvers";
    private static final String REQUIRED_APPROVERS_QNAME = "requiredApprovers";
    private static final String NEXTAPPROVERS_QNAME = "nextApprovers";
    private static final String CAPTION_QNAME = "caption";
    private static final String STRING_QNAME = "string";
    private static final String ASSIGNEE_HISTORIES_QNAME = "assigneeHistories";
    /**
     * Reader and writer share this constant, so the element name matches in both directions as
     * spelled.
     */
    private static final String ASSIGNEE_HISTORY_QNAME = "asssigneeHistory";
    private static final String AH_DATE_QNAME = "assignedDate";
    private static final String AH_ASSIGNER_QNAME = "assignerUserName";
    private static final String AH_TYPE_QNAME = "assigneeHistoryType";

    private static final String MINIMUM_APPROVERS_QNAME = "minimumApprovers";

    private static final String SIGNATURE_TYPE_QNAME = "signature";
    private static final String ESIGNATURE_TYPE_QNAME = "esignature";

    /**
     * Cleared on every start tag, so text read at endElement is only meaningful for leaf elements;
     * a parent's own text is lost once a child starts.
     */
    private StringBuffer value;
    private ApprovalCheck approvalCheck;
    private List approvalsChecks;
    private List checkAttachments;
    /**
     * Holds values from user and string elements. It is replaced at the start of a check, a
     * required or next approvers list, and an assignee history entry, so only the values read
     * since the latest of these are kept.
     */
    private List users;

    private long attachmentId;
    private int attachmentversion;
    /**
     * Routes id and version elements to the attachment scratch fields instead of the check while
     * inside a checked attachment.
     */
    private boolean inCheckedAttachment;

    /**
     * Scratch values for the Approver being read; they are not reset between approvers, so a
     * missing element keeps the previous value.
     */
    private boolean approved;
    private String user;
    private String rolename;
    private Date date;
    private String comment;
    /**
     * Incremented per Approver element and reset at each new check.
     */
    private int nApprovers;

    private List<AssigneeHistory> assigneeHistories;
    private DueDateRecord dueDateRecord;
    private AssigneeHistory assigneeHistory;
    private String assigner;
    private AssigneeHistoryType ahType;

    /**
     * Both signature fields are cleared after each Approver, so one approver's signature does not
     * carry into the next.
     */
    private SignatureType signatureType;
    private Credentials eSignature;

    protected final UserAccessor userAccessor;

    /**
     * Maps each raw name or key read to its resolved user name, including inputs that resolve to
     * no user, so each distinct value is looked up at most once per handler.
     */
    protected Map<String,String> userCache;

    public ApprovalChecksConverter(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
            userCache = new HashMap<String, String>();
    }

    /**
     * Reusing the handler for another parse starts a new check list but keeps userCache.
     */
    public void startDocument() {
        value = new StringBuffer();
        approvalsChecks = new ArrayList();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        value = new StringBuffer();
        // Per-check state is reset here. The approver fields (user, rolename, date, comment,
        // approved) are not, so an Approver element lacking one of them keeps the value
        // read last.
        if (APPROVAL_CHECK_1_4_QNAME.equals(qName) || APPROVAL_CHECK_QNAME.equals(qName)) {
            approvalCheck = new ApprovalCheck();
            checkAttachments = new ArrayList();
            users = new ArrayList();
            inCheckedAttachment = false;
            nApprovers = 0;
        } else if (CHECKED_ATTACHMENT_1_4_QNAME.equals(qName) || CHECKED_ATTACHMENT_QNAME.equals(qName)) {
            inCheckedAttachment = true;
        } else if (REQUIRED_APPROVERS_QNAME.equals(qName) || NEXTAPPROVALUSERS_1_4_QNAME.equals(qName) || NEXTAPPROVERS_QNAME.equals(qName)) {
            // nextApprovalUsers is the legacy name of nextApprovers
            users = new ArrayList();
        } else if (ASSIGNEE_HISTORIES_QNAME.equals(qName)) {
            assigneeHistories = new ArrayList<AssigneeHistory>();
        } else if (ASSIGNEE_HISTORY_QNAME.equals(qName)) {
            users = new ArrayList();
            // All six fields start null and are filled only when the asssigneeHistory element
            // ends.
            assigneeHistory = new AssigneeHistory(null,null,null,null,null,null);
            // Clearing the type here keeps an entry without an assigneeHistoryType element from
            // reusing the previous entry's type.
            ahType = null;
        } else if (AH_TYPE_QNAME.equals(qName)) {
            ahType = null;
        } else if ("currentDueDateRecord".equals(qName) || "dueDateRecord".equals(qName)) {
            try {
                // Reads user and date from attributes rather than child elements; a blank date
                // gives a null due date via getDate.
                dueDateRecord = new DueDateRecord(getUserName(attributes.getValue(USER_QNAME)), getDate(attributes.getValue(DATE_QNAME)));
            } catch (ParseException e) {
                throw new SAXException("error parsing date", e);
            }
        }

    }


    /**
     * Tries the value as a user name first, then as a user key, and falls back to the value
     * itself. For example, a key that matches a user becomes that user's name, and an unknown
     * value "xyz" comes back as "xyz" and is cached as such.
     */
    private String getUserName(String userNameOrKey) {
        String returnUser = userCache.get(userNameOrKey);

        if (returnUser == null) {
            ConfluenceUser user = userAccessor.getUserByName(userNameOrKey);
            if (user == null) {
                // try by key
                UserKey key = new UserKey(userNameOrKey);
                user = userAccessor.getUserByKey(key);
            }
            returnUser = (user == null) ? userNameOrKey : user.getName();
            userCache.put(userNameOrKey, returnUser);
        }
        return returnUser;
    }

    /**
     * Leaf values either go straight onto approvalCheck or wait in scratch fields until a closing
     * Approver, CheckedAttachment or asssigneeHistory tag combines them.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (APPROVAL_CHECK_1_4_QNAME.equals(qName) || APPROVAL_CHECK_QNAME.equals(qName)) {
            approvalsChecks.add(approvalCheck);
        } else if (APPROVER_QNAME.equals(qName)) {
            // Uses the check's name as known at this point; the writer emits name before approvers
            // so each approver gets it.
            approvalCheck.addApprover(new Approver(approvalCheck.getName(), user, rolename, date, comment, approved, signatureType, eSignature));
            signatureType = null;
            eSignature = null;
            ++nApprovers;
        } else if (CHECKED_ATTACHMENT_1_4_QNAME.equals(qName) || CHECKED_ATTACHMENT_QNAME.equals(qName)) {
            // Uses whatever id and version were read last; an attachment without them repeats the
            // previous attachment's values.
            checkAttachments.add(approvalCheck.createCheckedAttachment(attachmentId, attachmentversion));
            inCheckedAttachment = false;
        } else if (ATTACHMENTS_QNAME.equals(qName)) {
            // The attachment list is attached only when attachments closes; an empty attachments
            // element sets an empty list.
            approvalCheck.setCheckedAttachments(checkAttachments);
         } else if (REQUIRED_APPROVERS_QNAME.equals(qName)) {
             // Contains only the user and string values read since requiredApprovers opened,
             // because the list was replaced at its start tag.
             approvalCheck.setRequiredApprovers((String[]) users.toArray(new String[users.size()]));
         } else if (NEXTAPPROVALUSERS_1_4_QNAME.equals(qName) || NEXTAPPROVERS_QNAME.equals(qName)) {
             // nextApprovalUsers is the legacy name of nextApprovers
             approvalCheck.setNextApprovers((String[]) users.toArray(new String[users.size()]));
        } else if (NAME_QNAME.equals(qName)) {
            approvalCheck.setName(getValue());
        } else if (VERSION_QNAME.equals(qName)) {
            // A non-numeric version throws NumberFormatException straight out of the handler, not
            // a SAXException.
            int ver = Integer.parseInt(getValue());
            if (inCheckedAttachment) {
                attachmentversion = ver;
            } else {
                approvalCheck.setVersion(ver);
            }
        } else if (APPROVED_QNAME.equals(qName)) {
            // Exact, case-sensitive match: "true" gives true, while "TRUE" or an empty value gives
            // false.
            approved = getValue().equals(Boolean.TRUE.toString());
        } else if (USER_QNAME.equals(qName)) {
            // Resolved through the cache, and also added to users so user entries inside approver
            // lists are captured. Entries added inside an Approver are dropped when the next list
            // or history entry replaces users.
            user = getUserName(getValue());
            users.add(user);
        } else if (ROLE_QNAME.equals(qName)) {
            rolename = getValue();
        } else if (DATE_QNAME.equals(qName) || AH_DATE_QNAME.equals(qName)) {
            try {
                date = TimerUtils.parseDate(getValue());
            } catch (ParseException e) {
                // Only the parse message is kept; the original exception is not attached as the
                // cause.
                throw new SAXException(e.getMessage());
            }
        } else if (COMMENT_QNAME.equals(qName)) {
            comment = getValue();
        } else if (WEIGHT_QNAME.equals(qName)) {
            approvalCheck.setWeight(Integer.parseInt(getValue()));
        } else if (CAPTION_QNAME.equals(qName)) {
            approvalCheck.setCaption(getValue());
        } else if (ID_QNAME.equals(qName)) {
            long id = Long.parseLong(getValue());
            if (inCheckedAttachment) {
                attachmentId = id;
            } else {
                // Check ids are narrowed to int, while attachment ids stay long; a check id beyond
                // the int range wraps.
                approvalCheck.setId((int) id);
            }
        } else if (STATEID_QNAME.equals(qName)) {
            approvalCheck.setStateId(Integer.parseInt(getValue()));
        } else if (STRING_QNAME.equals(qName)) {
            // Unlike user elements, string values are stored as read without resolving names or
            // keys.
            users.add(getValue());

        } else if (ASSIGNEE_HISTORIES_QNAME.equals(qName)) {
            approvalCheck.setAssigneeHistory(assigneeHistories);
        } else if (ASSIGNEE_HISTORY_QNAME.equals(qName)) {
            // Fields missing from this entry fall back to scratch values left by earlier elements,
            // such as the comment or role of a preceding approver.
            assigneeHistory.setAssignee(user);
            assigneeHistory.setRolename(rolename);
            assigneeHistory.setDate(date);
            assigneeHistory.setUserName(assigner);
            assigneeHistory.setComment(comment);
            assigneeHistory.setType(ahType);
            assigneeHistories.add(assigneeHistory);

        } else if (AH_ASSIGNER_QNAME.equals(qName)) {
            assigner = getUserName(getValue());
        } else if (AH_TYPE_QNAME.equals(qName)) {
            // AssigneeHistoryType.valueOf throws IllegalArgumentException for a name that is not a
            // constant.
            ahType = AssigneeHistoryType.valueOf(getValue());
        } else if (MINIMUM_APPROVERS_QNAME.equals(qName)) {
            approvalCheck.setMinimumApproversRequired(Integer.parseInt(getValue()));
        } else if ("expiryTriggered".equals(qName)) {
            // Relies on a currentDueDateRecord or dueDateRecord start tag having created
            // dueDateRecord. Boolean.valueOf gives true only for "true", ignoring case.
            dueDateRecord.setExpiryTriggered(Boolean.valueOf(getValue()));
        } else if ("duedate".equals(qName)) {
            try {
                dueDateRecord.setDueDate(getDate(getValue()));
            } catch (ParseException e) {
                throw new SAXException("error parsing date", e);
            }
        } else if (SIGNATURE_TYPE_QNAME.equals(qName)) {
            // A signature value that is not a number falls back to the NONE id. For example, "abc"
            // looks up NONE's id, while "2" looks up id 2.
            int signatureTypeId = SignatureType.NONE.getId();
            try {
                signatureTypeId = Integer.parseInt(getValue());
            } catch (NumberFormatException e) {
                // not a number: keep NONE
            }

            signatureType = SignatureType.lookupById(signatureTypeId);
        } else if (ESIGNATURE_TYPE_QNAME.equals(qName)) {
            eSignature = Credentials.fromString(getValue());
        }

    }

    /**
     * Returns the check most recently started, which is handy when the input holds a single check.
     */
    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    /**
     * Checks come back in document order, one per closing ApprovalCheck tag.
     */
    public ApprovalCheck[] getApprovalChecks() {
        return (ApprovalCheck[]) approvalsChecks.toArray(new ApprovalCheck[approvalsChecks.size()]);
    }

    public String getValue() {
        return value.toString();
    }

    /**
     * A parser may deliver one text node in several calls, so the chunks are appended rather than
     * replacing the buffer.
     */
    public void characters(char[] ch, int start, int length) {
        value.append(ch, start, length);
    }

    public static String convertToXml(ApprovalCheck approvalChecks[]) {
        // Null or empty input gives null rather than an empty ApprovalChecks element.
        if (approvalChecks == null || approvalChecks.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        // user names resolved once and shared by all checks
        Map<String,String> userNamesCache = new HashMap<String,String>();
        
        sb.append("<").append(APPROVAL_CHECKS_QNAME).append(">\n");
        for (ApprovalCheck approvalCheck : approvalChecks) {
            sb.append(convertToXml(approvalCheck, userNamesCache));
        }
        sb.append("</").append(APPROVAL_CHECKS_QNAME).append(">\n");
        return sb.toString();
    }

    /**
     * Writes a single check with no ApprovalChecks root and its own name cache.
     */
    public static String convertToXml(ApprovalCheck approvalCheck) {
        return convertToXml(approvalCheck, new HashMap<String,String>());
    }

    /**
     * Element order matters to the reader. name comes before approvers so approvers get the
     * check's name, and requiredApprovers comes after approvers so the users list it collects
     * starts fresh.
     */
    private static String convertToXml(ApprovalCheck approvalCheck, Map<String,String> userNamesCache ) {
        if (approvalCheck == null)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append("  <").append(APPROVAL_CHECK_QNAME).append(">\n");
        appendAttribute(sb, NAME_QNAME, approvalCheck.getName());
        appendAttribute(sb, VERSION_QNAME, Integer.toString(approvalCheck.getVersion()));

        Approver approvers[] = approvalCheck.getApprovers();

        sb.append("    <").append(APPROVERS_QNAME).append(">\n");
        for (int j = 0; j < approvers.length; j++) {
            Approver approver = approvers[j];
            sb.append("      <").append(APPROVER_QNAME).append(">\n");
            // Adds to the four spaces appendAttribute already writes, indenting fields under
            // Approver.
            sb.append("    ");
            appendAttribute(sb, APPROVED_QNAME, Boolean.toString(approver.isApproved()));
            sb.append("    ");
            // Approver users are written through DaoHelper.getUserNameOrKey, sharing
            // userNamesCache across the whole call.
            appendAttribute(sb, USER_QNAME, DaoHelper.getUserNameOrKey(approver.getUser(), userNamesCache));
            sb.append("    ");
            appendAttribute(sb, ROLE_QNAME, approver.getRole());
            sb.append("    ");
            appendAttribute(sb, DATE_QNAME, TimerUtils.getFormatter().format(approver.getDate()));
            sb.append("    ");
            appendAttribute(sb, COMMENT_QNAME, approver.getComment()).append("\n");
            // Signature elements are written only when present, matching the reader, which leaves
            // them null when absent.
            if (approver.getSignatureType() != null) {
                sb.append("    ");
                appendAttribute(sb, SIGNATURE_TYPE_QNAME, "" + approver.getSignatureType().getId());
            }
            if (approver.getESignature() != null) {
                sb.append("    ");
                appendAttribute(sb, ESIGNATURE_TYPE_QNAME, "" + approver.getESignature().getValue());
            }

            sb.append("      </").append(APPROVER_QNAME).append(">\n");
        }
        sb.append("    </").append(APPROVERS_QNAME).append(">\n");

        appendAttribute(sb, WEIGHT_QNAME, Integer.toString(approvalCheck.getWeight()));
        appendAttribute(sb, ID_QNAME, Integer.toString(approvalCheck.getId()));
        appendAttribute(sb, STATEID_QNAME, Integer.toString(approvalCheck.getStateId()));

        CheckedAttachment checkedattachments[] = approvalCheck.getAttachments();
        if (checkedattachments != null && checkedattachments.length != 0) {
            sb.append("    <").append(ATTACHMENTS_QNAME).append(">\n");
            for (int j = 0; j < checkedattachments.length; j++) {
                // Attachments are written under the fully qualified element name, which the reader
                // accepts as a CheckedAttachment.
                sb.append("      <").append(CHECKED_ATTACHMENT_1_4_QNAME).append(">\n");
                CheckedAttachment checkedattachment = checkedattachments[j];
                sb.append("    ");
                appendAttribute(sb, ID_QNAME, Long.toString(checkedattachment.getId()));
                sb.append("    ");
                appendAttribute(sb, VERSION_QNAME, Integer.toString(checkedattachment.getVersion()));
                // The reader has no branch for outer-class, so this element is skipped on input.
                sb.append("        <outer-class refercence=\"../../..\"/>\n");
                sb.append("      </").append(CHECKED_ATTACHMENT_1_4_QNAME).append(">\n");
            }
            sb.append("    </").append(ATTACHMENTS_QNAME).append(">\n");
        } else {
            // An empty attachments element is still written, so reading it back sets an empty
            // attachment list.
            sb.append("    <").append(ATTACHMENTS_QNAME).append("/>\n");
        }

        // A blank caption is left out entirely rather than written as an empty element.
        if (StringUtils.isNotBlank(approvalCheck.getCaption())) {
            appendAttribute(sb, CAPTION_QNAME, approvalCheck.getCaption());
        }

        addUsersList(sb, approvalCheck.getRequiredApprovers(), REQUIRED_APPROVERS_QNAME, userNamesCache);

        appendAttribute(sb, MINIMUM_APPROVERS_QNAME, Integer.toString(approvalCheck.getMinimumApproversRequired()));

        addAssigneeHistories(sb, approvalCheck.getAssigneeHistory(), userNamesCache);

        sb.append("  </").append(APPROVAL_CHECK_QNAME).append(">\n");
        return sb.toString();
    }

    /**
     * Writes nothing when the array is null or empty, so the element is absent and the reader sets
     * no required approvers.
     */
    private static void addUsersList(StringBuilder sb, String approverNames[], String qname, Map<String,String> userNamesCache) {
        if (approverNames != null && approverNames.length > 0) {
            sb.append("    <").append(qname).append(">\n");
            for (int k = 0; k < approverNames.length; k++) {
                String user = approverNames[k];
                sb.append("  ");
                appendAttribute(sb, USER_QNAME, DaoHelper.getUserNameOrKey(user, userNamesCache));
            }
            sb.append("    </").append(qname).append(">\n");
        }
    }

    /**
     * A non-null but empty history still produces an empty assigneeHistories element.
     */
    private static void addAssigneeHistories(StringBuilder sb, List<AssigneeHistory> history, Map<String,String> userNamesCache) {
        if (history != null) {
            sb.append("    <").append(ASSIGNEE_HISTORIES_QNAME).append(">\n");
            for (AssigneeHistory historyElement : history) {
                addAssigneeHistory(sb, historyElement, userNamesCache);
            }
            sb.append("    </").append(ASSIGNEE_HISTORIES_QNAME).append(">\n");
        }
    }

    private static void addAssigneeHistory(StringBuilder sb, AssigneeHistory history, Map<String,String> userNamesCache) {
        if (history != null) {
            sb.append("      <").append(ASSIGNEE_HISTORY_QNAME).append(">\n");
            sb.append("    ");
            appendAttribute(sb, AH_DATE_QNAME, TimerUtils.getFormatter().format(history.getDate()));
            sb.append("    ");
            appendAttribute(sb, USER_QNAME, DaoHelper.getUserNameOrKey(history.getAssignee(), userNamesCache));
            sb.append("    ");
            appendAttribute(sb, ROLE_QNAME, history.getRolename());
            sb.append("    ");
            // The performer is written as assignerUserName, which the reader resolves back into
            // the entry's user name.
            appendAttribute(sb, AH_ASSIGNER_QNAME, DaoHelper.getUserNameOrKey(history.getPerformer(), userNamesCache));
            sb.append("    ");
            appendAttribute(sb, COMMENT_QNAME, history.getComment());
            if (history.getType() != null) {
                sb.append("    ");
                appendAttribute(sb, AH_TYPE_QNAME, history.getType().name());
            }
            sb.append("      </").append(ASSIGNEE_HISTORY_QNAME).append(">\n");
        }
    }

    /**
     * Despite its name, this writes a child element with the value escaped by XMLUtils, and
     * returns sb so calls can chain.
     */
    private static StringBuilder appendAttribute(StringBuilder sb, String qName, String value) {
        sb.append("    <").append(qName).append('>').append(XMLUtils.escape(value)).append("</").append(qName).append(">\n");
        return sb;
    }

    /**
     * Null or blank text gives a null date; other text is parsed by TimerUtils, which may throw
     * ParseException.
     */
    private Date getDate(String value) throws ParseException {
        if (!StringUtils.isNotBlank(value)) {
            return null;
        } else {
            return TimerUtils.parseDate(value);
        }
    }
}
