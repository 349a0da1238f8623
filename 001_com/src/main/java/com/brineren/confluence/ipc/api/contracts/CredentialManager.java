package com.brineren.confluence.ipc.api.contracts;

import com.brineren.workflow.WorkflowException;

/**
 * Checks the credential a user gives to sign an approval: the user must be the one signing, and
 * the password (or one-time code) must match the e-signature setting.
 */
public interface CredentialManager
{
    boolean checkUserCredential(String user);

    boolean checkPasswordCredential(String password) throws WorkflowException;
}
