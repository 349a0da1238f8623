// Stand-in for the host type com.atlassian.confluence.util.i18n.I18NBean: texts in the current user's language.
package com.atlassian.confluence.util.i18n;

import java.util.List;

public interface I18NBean {
    String getText(String key);

    String getText(String key, Object[] args);

    String getText(String key, List args);
}
