/*
 * Persists each page's state history and two derived entries, the latest state and the latest
 * final state, as XML text properties through ComalaPropertiesSetManager, using PageStateConverter
 * in both directions. Writing a history also writes its last entry as the latest state, and also
 * as the latest final state when its final status is "final" and the dark feature flag allows it.
 * Reads attach the page to every state they return. A missing or unreadable latest state is
 * rebuilt from the history's last entry and written back inside a read-write transaction.
 */
package com.brineren.confluence.states.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.states.dao.sax.PageStateConverter;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.ReadWriteTransactionService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stores the page state history, the latest state and the latest final state
 * as XML text properties of the page.
 */
@Component
public class SaxPageStateDao implements PageStateDao {
    private static final Logger log = LoggerFactory.getLogger(SaxPageStateDao.class);
    /**
     * removePageStates clears each of these three keys on the page.
     */
    public static final String LATEST_STATE_KEY = "com.brineren.states.latest";
    public static final String LATEST_FINAL_STATE_KEY = "com.brineren.states.final";
    public static final String STATES_KEY = "com.brineren.states";
    
    private final UserAccessor userAccessor;
    private final SAXParserFactory saxParserFactory;
    private final ReadWriteTransactionService transactionService;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final DarkFeatureManager darkFeatureManager;
    
    public SaxPageStateDao(@ComponentImport UserAccessor userAccessor, 
            ComalaPropertiesSetManager contentPropertyManager,
            ReadWriteTransactionService transactionService,
            @ComponentImport DarkFeatureManager darkFeatureManager){
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.transactionService = transactionService;
        this.darkFeatureManager = darkFeatureManager;
        
        this.saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(false);
    }
    
    @Override
    public void setPageStates(AbstractPage page, List<PageState> pageStates){
        // The last list element is taken as the latest; a null or empty list leaves latest null,
        // so only the history property is written.
        PageState latest = null;
        if(pageStates != null && !pageStates.isEmpty()){
            latest = pageStates.get(pageStates.size()-1);
        }
        
        contentPropertyManager.setTextProperty(page, STATES_KEY, PageStateConverter.convertToXml(pageStates));
        if(latest != null) {
            setLatestPageState(page,latest);
            if("final".equals(latest.getFinalStatus())) {
                // the latest final state is only stored here while the new activity listener is not disabled
                if(!this.darkFeatureManager.isEnabledForAllUsers("brineren.workflows.newactivity.listener.disabled").orElse(true)) {
                    setLatestFinalPageState(page, latest);
                }
            }
            
        }
    }
    @Override
    public void removePageStates(AbstractPage page) {
        // Clears the latest state, the latest final state and the history, so a later
        // getLatestPageState finds nothing and returns null.
        contentPropertyManager.removeProperty(page, SaxPageStateDao.LATEST_STATE_KEY);
        contentPropertyManager.removeProperty(page, SaxPageStateDao.LATEST_FINAL_STATE_KEY);
        contentPropertyManager.removeProperty(page, SaxPageStateDao.STATES_KEY);
    }
    
    @Override
    public void setLatestPageState(AbstractPage page, PageState pageState) {
        contentPropertyManager.setTextProperty(page, LATEST_STATE_KEY, PageStateConverter.convertToXml(pageState));
    }
    /**
     * Unlike getLatestPageState there is no fallback here: a blank property, or XML for which the
     * converter returns no state, gives null.
     */
    @Override
    public PageState getLatestFinalPageState(AbstractPage page) {
        PageState latestFinal = null;
        String latestFinalXml = contentPropertyManager.getTextProperty(page, LATEST_FINAL_STATE_KEY);

        if(StringUtils.isNotBlank(latestFinalXml)) {
            latestFinal = deserializePageState(latestFinalXml);
            if(latestFinal != null) {
                latestFinal.setPage(page);
            }
        }

        return latestFinal;
    }
    
    @Override
    public void setLatestFinalPageState(AbstractPage page, PageState pageState) {
        contentPropertyManager.setTextProperty(page, LATEST_FINAL_STATE_KEY, PageStateConverter.convertToXml(pageState));
    }
    
    @Override
    public void removeLatestFinalPageState(AbstractPage page) {
        contentPropertyManager.removeProperty(page, LATEST_FINAL_STATE_KEY);
    }

    @Override
    public PageState getLatestPageState(AbstractPage page) {
        PageState latest = null;
        String latestXml = contentPropertyManager.getTextProperty(page, LATEST_STATE_KEY);

        // Blank text and XML for which the converter returns no state both leave latest null and
        // lead to the fallback below.
        if(StringUtils.isNotBlank(latestXml)) {
            latest = deserializePageState(latestXml);
        }
        if(latest == null){
            // fall back to the last entry of the history and store it as the latest state
            List<PageState> allStates = getPageStates(page);
            if(allStates == null || allStates.isEmpty()){
                return null;
            }
            // States from getPageStates already carry the page, so no setPage call is needed on
            // this path.
            latest = allStates.get(allStates.size()-1);
            final PageState finalLatest = latest;
            // The write-back runs inside a read-write transaction from transactionService and
            // returns the same state, so later reads find the stored property.
            return transactionService.executeInReadWriteTransaction(() -> {
                setLatestPageState(page, finalLatest);
                return finalLatest;
            });
        }
        latest.setPage(page);
        return latest;
    }

    @Override
    public List<PageState> getPageStates(AbstractPage page) {
        String statesXml = contentPropertyManager.getTextProperty(page, STATES_KEY);
        // Always returns a list, never null: it is empty when the property is blank or yields no
        // states, so callers can take its last element after an isEmpty check.
        List<PageState> list = new ArrayList<PageState>();
        if(StringUtils.isNotBlank(statesXml)) {
            // Convert the stored XML to PageStates
            List<PageState> pageStates = deserializePageStates(statesXml);
            if(pageStates != null) {
                for(PageState pageState : pageStates) {
                    pageState.setPage(page);
                    list.add(pageState);
                }
            }

        }
        return list;
    }
    
    /**
     * Each call builds a fresh PageStateConverter, which is fed the XML through extractFromXml
     * before its result is read.
     */
    private PageState deserializePageState(String xml) {
        PageStateConverter converter = new PageStateConverter(userAccessor);
        converter.extractFromXml(xml);
        return converter.getPageState();
    }
    
    private List<PageState> deserializePageStates(String xml) {
        PageStateConverter converter = new PageStateConverter(userAccessor);
        converter.extractFromXml(xml);
        List<PageState> pageStates = converter.getPageStates();
        // An empty parse result is turned into null, which getPageStates treats the same as a
        // blank property.
        return (pageStates != null && !pageStates.isEmpty()) ? pageStates : null;
    }


}
