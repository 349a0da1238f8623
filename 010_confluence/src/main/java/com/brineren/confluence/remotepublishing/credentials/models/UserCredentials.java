/*
 * Username-and-password credentials for a remote Confluence, built from a parameter map, from a
 * constructor or by the builder. Override merges the caller's parameters and fills a blank remote
 * user from the login user. Validate then requires every field to be set. The environment is
 * inferred from the format of the password alone.
 */
package com.brineren.confluence.remotepublishing.credentials.models;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class UserCredentials extends Credentials {

    /**
     * Static, so CredentialsConverter skips these when marshalling.
     */
    private static final String PASS = "password";
    private static final String REMOTE = "remoteuser";
    private static final String USER = "user";
    private static final String PATH_URL = "url";

    private String url;
    private String loginUserName;
    @ToString.Exclude
    private String password;
    private String remoteUserName;

    /**
     * Leaves remoteSpaceId null, so a password matching the cloud pattern makes needsRemoteSpaceId
     * true until an id is set.
     */
    public UserCredentials(String url, String loginUserName, String password, String remoteSpaceKey, String remoteUserName) {
        this.setRemoteSpaceKey(remoteSpaceKey);
        this.url = url;
        this.loginUserName = loginUserName;
        this.password = password;
        this.remoteUserName = remoteUserName;
    }

    /**
     * Map keys differ from field names: user fills loginUserName and remoteuser fills
     * remoteUserName.
     */
    public UserCredentials(Map<String, Object> map) {
        super(map);
        this.url = (String)map.get("url");
        this.loginUserName = (String)map.get("user");
        this.password = (String)map.get("password");
        this.remoteUserName = (String)map.get("remoteuser");
    }

    /**
     * Checks space, url, user, password and remoteuser in that order and throws on the first blank
     * one.
     */
    public void validate() throws NoSuchFieldException {
        super.validate();
        this.validate(this.url, "url");
        this.validate(this.loginUserName, "user");
        this.validate(this.password, "password");
        this.validate(this.remoteUserName, "remoteuser");
    }

    public void override(Map<String, Object> parameters) {
        super.override(parameters);
        String value = (String)parameters.get("user");
        if (value != null) {
            this.loginUserName = value;
        }

        value = (String)parameters.get("url");
        if (value != null) {
            this.url = value;
        }

        value = (String)parameters.get("password");
        if (value != null) {
            this.password = value;
        }

        value = (String)parameters.get("remoteuser");
        if (value != null) {
            this.remoteUserName = value;
        }

        // Runs after the merge. With parameters holding only user u1 and no stored remote user,
        // remoteUserName becomes u1.
        if (!StringUtils.isNotBlank(this.remoteUserName)) {
            this.remoteUserName = this.loginUserName;
        }

    }

    @Override
    public String getConfluenceEnvironment() {
        // The whole password must match: a fixed literal prefix, any text, then '=' followed by
        // exactly eight final characters.
        String regex = "ATATT3xFfGF0.*=.{8}";
        Pattern pattern = Pattern.compile(regex);
        // A null password is matched as empty text, which fails the pattern and yields server.
        Matcher matcher = pattern.matcher(this.password == null ? "" : this.password);
        return matcher.matches() ? "cloud" : "server";
    }
}
