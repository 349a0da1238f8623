/*
 * Serves page and blog post approvals requested over XML-RPC and returns each outcome as a
 * Hashtable struct. Both public entry points run inside a TransactionTemplate transaction, look up
 * the content, and hand it to the private approvePage. That method checks the named user, the
 * authenticated caller and edit permission, then records the decision through ApprovalManager. Any
 * WorkflowException is turned into an error-only RemoteApprovalCheck, so callers find failures in
 * errorStatusMessage rather than as a thrown RemoteException. makeAttachmentChecks matches the
 * check's attachment ids against the page's latest attachment versions.
 */
package com.brineren.confluence.workflow.rpc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.rpc.AuthenticationFailedException;
import com.atlassian.confluence.rpc.RemoteException;
import com.atlassian.confluence.rpc.xmlrpc.Translator;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DefaultWorkflowRpcHandler implements WorkflowRpcHandler {

    private static final Logger log = Logger.getLogger(DefaultWorkflowRpcHandler.class);

    private final ApprovalManager approvalManager;

    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;
    private final TransactionTemplate transactionTemplate;

    public DefaultWorkflowRpcHandler(ApprovalManager approvalManager, PageManager pageManager,
                                     PermissionManager permissionManager, UserAccessor userAccessor,
                                     TransactionTemplate transactionTemplate) {
        this.approvalManager = approvalManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public String login(String username, String password) throws AuthenticationFailedException, RemoteException {
        // Always throws, so login through this handler never succeeds.
        throw new RemoteException("this should be overriden by the API");
    }

    @Override
    public boolean logout(String token) throws RemoteException {
        throw new RemoteException("this should be overriden by the API");
    }

    public Hashtable approvePage(final String token, final String remoteUser, final String spaceKey, final String pageName, final String approvalName, final String comment, final boolean approve, final String nextApprovers) throws RemoteException {
        // The cast holds because both return paths of the callback go through makeHashtable.
        // Missing content is reported as an error struct rather than thrown.
        return (Hashtable) transactionTemplate.execute(new TransactionCallback() {
            public Object doInTransaction() {
                Page page = pageManager.getPage(spaceKey, pageName);
                if (page == null) {
                    // For example, space key "DOC" and page "Home" give "DOC:Home not found".
                    return makeHashtable(new RemoteApprovalCheck(spaceKey + ":" + pageName + " not found"));
                }

                return makeHashtable(approvePage(page, approvalName, comment, approve, nextApprovers, remoteUser));
            }
        });
    }

    public Hashtable approveBlogPost(final String token, final String remoteUser, final String spaceKey, final Date postDate, final String postTitle, final String approvalName, final String comment, final boolean approve, final String nextApprovers) throws RemoteException {
        return (Hashtable) transactionTemplate.execute(new TransactionCallback() {
            public Object doInTransaction() {
                // The post is looked up by space key, title and the calendar built from postDate.
                BlogPost post = pageManager.getBlogPost(spaceKey, postTitle, BlogPost.toCalendar(postDate));
                if (post == null) {
                    // The error names the post as space key, then the date path of postDate, then
                    // "/" and the title.
                    return makeHashtable(new RemoteApprovalCheck(spaceKey + BlogPost.toDatePath(postDate) + "/" + postTitle + " not found"));
                }

                return makeHashtable(approvePage(post, approvalName, comment, approve, nextApprovers, remoteUser));
            }
        });
    }

    private Hashtable makeHashtable(RemoteApprovalCheck remoteApprovalCheck) {
        // Translator builds the struct from the bean's readable properties, so every getter on
        // RemoteApprovalCheck becomes a key in the returned Hashtable.
        return Translator.makeStruct(remoteApprovalCheck);
    }

    private RemoteApprovalCheck approvePage(final AbstractPage page, final String approvalName, final String comment, final boolean approve,
                                            final String nextApprovers, final String userName) {
        if (log.isDebugEnabled()) {
            log.debug("will approve " + page + " approvalName:" + approvalName + " comment:" + comment + " approve:" + approve + " nextApprovers:" + nextApprovers + " userName:" + userName);
        }
        try {
            // assert userExists
            ConfluenceUser user = userAccessor.getUserByName(userName);
            // An unknown remoteUser ends in an error result, not an exception.
            if (user == null) {
                throw new WorkflowException("invalid user name" + userName);
            }

            // The caller comes from the thread-local user of the current request. A null caller
            // means no one is authenticated, and the request is rejected.
            ConfluenceUser caller = AuthenticatedUserThreadLocal.get();
            // A Confluence administrator (e.g. an integration account) may approve on behalf of remoteUser.
            if (caller == null || (!caller.getName().equals(user.getName()) && !permissionManager.isConfluenceAdministrator(caller))) {
                throw new WorkflowException("authenticated user does not match " + userName);
            }

            // Edit permission is checked for remoteUser, not for the caller. An administrator
            // acting on someone's behalf still needs that user to have edit rights.
            if(!permissionManager.hasPermission(user, Permission.EDIT, page)){
                throw new WorkflowException(user.getName() + " has not editing permission on " + page);
            }

            ApprovalCheck check =
                approvalManager.approvePage(page, approvalName, approve, comment, user, false, false, false, false);
            // A null nextApprovers becomes "", which splits to an empty array. Adjacent commas
            // yield no empty entries, so "a,,b" gives ["a","b"]. This must run before the
            // RemoteApprovalCheck constructor reads the next approvers.
            check.setNextApprovers(StringUtils.split(StringUtils.defaultString(nextApprovers), ","));

            // The attachment list holds only the checked ids that still match a latest attachment
            // version.
            return new RemoteApprovalCheck(page, check, makeAttachmentChecks(page, check));

        } catch (WorkflowException e) {
            // Only WorkflowException is converted here. Other runtime exceptions leave the
            // transaction callback uncaught.
            log.error("", e);
            return new RemoteApprovalCheck(e.getMessage());
        }
    }

    /**
     * Returns the Attachment objects, not ids, for every checked id found among the page's latest
     * attachment versions. A null attachment array in the check yields an empty Vector.
     */
    public Vector makeAttachmentChecks(final AbstractPage page, ApprovalCheck approvalCheck) {

        Vector checks = new Vector();

        // assert attachmentschecked
        if (approvalCheck.getAttachments() == null) {
            return checks;
        }

        // This list is sorted in place by the next call.
        final List attachments = page.getLatestVersionsOfAttachments();

        // sorted by id because binarySearch needs it
        Collections.sort(attachments, new Comparator() {

            public int compare(Object o, Object o1) {
                Attachment a = ((Attachment) o);
                Attachment a1 = ((Attachment) o1);

                if (a.getId() < a1.getId())
                    return -1;
                else if (a.getId() > a1.getId())
                    return 1;
                else
                    return 0;
            }
        });

        // Example: latest ids [30,10,20] sort to [10,20,30]. Checked ids {20,40} give 20 at index
        // 1, which is added, while 40 gets a negative index and is skipped.
        for (int i = 0; i < approvalCheck.getAttachments().length; i++) {
            ApprovalCheck.CheckedAttachment checkedAttachment = approvalCheck.getAttachments()[i];

            // The comparator mixes types because binarySearch passes the list element first and
            // the Long key second. Both comparators must order by id the same way, or the search
            // misses matches.
            int ix = Collections.binarySearch(attachments, new Long(checkedAttachment.getId()), new Comparator() {
                public int compare(Object o, Object o1) {
                    Attachment a = ((Attachment) o);
                    long l = ((Long) o1).longValue();

                    if (a.getId() < l)
                        return -1;
                    else if (a.getId() > l)
                        return 1;
                    else
                        return 0;
                }
            }
            );

            // A negative index means the id is not among the latest versions, and that id is
            // silently dropped.
            if (ix >= 0) {
                checks.add(attachments.get(ix));
            }
        }
        return checks;
    }
}
