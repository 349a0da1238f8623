/*
 * Keeps, for each page and configuration name, a list of publish records in one text content
 * property of the page, written as XStream XML. Reading loads the whole list and hands back its
 * last entry as the latest. Adding loads the list, appends the new record and writes the whole
 * list back, so the order of adds is the order of the history.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.remotepublishing.confluence.xstream.NamespaceConverter;
import com.brineren.confluence.remotepublishing.model.PublishHistoryInfo;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Keeps the publish history of a page per configuration name in a text content property of the
 * page, as XStream XML; the last entry is the latest.
 */
@Component("publishHistoryManager")
public class DefaultPublishHistoryManager implements PublishHistoryManager {

    /**
     * The property key is this prefix plus the configuration name; for example, the name "main"
     * gives "com.brineren.remotepublishing.history.main".
     */
    static final String HISTORY_KEY_PREFIX = "com.brineren.remotepublishing.history.";

    private final ContentPropertyManager contentPropertyManager;
    private final XStream xStream;

    public DefaultPublishHistoryManager(@ComponentImport ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
        this.xStream = new XStream();
        // XStream resolves the stored class names through the class loader that loaded this class.
        this.xStream.setClassLoader(getClass().getClassLoader());
        // Only types under these two package trees may be read back; XStream rejects any other
        // type found in the XML.
        this.xStream.allowTypesByWildcard(new String[]{"com.brineren.confluence.remotepublishing.**", "com.atlassian.**"});
        this.xStream.alias("publishHistoryInfo", PublishHistoryInfo.class);
        this.xStream.registerConverter(new NamespaceConverter());
    }

    @Override
    public PublishHistoryInfo getLatestPublishHistoryInfo(AbstractPage page, String configName) {
        List<PublishHistoryInfo> history = getHistory(page, configName);
        // Returns null when the page has no history for this name.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    @Override
    public void addPublishHistoryInfo(AbstractPage page, String configName, PublishHistoryInfo publishInfo) {
        List<PublishHistoryInfo> history = getHistory(page, configName);
        history.add(publishInfo);
        // Rewrites the whole serialized list, so the stored XML grows by one entry with every
        // publish.
        contentPropertyManager.setTextProperty(page, HISTORY_KEY_PREFIX + configName, xStream.toXML(history));
    }

    @SuppressWarnings("unchecked")
    private List<PublishHistoryInfo> getHistory(AbstractPage page, String configName) {
        String xml = contentPropertyManager.getTextProperty(page, HISTORY_KEY_PREFIX + configName);
        // A missing property gives a new empty list that can be appended to; stored XML is cast to
        // a list without checking its element types.
        return xml == null ? new ArrayList<>() : (List<PublishHistoryInfo>) xStream.fromXML(xml);
    }
}
