package com.brineren.confluence.workflow.rpc;

import com.atlassian.confluence.rpc.RemoteException;
import com.atlassian.confluence.rpc.SecureRpc;

import java.util.Date;
import java.util.Hashtable;

public interface WorkflowRpcHandler extends SecureRpc {


    /**
     * Approve a page by a certain user.
     *
     * @param token         => to be used in logout for instance.
     * @param remoteUser    => the user doing the tasks.
     * @param spaceKey      => the key of the space to approve the page.
     * @param pageName      => the page name.
     * @param approvalName  => the approval name.
     * @param comment       => the comment for approving the page.
     * @param approve       => whether the page was approved or rejected.
     * @param nextApprovers => the next approves if the approval name is specified to have more than one approver.
     * @return a hashtable with the result of the approival.
     * @throws RemoteException
     */
    public Hashtable approvePage(String token, String remoteUser, String spaceKey, String pageName, String approvalName, String comment, boolean approve, String nextApprovers)
                    throws RemoteException;


    /**
     * Approve a blog post by a certain user.
     *
     * @param token         => to be used in logout for instance.
     * @param remoteUser    => the user doing the tasks.
     * @param spaceKey      => the key of the space to approve the post
     * @param postDate      => the post date.
     * @param postTitle     => the post title.
     * @param approvalName  => the approval name.
     * @param comment       => the comment for approving the post.
     * @param approve       => whether the post was approved or rejected.
     * @param nextApprovers => the next approves if the approval name is specified to have more than one approver.
     * @return a hashtable with the result of the approival.
     * @throws RemoteException
     */
    public Hashtable approveBlogPost(String token, String remoteUser, String spaceKey, Date postDate, String postTitle, String approvalName,
                                     String comment, boolean approve, String nextApprovers) throws RemoteException;


}
