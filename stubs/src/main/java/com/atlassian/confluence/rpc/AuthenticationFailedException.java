// Stand-in for the host type com.atlassian.confluence.rpc.AuthenticationFailedException: an RPC login failed.
package com.atlassian.confluence.rpc;

public class AuthenticationFailedException extends RemoteException {
    public AuthenticationFailedException(String message) {
        super(message);
    }
}
