// Stand-in for the host type com.atlassian.confluence.languages.LocaleManager: the locale of a user (the site's, here).
package com.atlassian.confluence.languages;

import com.atlassian.user.User;
import standin.HostService;

import java.util.Locale;

@HostService({"localeManager"})
public class LocaleManager {
    public Locale getLocale(User user) {
        return Locale.ENGLISH;
    }

    public Locale getSiteDefaultLocale() {
        return Locale.ENGLISH;
    }
}
