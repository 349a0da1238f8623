// Stand-in for the host type com.atlassian.confluence.rpc.RemoteException: an error of a remote (RPC) call.
package com.atlassian.confluence.rpc;

public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
