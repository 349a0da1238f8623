/*
 * Sends an approval of the held page or blog post to a remote Confluence through XML-RPC under the
 * given credentials. approve logs in, runs one remote call through doRemotely, and always logs out
 * and clears debug info afterwards, whether it succeeded or not. Remote and other failures are
 * both rethrown as WorkflowException carrying only the original message.
 */
package com.brineren.confluence.workflow.rpc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.rpc.Credentials;
import com.brineren.confluence.rpc.XmlRpcCommandManager;
import com.brineren.confluence.rpc.XmlRpcException;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteApprover extends XmlRpcCommandManager {

    private static final Logger log = Logger.getLogger(RemoteApprover.class);

    private AbstractPage page;

    public RemoteApprover(Credentials credentials, AbstractPage page) {
        super(credentials);
        this.page = page;
    }

    public Map approve(final String approvalName, final String comment, final String nextApprovers, final boolean approve) throws WorkflowException {
        try {
            loginAndCheckCredentials(false);
            return (Map) doRemotely(new Action() {
                public Object doInAction() throws Exception {
                    // Anything that is not a Page is sent as a blog post. The argument order
                    // mirrors the handler parameters that follow its token.
                    if (page instanceof Page) {
                        // noNull sends empty strings instead of nulls, and the handler turns an
                        // empty nextApprovers into no next approvers.
                        return call("awp.approvePage", new Object[]{credentials.getRemoteUserName(), credentials.getRemoteSpaceKey(), page.getTitle(), approvalName, TextUtils.noNull(comment), new Boolean(approve), TextUtils.noNull(nextApprovers)});
                    }                    else {
                        // The creation date is sent as the post date, matching how the receiving
                        // side looks up the post by date and title.
                        return call("awp.approveBlogPost", new Object[]{credentials.getRemoteUserName(), credentials.getRemoteSpaceKey(), page.getCreationDate(), page.getTitle(), approvalName, TextUtils.noNull(comment), new Boolean(approve), TextUtils.noNull(nextApprovers)});
                    }
                }
            });
        }
        catch (XmlRpcException e) {            
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
            // The cause is not chained, so only the message reaches the caller. The stack is
            // logged only when debug is enabled.
            throw new WorkflowException(e.getMessage());
        }
        catch (Exception e) {
            log.error("", e);
            throw new WorkflowException(e.getMessage());
        }
        finally {
            // Logout failures are swallowed so that they cannot replace the returned map or the
            // WorkflowException already in flight.
            try {
                logout();
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.error("error loging out", e);
                }
            }
            cleanDebugInfo();
        }
    }
}
