// Stand-in for the host type com.atlassian.sal.api.message.I18nResolver: texts of the plug-ins' i18n resources,
// formatted with java.text.MessageFormat; an unknown key answers the key.
package com.atlassian.sal.api.message;

import standin.HostService;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

@HostService({"i18nResolver"})
public class I18nResolver {
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    /** Called by the host for each <resource type="i18n"> of the plug-ins. */
    public void addTexts(Properties properties) { properties.forEach((k, v) -> texts.put((String) k, (String) v)); }

    public String getText(String key) { return getText(key, new Serializable[0]); }

    public String getText(String key, Serializable... arguments) {
        String pattern = texts.get(key);
        if (pattern == null) return key;
        if (arguments == null || arguments.length == 0) return pattern.replace("''", "'");
        return new MessageFormat(pattern).format(arguments);
    }

    public String getText(Locale locale, String key) { return getText(key); }

    public String getText(Locale locale, String key, Serializable... arguments) { return getText(key, arguments); }

}
