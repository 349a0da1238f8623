// Stand-in for the host type com.atlassian.confluence.util.i18n.I18NBeanFactory: hands out the I18NBean, over the
// texts of the plug-ins' i18n resources (the host's I18nResolver).
package com.atlassian.confluence.util.i18n;

import com.atlassian.sal.api.message.I18nResolver;
import standin.HostService;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

@HostService({"i18NBeanFactory", "userI18NBeanFactory"})
public class I18NBeanFactory {
    private final I18nResolver i18nResolver;

    public I18NBeanFactory(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public I18NBean getI18NBean() {
        return new I18NBean() {
            public String getText(String key) {
                return i18nResolver.getText(key);
            }

            public String getText(String key, Object[] args) {
                Serializable[] arguments = new Serializable[args == null ? 0 : args.length];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = args[i] instanceof Serializable ? (Serializable) args[i] : String.valueOf(args[i]);
                }
                return i18nResolver.getText(key, arguments);
            }

            public String getText(String key, List args) {
                return getText(key, args == null ? null : args.toArray());
            }
        };
    }

    // The locale is ignored in this stub, and every bean reads the same resolver texts, unlike
    // Confluence, which gives texts in the locale asked for.
    public I18NBean getI18NBean(Locale locale) {
        return getI18NBean();
    }
}
