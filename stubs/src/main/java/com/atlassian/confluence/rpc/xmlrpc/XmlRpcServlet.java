// Stand-in for Confluence's XML-RPC endpoint (/rpc/xmlrpc): the handlers of the plug-ins' <rpc-xmlrpc> modules under
// their service path ("awp.approvePage"), and of Confluence's own remote API (confluence1 / confluence2) the calls a
// remote client makes around them: login (a token for the user), logout, getUser, getSpace, getPermissionsForUser.
// The first parameter of every other call is the token; the call runs as its user. Served with Apache XML-RPC 2.0.
package com.atlassian.confluence.rpc.xmlrpc;

import com.atlassian.confluence.rpc.AuthenticationFailedException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.Invoker;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

public class XmlRpcServlet extends HttpServlet {
    /** The plug-ins' handlers by service path (the host adds one for each <rpc-xmlrpc> module). */
    private static final Map<String, Object> HANDLERS = new ConcurrentHashMap<>();
    /** Logged-in tokens and their users. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private final Function<Class<?>, Object> beans;

    public XmlRpcServlet(Function<Class<?>, Object> beans) {
        this.beans = beans;
    }

    public static void addHandler(String servicePath, Object handler) {
        HANDLERS.put(servicePath, handler);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XmlRpcServer server = new XmlRpcServer();
        server.addHandler("confluence1", (XmlRpcHandler) this::confluence);
        server.addHandler("confluence2", (XmlRpcHandler) this::confluence);
        HANDLERS.forEach((path, handler) -> server.addHandler(path, (XmlRpcHandler) (name, params) -> {
            // the method name comes with its service path ("awp.approvePage")
            String method = name.substring(name.indexOf('.') + 1);
            if (method.equals("login") || method.equals("logout")) return confluence(method, params);
            String user = params.isEmpty() ? null : TOKENS.get(String.valueOf(params.get(0)));
            if (user == null) throw new AuthenticationFailedException("User not authenticated or session expired. Call login() to open a new session");
            ConfluenceUser previous = AuthenticatedUserThreadLocal.get();
            AuthenticatedUserThreadLocal.set(users().getUserByName(user));
            try {
                return new Invoker(handler).execute(method, params);
            } finally {
                AuthenticatedUserThreadLocal.set(previous);
            }
        }));
        byte[] answer = server.execute(req.getInputStream());
        res.setContentType("text/xml");
        res.setContentLength(answer.length);
        res.getOutputStream().write(answer);
    }

    private UserAccessor users() {
        return (UserAccessor) beans.apply(UserAccessor.class);
    }

    private Object confluence(String name, Vector<?> params) throws Exception {
        String method = name.substring(name.indexOf('.') + 1);
        if (method.equals("login")) {
            if (!users().authenticate(String.valueOf(params.get(0)), String.valueOf(params.get(1)))) {
                throw new AuthenticationFailedException("Attempt to log in user '" + params.get(0) + "' failed");
            }
            // Each token is a random UUID kept in memory until logout, with no timeout, unlike
            // Confluence, whose remote API tokens expire after a period of inactivity.
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, String.valueOf(params.get(0)));
            return token;
        }
        String user = TOKENS.get(String.valueOf(params.get(0)));
        if (method.equals("logout")) return TOKENS.remove(String.valueOf(params.get(0))) != null;
        if (user == null) throw new AuthenticationFailedException("User not authenticated or session expired. Call login() to open a new session");
        switch (method) {
            case "getUser": {
                ConfluenceUser found = users().getUserByName(String.valueOf(params.get(1)));
                if (found == null) throw new com.atlassian.confluence.rpc.RemoteException("No user with username '" + params.get(1) + "' found.");
                // The user struct carries only name, fullname and email (a missing email is sent
                // as an empty string), fewer fields than the user struct Confluence's remote API
                // returns.
                Hashtable<String, Object> struct = new Hashtable<>();
                struct.put("name", found.getName());
                struct.put("fullname", found.getFullName());
                struct.put("email", found.getEmail() == null ? "" : found.getEmail());
                return struct;
            }
            case "getSpace": {
                Space space = ((SpaceManager) beans.apply(SpaceManager.class)).getSpace(String.valueOf(params.get(1)));
                if (space == null) throw new com.atlassian.confluence.rpc.RemoteException("No space found for space key: " + params.get(1));
                // The space struct carries only key and name, fewer fields than the space struct
                // Confluence's remote API returns.
                Hashtable<String, Object> struct = new Hashtable<>();
                struct.put("key", space.getKey());
                struct.put("name", space.getName());
                return struct;
            }
            case "getPermissionsForUser": {
                Space space = ((SpaceManager) beans.apply(SpaceManager.class)).getSpace(String.valueOf(params.get(1)));
                ConfluenceUser subject = users().getUserByName(String.valueOf(params.get(2)));
                PermissionManager permissions = (PermissionManager) beans.apply(PermissionManager.class);
                Vector<String> granted = new Vector<>();
                if (space != null && permissions.hasPermission(subject, Permission.VIEW, space)) granted.add("view");
                if (space != null && permissions.hasPermission(subject, Permission.EDIT, space)) granted.add("modify");
                if (space != null && permissions.hasPermission(subject, Permission.ADMINISTER, space)) granted.add("admin");
                return granted;
            }
            default:
                throw new NoSuchMethodException(method);
        }
    }
}
