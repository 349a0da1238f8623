/*
 * Contract for reading, writing and removing named string values attached to a page.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;

public interface ValueAccessor {
     String getValue(AbstractPage page, String name);

     void setValue(AbstractPage page, String name, String value);

     void removeValue(AbstractPage page, String name);
}
