/*
 * Holds the settings for reaching a remote space: url, login user, password, space key, remote
 * user name and an optional numeric space id. They come from constructor arguments or from a map
 * keyed "url", "user", "password", "space", "remoteuser" and "remoteSpaceId", and override can
 * later layer a second such map on top. validate checks the five string fields, and the password's
 * shape decides whether the target counts as cloud or server. toString masks the password on a
 * copy before printing.
 */
package com.brineren.confluence.remotepublishing.credentials;

import com.opensymphony.util.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Credentials implements Cloneable {

    private String url;
    private String loginUserName;
    private String password;
    private String remoteSpaceKey;
    private String remoteUserName;
    private Long remoteSpaceId;

    public Credentials() {

    }

    public Credentials(String url, String loginUserName, String password, String remoteSpaceKey, String remoteUserName) {
        this.url = url;
        this.loginUserName = loginUserName;
        this.password = password;
        this.remoteSpaceKey = remoteSpaceKey;
        this.remoteUserName = remoteUserName;
    }

    /**
     * Keys that are absent leave their field null; a value of the wrong type, such as an Integer
     * under "remoteSpaceId", fails the cast with ClassCastException.
     */
    public Credentials(Map<String, Object> parameters) {
        this.url = (String) parameters.get("url");
        this.loginUserName = (String) parameters.get("user");
        this.password = (String) parameters.get("password");
        this.remoteSpaceKey = (String) parameters.get("space");
        this.remoteUserName = (String) parameters.get("remoteuser");
        this.remoteSpaceId = (Long) parameters.get("remoteSpaceId");
    }

    /**
     * True only for a cloud-shaped password with no id yet; a server-shaped password gives false
     * even when the id is null.
     */
    public boolean needsRemoteSpaceId() {
        return this.isCloudConfluenceEnvironment() && null == this.remoteSpaceId;
    }

    /**
     * Checks run in field order and stop at the first value TextUtils.stringSet rejects, so only
     * that one field is named; remoteSpaceId is never checked.
     */
    public void validate() throws Exception {
        validate(this.url, "url");
        validate(this.loginUserName, "user");
        validate(this.password, "password");
        validate(this.remoteSpaceKey, "space");
        validate(this.remoteUserName, "remoteuser");
    }

    /**
     * Only non-null map values replace fields, so absent keys keep current values while an empty
     * string still overwrites.
     */
    public void override(Map parameters) {
        String value = (String) parameters.get("url");
        if (value != null)
            this.url = value;

        value = (String) parameters.get("user");
        if (value != null)
            this.loginUserName = value;

        value = (String) parameters.get("password");
        if (value != null)
            this.password = value;

        value = (String) parameters.get("space");
        if (value != null)
            this.remoteSpaceKey = value;

        value = (String) parameters.get("remoteuser");
        if (value != null)
            this.remoteUserName = value;

        // Runs after the map is applied, so the fallback uses the possibly overridden login name:
        // with the map {"user":"bob"} and no remote user set, remoteUserName becomes "bob".
        if (!TextUtils.stringSet(this.remoteUserName))
            // defaults to the login user name
            this.remoteUserName = this.loginUserName;

        Long remoteSpaceId = (Long) parameters.get("remoteSpaceId");
        if (remoteSpaceId != null)
            this.remoteSpaceId = remoteSpaceId;
    }

    private void validate(String value, String name) throws Exception {
        if (!TextUtils.stringSet(value))
            throw new Exception(name + " not set");
    }

    /**
     * matches() needs the whole password to fit: the fixed prefix, anything, then '=' and exactly
     * 8 more characters. A null password means server.
     */
    public String getConfluenceEnvironment() {
        String regex = "ATATT3xFfGF0.*=.{8}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(this.password == null ? "" : this.password);
        if (matcher.matches()) {
            return "cloud";
        }
        return "server";
    }

    public boolean isCloudConfluenceEnvironment() {
        return "cloud".equalsIgnoreCase(getConfluenceEnvironment());
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRemoteUserName(String remoteUserName) {
        this.remoteUserName = remoteUserName;
    }

    /**
     * The primitive parameter is boxed, so this setter cannot clear the id back to null.
     */
    public void setRemoteSpaceId(long remoteSpaceId) {
        this.remoteSpaceId = remoteSpaceId;
    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The clone is shallow, so setting the mask on the copy leaves this object's password as it
     * was.
     */
    public String toString() {
        try {
            Credentials credentials = (Credentials) this.clone();
            credentials.setPassword("*****");
            return ToStringBuilder.reflectionToString(credentials);
        } catch (CloneNotSupportedException e) {
            // not expected, this class implements Cloneable
        }

        // Reached only when clone throws, and prints just the url and login name.
        return "Credentials(" + this.url + "," + this.loginUserName + ")";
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

    public Long getRemoteSpaceId() {
        return remoteSpaceId;
    }
}
