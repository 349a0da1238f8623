/*
 * Holds what is needed to reach a remote Confluence: the base URL, the login user and password,
 * the target space key and the remote user name. Values can be read from a map keyed by the public
 * constants, partly replaced by override, checked by validate and written back out by toMap.
 * toString masks the password on a clone before reflecting over the fields.
 */
package com.brineren.confluence.rpc;

import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Credentials implements Cloneable {

	/**
	 * These keys are used by the map constructor, override and validate's messages. toMap writes
	 * the same names as literals, so a renamed key must be changed there too.
	 */
	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String SPACE_KEY = "space";
	public static final String REMOTE_USER = "remoteuser";
	
	
	private String url;
	private String loginUserName;
	private String password;
	private String remoteSpaceKey;
	private String remoteUserName;

	public Credentials(String url, String loginUserName, String password, String remoteSpaceKey, String remoteUserName) {
		this.url = url;
		this.loginUserName = loginUserName;
		this.password = password;
		this.remoteSpaceKey = remoteSpaceKey;
		this.remoteUserName = remoteUserName;
	}

	/**
	 * A missing key leaves its field null. A non-String value under a key throws
	 * ClassCastException.
	 */
	public Credentials(Map map) {
		this.url = (String) map.get(URL);
		this.loginUserName = (String) map.get(USER);
		this.password = (String) map.get(PASSWORD);
		this.remoteSpaceKey = (String) map.get(SPACE_KEY);
		this.remoteUserName = (String) map.get(REMOTE_USER);
	}

	public Credentials() {
	}

	/**
	 * Fields are checked in declaration order, and the first null or empty one throws. For
	 * example, with both password and space missing, the message is "password not set".
	 */
	public void validate() throws Exception {
		validate(url, URL);
		validate(loginUserName, USER);
		validate(password, PASSWORD);
		validate(remoteSpaceKey, SPACE_KEY);
		validate(remoteUserName, REMOTE_USER);		
	}

	/**
	 * Only keys present with a non-null value replace fields, so a map holding just "user" keeps
	 * the stored URL and password. If the remote user is still null or empty at the end, it
	 * becomes the login user: user=bob with no remote user sets both to bob.
	 */
	public void override(Map parameters) {
		String tmp = (String) parameters.get(URL);
		if(tmp != null)
			this.url = tmp;
		tmp = (String) parameters.get(USER);
		if(tmp != null)
			this.loginUserName = tmp;
		tmp = (String) parameters.get(PASSWORD);
		if(tmp != null)
			this.password = tmp;
		tmp = (String) parameters.get(SPACE_KEY);
		if(tmp != null)
			this.remoteSpaceKey = tmp;
		tmp = (String) parameters.get(REMOTE_USER);
		if(tmp != null)
			this.remoteUserName = tmp;
		// fall back to the login user when no remote user is given
		if(!TextUtils.stringSet(this.remoteUserName))
			this.remoteUserName = this.loginUserName;
	}
	
	private void validate(String item, String name) throws Exception {
		if(!TextUtils.stringSet(item))
			throw new Exception(name + " not set");
	}

	public String getUrl() {
		return url;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public String getPassword() {
		return password;
	}

	public String getRemoteSpaceKey() {
		return remoteSpaceKey;
	}

	public String getRemoteUserName() {
		return remoteUserName;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRemoteSpaceKey(String remoteSpaceKey) {
		this.remoteSpaceKey = remoteSpaceKey;
	}

	public void setRemoteUserName(String remoteUserName) {
		this.remoteUserName = remoteUserName;
	}
	
	public Map toMap() {
		Map map = new HashMap();
		map.put("url", url);
		map.put("user", loginUserName);
		map.put("password", password);
		map.put("space", remoteSpaceKey);
		map.put("remoteuser", remoteUserName);
		return map;
	}
	
	/**
	 * super.clone copies the field references, so the clone shares the same strings. Setting its
	 * password leaves this object unchanged.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public String toString() {
		try {
			// mask the password on a copy so it never shows up in the output
			Credentials clone = (Credentials) clone();
			clone.setPassword("*****");
			return ToStringBuilder.reflectionToString(clone);
		} catch (CloneNotSupportedException e) {
			return "Credentials(" +
					url + 
					"," + 
					loginUserName + 
					")";
		}
	}
}
