/*
 * Serves as a base for talking to a remote Confluence through its confluence1 XML-RPC methods.
 * Subclasses wrap their work in an Action and pass it to doRemotely. doRemotely creates the client
 * lazily from the credentials' URL, runs the action and rethrows any failure as this package's
 * XmlRpcException. loginAndCheckCredentials has to run first because it stores the session token,
 * which call then puts in front of every parameter list. When a call fails, call records the
 * service and masked parameters in the log4j MDC, and doRemotely clears them when the action ends.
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
import org.apache.xmlrpc.XmlRpcClientException;

public class XmlRpcCommandManager {

	private static final Logger log = Logger.getLogger(XmlRpcCommandManager.class);
	
	/**
	 * A unit of remote work. Any exception it throws is wrapped by doRemotely.
	 */
	protected interface Action
	{
		Object doInAction() throws Exception;
	}

	protected Credentials credentials;
	
	private XmlRpcClient rpcClient;
	
	/**
	 * Null until a login sets it. While it is null, call sends only the given parameters.
	 */
	private String token;

	protected XmlRpcCommandManager(Credentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Runs three checks in order: login, then whether the space can be viewed, then, only if
	 * asked, whether the user may create pages. The first check that fails stops the run with a
	 * message saying what to fix.
	 */
	protected void loginAndCheckCredentials(final boolean checkCreatePage) throws RemoteException, XmlRpcException 
	{
		doRemotely(new Action() {
			public Object doInAction() throws IOException, org.apache.xmlrpc.XmlRpcException, XmlRpcException {
				try {
					// On a first login the token is still null, so this call carries only the user
					// name and password.
					token = getLoginToken(credentials.getLoginUserName(), credentials.getPassword());
				} catch(XmlRpcClientException | IOException exc) {
					throw new XmlRpcException("Could not connect to " + credentials.getUrl() + ": " + exc.getMessage() + ", please check url");
				} catch(Exception exc) {
					throw new XmlRpcException("could not login as '" + credentials.getLoginUserName() + "' with the given password into " + credentials.getUrl()  + ", please check username and password combination");
				}
				if(token == null)
					throw new XmlRpcException("could not login as '" + credentials.getLoginUserName() + "' with the given password into " + credentials.getUrl()  + ", please check username and password combination");
				if(!isValidSpace(credentials.getRemoteSpaceKey()))
					throw new XmlRpcException("space with key '" + credentials.getRemoteSpaceKey() + "' does not exist, or user not allowed to view the space");
            	// Permission is checked for the login user, not for the remote user name.
            	if(checkCreatePage && !canCreatePages(credentials.getRemoteSpaceKey(), credentials.getLoginUserName()))
	            	throw new XmlRpcException("user '" + credentials.getLoginUserName() + "' cannot create pages in space '" + credentials.getRemoteSpaceKey() + "'");
				return null;
			}		
		});
	}
	
	protected void logout() throws RemoteException, XmlRpcException {
		doRemotely(new Action() {
			public Object doInAction() throws Exception {
				call("confluence1.logout", new Object[] {});
				return null;
			}
		});
	}
	
	/**
	 * Any exception, including a connection failure, counts as an invalid space.
	 */
	private boolean isValidSpace(String spaceKey) {
		try {
			call("confluence1.getSpace", new Object[] { spaceKey });
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean canCreatePages(String spaceKey, String userName) throws IOException, org.apache.xmlrpc.XmlRpcException {
	    Vector<String> permissions = (Vector<String>) call("confluence1.getPermissionsForUser", 
				new Object[]{spaceKey, userName});
	    // Create access is decided only by whether the returned list contains "modify".
	    return permissions.contains("modify");
	}
	
	private boolean isValidRemoteUser(String userName) {
		try {
			call("confluence1.getUser", new Object[] {userName} );
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	private String getLoginToken(String username, String password) throws IOException, org.apache.xmlrpc.XmlRpcException {
		return (String) call("confluence1.login", new Object[] { username, password });
	}
	
	/**
	 * The debug line never shows the token, and its parameters go through makeDebugParams. A fault
	 * returned as a value rather than thrown is rethrown here, so callers see a single failure
	 * path.
	 */
	protected Object call(String service, Object[] parameters) throws IOException, org.apache.xmlrpc.XmlRpcException {
		Vector params = makeParameters(token, parameters);
		if(log.isDebugEnabled()) {
			log.debug("token <hidden> " + service + makeDebugParams(service, parameters));	
			
		}
		Object ret = null;
		try {
			ret = rpcClient.execute(service, params);
		} catch (org.apache.xmlrpc.XmlRpcException e) {
			// These MDC entries stay set while the exception travels up the stack for logging. The
			// finally block in doRemotely removes them.
			MDC.put("service", service);
			MDC.put("params", makeDebugParams(service, parameters));
			throw e;
		} catch (IOException e) {
			throw e;
		}
		if(ret instanceof org.apache.xmlrpc.XmlRpcException) {
			throw (org.apache.xmlrpc.XmlRpcException) ret;
		}
		return ret;
	}

	/**
	 * For the login call only the first parameter is kept. For example, (bob, secret) is logged as
	 * [bob].
	 */
	private List makeDebugParams(String service, Object[] parameters) {
		List params = new ArrayList();
		// for the login call only the user name is kept, the password is left out
		if("confluence1.login".equals(service)) {
			if(parameters.length > 0) {
				params.add(parameters[0]);
			}
			return params;
		}
		for(int i=0; i < parameters.length; i++) {
			Object parameter = parameters[i];
			if(parameter instanceof Map) {
				params.add(obfuscateMap ((Map) parameter));
			} else {
				params.add(parameter);
			}
		}
		return params;
	}

	private Map obfuscateMap(Map map) {
		// The map is copied before masking because the original is still sent to the server and
		// must keep its content.
		if(map.get("content") != null) { 
			Map newMap = new HashMap(map.size());
			newMap.putAll(map);
			newMap.put("content", "<HIDDEN FOR DEBUGGING>");
			map = newMap;
		}
		return map;
	}

	/**
	 * The token, when set, goes first. For example, token t and parameters (a, b) give [t, a, b].
	 */
	private Vector makeParameters(String token, Object[] parameters) {
		Vector params = new Vector();
		if(token != null)
			params.add(token);
		for(int i=0; i < parameters.length; i++) {
			Object parameter = parameters[i];
			params.add(parameter);
		}
		return params;
	}

	protected Object doRemotely(Action action) throws XmlRpcException {
		try {
			// The client is created once and bound to the URL at that moment. A later change to
			// the credentials' URL is not picked up.
			if(rpcClient == null) {
				rpcClient = new XmlRpcClient(credentials.getUrl());
			}
			return action.doInAction();
		} catch (org.apache.xmlrpc.XmlRpcException e) {
			// Server faults keep their localized message. Every other exception is wrapped with
			// its plain message, and both keep the cause.
			throw new XmlRpcException(e.getLocalizedMessage(), e);
		} catch (Exception e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
		finally {
			cleanDebugInfo();
		}
	}

	public void cleanDebugInfo() {
		MDC.remove("service");
		MDC.remove("params");
	}
}
