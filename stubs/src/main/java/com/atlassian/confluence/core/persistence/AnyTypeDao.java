// Stand-in for the host type com.atlassian.confluence.core.persistence.AnyTypeDao: finds a content entity by the
// handle of a search result ("<class name>-<id>").
package com.atlassian.confluence.core.persistence;

import standin.HostService;
import standin.Site;

@HostService({"anyTypeDao"})
public class AnyTypeDao {
    private final Site site;

    public AnyTypeDao(Site site) {
        this.site = site;
    }

    public Object findByHandle(Object handle) {
        String text = String.valueOf(handle);
        int dash = text.lastIndexOf('-');
        try {
            return site.get(Long.parseLong(dash < 0 ? text : text.substring(dash + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
