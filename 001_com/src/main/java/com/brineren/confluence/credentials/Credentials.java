/*
 * Holds the settings for a remote connection: URL, login user name, password, remote space key and
 * remote user name. It can be built from a map keyed by the public constants, updated from another
 * map with override, and turned back into such a map with toMap. validate rejects any blank field.
 * toString prints a clone with the password masked, so the password does not appear in logs that
 * print this object.
 */
package com.brineren.confluence.credentials;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Cloneable is implemented so that toString can mask the password on a copy; without it, clone
 * would throw and toString would fall back to the short form.
 */
public class Credentials implements Cloneable
{
    // Parameter names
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

    public Credentials(String url, String loginUserName, String password, String remoteSpaceKey, String remoteUserName)
    {
        this.url = url;
        this.loginUserName = loginUserName;
        this.password = password;
        this.remoteSpaceKey = remoteSpaceKey;
        this.remoteUserName = remoteUserName;
    }

    /**
     * Missing keys leave the matching field null. A non-String value throws ClassCastException.
     */
    public Credentials(Map m)
    {
        url = (String) m.get(URL);
        loginUserName = (String) m.get(USER);
        password = (String) m.get(PASSWORD);
        remoteSpaceKey = (String) m.get(SPACE_KEY);
        remoteUserName = (String) m.get(REMOTE_USER);
    }

    /**
     * All fields start null, so validate fails on the URL until the fields are set.
     */
    public Credentials()
    {
    }

    /**
     * Fields are checked in a fixed order and only the first blank one is reported. For example, a
     * missing URL and password throws "url not set".
     */
    public void validate() throws Exception
    {
        validate(url, URL);
        validate(loginUserName, USER);
        validate(password, PASSWORD);
        validate(remoteSpaceKey, SPACE_KEY);
        validate(remoteUserName, REMOTE_USER);
    }

    /**
     * Only keys whose value is non-null replace a field; an empty string still overwrites.
     * Afterwards a blank remote user name falls back to the login user name. For example, {user:
     * "u1"} with no remote user set gives remoteUserName "u1".
     */
    public void override(Map parameters)
    {
        String value = (String) parameters.get(URL);
        if (value != null)
        {
            url = value;
        }
        value = (String) parameters.get(USER);
        if (value != null)
        {
            loginUserName = value;
        }
        value = (String) parameters.get(PASSWORD);
        if (value != null)
        {
            password = value;
        }
        value = (String) parameters.get(SPACE_KEY);
        if (value != null)
        {
            remoteSpaceKey = value;
        }
        value = (String) parameters.get(REMOTE_USER);
        if (value != null)
        {
            remoteUserName = value;
        }
        if (!StringUtils.isNotBlank(remoteUserName))
        {
            remoteUserName = loginUserName;
        }
    }

    /**
     * Blank means null, empty or whitespace only.
     */
    private void validate(String value, String paramName) throws Exception
    {
        if (!StringUtils.isNotBlank(value))
        {
            throw new Exception(paramName + " not set");
        }
    }

    public String getUrl()
    {
        return url;
    }

    public String getLoginUserName()
    {
        return loginUserName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getRemoteSpaceKey()
    {
        return remoteSpaceKey;
    }

    public String getRemoteUserName()
    {
        return remoteUserName;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setLoginUserName(String loginUserName)
    {
        this.loginUserName = loginUserName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setRemoteSpaceKey(String remoteSpaceKey)
    {
        this.remoteSpaceKey = remoteSpaceKey;
    }

    public void setRemoteUserName(String remoteUserName)
    {
        this.remoteUserName = remoteUserName;
    }

    /**
     * Mirrors the map constructor's keys, so toMap and new Credentials(map) round-trip. Null
     * fields are stored as null values, and the password is included unmasked.
     */
    public Map toMap()
    {
        Map result = new HashMap<>();
        result.put(Credentials.URL, url);
        result.put(Credentials.USER, loginUserName);
        result.put(Credentials.PASSWORD, password);
        result.put(Credentials.SPACE_KEY, remoteSpaceKey);
        result.put(Credentials.REMOTE_USER, remoteUserName);
        return result;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Shallow copy; the String fields are shared, which is enough because setPassword replaces
        // the reference rather than changing the string.
        return super.clone();
    }

    @Override
    public String toString()
    {
        try
        {
            // Masking is done on the clone so this object's real password stays unchanged.
            Credentials clone = (Credentials) clone();
            clone.setPassword("*****");
            return ToStringBuilder.reflectionToString(clone);
        }
        catch (CloneNotSupportedException e)
        {
            // Fallback output shows only the URL and login user name, so the password is still not
            // printed.
            return "Credentials(" + url + "," + loginUserName + ")";
        }
    }
}
