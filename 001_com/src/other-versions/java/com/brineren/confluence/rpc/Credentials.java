/*
 * Holds five connection settings (server URL, login user, password, space key and remote user) and
 * moves them to and from a Map keyed by the public constants. A caller builds it from arguments or
 * from a map, may overlay values from another map with override, then calls validate, which throws
 * on the first unset field. toString clones the object and masks the password on the copy, so the
 * password does not appear in its output.
 */
package com.brineren.confluence.rpc;

import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Credentials implements Cloneable {

    /**
     * The Map constructor, override and toMap all use these keys, and validate uses them in its
     * messages, so changing one changes the map format on both sides.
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

    /**
     * The fourth argument, pageTitle, is stored as the space key.
     */
    public Credentials(String url, String loginUserName, String password,
                       String pageTitle, String remoteUserName) {
        this.url = url;
        this.loginUserName = loginUserName;
        this.password = password;
        this.remoteSpaceKey = pageTitle;
        this.remoteUserName = remoteUserName;
    }

    /**
     * Absent keys leave fields null, and a non-String value makes the cast throw
     * ClassCastException. Unlike override, this constructor applies no remote-user fallback.
     */
    public Credentials(Map map){
        this.url = (String) map.get(URL);
        this.loginUserName = (String) map.get(USER);
        this.password = (String) map.get(PASSWORD);
        this.remoteSpaceKey = (String) map.get(SPACE_KEY);
        this.remoteUserName = (String) map.get(REMOTE_USER);

    }

    /**
     * Checks run in field order and stop at the first failure: with url and user set but password
     * null, the message is "password not set" and the later fields are not checked.
     */
    public void validate() throws Exception {
        validate(url, URL);
        validate(loginUserName, USER);
        validate(password, PASSWORD);
        validate(remoteSpaceKey, SPACE_KEY);
        validate(remoteUserName,REMOTE_USER);
    }

    /**
     * Only non-null entries replace a field, so missing keys keep their current values, while an
     * empty string does overwrite. The remote-user fallback runs last so it sees the overridden
     * login name: with login "admin" overridden to "ops" and no remote user set, the remote user
     * becomes "ops".
     */
    public void override(Map parameters) {

        String value = (String) parameters.get(URL);
        if (value != null) {
            url = value;
        }

        value = (String) parameters.get(USER);
        if (value != null) {
            loginUserName = value;
        }

        value = (String) parameters.get(PASSWORD);
        if (value != null) {
            password = value;
        }

        value = (String) parameters.get(SPACE_KEY);
        if (value != null) {
            remoteSpaceKey = value;
        }

         value = (String) parameters.get(REMOTE_USER);
        if (value != null) {
            remoteUserName = value;
        }

        if(!TextUtils.stringSet(remoteUserName)){
            remoteUserName = loginUserName;
        }
    }

    private void validate(String value, String name) throws Exception {
        if(!TextUtils.stringSet(value)){
            throw new Exception(name + " not set");
        }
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

    public String getRemoteUserName(){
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

    /**
     * HashMap accepts nulls, so unset fields appear as null values. The password is included
     * unmasked, which lets the map be passed back to the Map constructor.
     */
    public Map toMap(){
        Map map = new HashMap();
        map.put(URL, url);
        map.put(USER, loginUserName);
        map.put(PASSWORD, password);
        map.put(SPACE_KEY, remoteSpaceKey);
        map.put(REMOTE_USER, remoteUserName);
        return map;
    }

    /**
     * This is a shallow copy, but setting a field on the copy leaves the original's field
     * unchanged, which toString relies on.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        try {
            Credentials clonedObj  = (Credentials) clone();
            clonedObj.setPassword("*****");
            return  ToStringBuilder.reflectionToString(clonedObj);
        } catch (CloneNotSupportedException e) {
            // The fallback text also leaves the password out.
            return "Credentials(" + url + "," + loginUserName + ")";
        }
    }
}
