/*
 * Runs remote XML-RPC calls against the credential URL using a session token obtained at login.
 * Each remote step is an Action run by doRemotely, which creates the client on first use, wraps
 * any failure in the unqualified XmlRpcException and clears the log4j MDC entries afterwards.
 * loginAndCheckCredentials has to run first, because call prepends the token it stores, when one
 * is set, to each request. call logs requests with the token, the login password and map "content"
 * hidden.
 */
package com.brineren.confluence.rpc;

import com.atlassian.confluence.rpc.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.xmlrpc.XmlRpcClient;

public class XmlRpcCommandManager {

    private static final Logger log = Logger.getLogger(XmlRpcCommandManager.class);
    protected Credentials credentials;
    /**
     * The client is created in doRemotely from the URL on first use and then reused, so later URL
     * changes in credentials do not affect it.
     */
    private XmlRpcClient rpcClient;
    /**
     * The token stays null until login returns one. While it is null, makeParameters adds no
     * token, so the login request carries only the user name and password.
     */
    private String token;

    protected XmlRpcCommandManager(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Login comes first because the later checks need the token. A failed check throws inside the
     * action, and doRemotely wraps that exception again.
     */
    protected void loginAndCheckCredentials(final boolean checkCreatePage) throws RemoteException, XmlRpcException {
        doRemotely(new Action() {
            public Object doInAction() throws IOException, org.apache.xmlrpc.XmlRpcException, XmlRpcException {
                token = getLoginToken(credentials.getLoginUserName(), credentials.getPassword());
                if (token == null) {
                    throw new XmlRpcException("could not login as " + credentials.getLoginUserName() + " with the given password " +
                            "into " + credentials.getUrl());
                }
                if (credentials.getRemoteUserName() != null &&
                        !isValidRemoteUser(credentials.getRemoteUserName())) {
                    throw new XmlRpcException("invalid username " + credentials.getRemoteUserName());
                }
                if (!isValidSpace(credentials.getRemoteSpaceKey())) {
                    throw new XmlRpcException("invalid spaceKey " + credentials.getRemoteSpaceKey());
                }
                if (checkCreatePage && !canCreatePages(credentials.getRemoteSpaceKey(), credentials.getLoginUserName())) {
                    throw new XmlRpcException("user " + credentials.getLoginUserName() + " cannot create pages in space " + credentials.getRemoteSpaceKey());
                }
                return null;
            }
        });
    }

    protected void logout() throws RemoteException, XmlRpcException {
        doRemotely(new Action() {

            public Object doInAction() throws Exception {
                call("confluence1.logout", new Object[]{});
                return null;
            }
        });
    }

    /**
     * The method returns true whenever the call returns, so a bad key shows up only if the remote
     * call itself throws. isValidRemoteUser follows the same pattern.
     */
    private boolean isValidSpace(String spaceKey) throws IOException, org.apache.xmlrpc.XmlRpcException {
        call("confluence1.getSpace", new Object[]{spaceKey});
        return true;
    }

    private boolean canCreatePages(String spaceKey, String userName) throws IOException, org.apache.xmlrpc.XmlRpcException {
        // The result is expected to be a Vector of permission strings, and "modify" is taken as
        // the right to create pages. A null result would throw NullPointerException, which
        // doRemotely wraps.
        Vector permissions = (Vector) call("confluence1.getPermissionsForUser", new Object[]{spaceKey, userName});
        return permissions.contains("modify");
    }

    private boolean isValidRemoteUser(String userName) throws IOException, org.apache.xmlrpc.XmlRpcException {
        call("confluence1.getUser", new Object[]{userName});
        return true;
    }

    private String getLoginToken(String username, String password) throws IOException, org.apache.xmlrpc.XmlRpcException {

        return (String) call("confluence1.login", new Object[]{username, password});
    }

    protected Object call(String service, Object[] parameters) throws IOException, org.apache.xmlrpc.XmlRpcException {

        // The token goes first: with token T, a getSpace call for key K sends [T, K].
        Vector params = makeParameters(token, parameters);

        if (log.isDebugEnabled()) {
            log.debug("token " + (token != null ? "*****" : null) + " " + service + makeDebugParams(service, parameters));
        }

        Object ret = null;
        try {
            ret = rpcClient.execute(service, params);
        } catch (org.apache.xmlrpc.XmlRpcException e) {
            // The failing service and its masked parameters are stored in the MDC for log output
            // while the fault propagates; the finally block in doRemotely removes them.
            MDC.put("service", service);
            MDC.put("params", makeDebugParams(service, parameters));
            throw e;
        } catch (IOException e) {
            throw e;
        }
        // A fault that execute returns instead of throwing is rethrown here, so callers do not
        // treat it as a result.
        if (ret instanceof org.apache.xmlrpc.XmlRpcException) {
            throw (org.apache.xmlrpc.XmlRpcException) ret;
        }

        return ret;
    }

    private List makeDebugParams(String service, Object[] parameters) {
        List params = new ArrayList();
        // for login only the user name is kept, the password is left out
        if (("confluence1.login").equals(service)) {
            if (parameters.length > 0) {
                params.add(parameters[0]);
            }
            return params;
        }
        for (int i = 0; i < parameters.length; i++) {
            Object parameter = parameters[i];
            if (parameter instanceof Map) {
                params.add(obfuscateMap((Map) parameter));
            } else {
                params.add(parameter);
            }
        }

        return params;
    }

    /**
     * The map is copied before content is replaced because the same object is also in the request
     * vector. Changing it in place would send the placeholder to the server.
     */
    private Map obfuscateMap(Map map) {
        if (map.get("content") != null) {
            Map newMap = new HashMap(map.size());
            newMap.putAll(map);
            newMap.put("content", "<HIDDEN FOR DEBUGGING>");
            map = newMap;
        }
        return map;
    }

    private Vector makeParameters(String token, Object[] parameters) {
        Vector params = new Vector();
        if (token != null) {
            params.add(token);
        }
        for (int i = 0; i < parameters.length; i++) {
            Object parameter = parameters[i];
            params.add(parameter);
        }
        return params;
    }

    /**
     * Every Exception from the action is wrapped in a new XmlRpcException, including one of that
     * type thrown by the action itself. A fault from the Apache library keeps its localized
     * message.
     */
    protected Object doRemotely(Action action) throws XmlRpcException {
        try {
            if (rpcClient == null) {
                rpcClient = new XmlRpcClient(credentials.getUrl());
            }
            return action.doInAction();
        } catch (org.apache.xmlrpc.XmlRpcException e) {
            throw new XmlRpcException(e.getLocalizedMessage(), e);
        } catch (Exception e) {
            throw new XmlRpcException(e);
        } finally {
            // This runs on success too, so MDC entries from a failed call do not carry over into
            // later log lines on this thread.
            cleanDebugInfo();
        }
    }

    public void cleanDebugInfo() {
        MDC.remove("service");
        MDC.remove("params");
    }

    /**
     * Implementations may throw any Exception, and doRemotely converts it.
     */
    public static interface Action {
        Object doInAction() throws Exception;
    }
}
