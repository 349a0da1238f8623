// Stand-in for the host type com.atlassian.confluence.rpc.SecureRpc: an RPC service whose calls take a login
// token (an <rpc-xmlrpc> module).
package com.atlassian.confluence.rpc;

public interface SecureRpc {

    String login(String username, String password) throws AuthenticationFailedException, RemoteException;

    boolean logout(String token) throws RemoteException;
}
