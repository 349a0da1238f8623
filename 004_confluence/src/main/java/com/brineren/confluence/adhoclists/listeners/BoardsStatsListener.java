/*
 * Records analytics timestamps for board and list activity: each event handler ignores the event's
 * contents and passes one fixed key to setTimestampAnalyticsEntry, which forwards it to the
 * analytics manager. The constructor registers the instance with the event publisher so the
 * annotated handlers are called, and destroy unregisters it when Spring disposes the bean. Every
 * write is gated on two checks made per event, the global no-stats setting and the instance's
 * read-only access mode, so nothing is stored while either applies.
 */
package com.brineren.confluence.adhoclists.listeners;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoclists.analytics.BoardsAnalyticsManager;
import com.brineren.confluence.adhoclists.boards.events.AdhocListViewEvent;
import com.brineren.confluence.adhoclists.boards.events.BoardDesignerOpenedEvent;
import com.brineren.confluence.adhoclists.boards.events.BoardPageCreatedEvent;
import com.brineren.confluence.adhoclists.boards.events.BoardViewEvent;
import com.brineren.confluence.adhoclists.boards.events.CardCreatedEvent;
import com.brineren.confluence.adhoclists.boards.events.CardUpdatedEvent;
import com.brineren.confluence.adhoclists.boards.events.ListCustomSpaceListViewEvent;
import com.brineren.confluence.adhoclists.boards.events.ListPageCreatedEvent;
import com.brineren.confluence.adhoclists.boards.events.MetadataKeySentEvent;
import com.brineren.confluence.adhoclists.boards.events.SpaceLastAccessEvent;
import com.brineren.confluence.adhoclists.boards.events.TaskCardUsedEvent;
import com.brineren.confluence.adhoclists.boards.events.WatcherNotificationSentEvent;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;

import org.springframework.beans.factory.DisposableBean;

public class BoardsStatsListener implements DisposableBean {

    private final GlobalConfigManager globalConfigManager;
    private final EventPublisher eventPublisher;
    private final BoardsAnalyticsManager boardsAnalyticsManager;
    private final AccessModeService accessModeService;

    public BoardsStatsListener(GlobalConfigManager globalConfigManager, EventPublisher eventPublisher, BoardsAnalyticsManager boardsAnalyticsManager, AccessModeService accessModeService) {
        this.globalConfigManager = globalConfigManager;
        this.eventPublisher = eventPublisher;
        this.boardsAnalyticsManager = boardsAnalyticsManager;
        this.accessModeService = accessModeService;
        // Registering here makes the handlers live as soon as the bean is built; destroy must undo
        // it, or the publisher would keep invoking a disposed listener.
        eventPublisher.register(this);
    }

    /**
     * Only the parameter type selects this handler; each handler maps its event type to its own
     * key, so adding an event means adding a handler with a distinct key.
     */
    @EventListener
    public void onSpaceLastAccess(SpaceLastAccessEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.spacelastaccess");
    }

    @EventListener
    public void onBoardView(BoardViewEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestBoardViewed");
    }

    @EventListener
    public void onAdhocListView(AdhocListViewEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestListViewed");
    }

    @EventListener
    public void onCardCreated(CardCreatedEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestCardCreated");
    }

    @EventListener
    public void onCardUpdated(CardUpdatedEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestCardUpdated");
    }

    @EventListener
    public void onBoardPageCreated(BoardPageCreatedEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestBoardPageCreated");
    }

    @EventListener
    public void onBoardDesignerOpened(BoardDesignerOpenedEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestBoardDesignerOpened");
    }

    @EventListener
    public void onTaskCardUsed(TaskCardUsedEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestTaskCardUsed");
    }

    @EventListener
    public void onListPageCreated(ListPageCreatedEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestListPageCreated");
    }

    @EventListener
    public void onListCustomSpaceListViewed(ListCustomSpaceListViewEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestCustomSpaceListViewed");
    }

    @EventListener
    public void onWatcherNotificationSent(WatcherNotificationSentEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestWatcherNotificationSent");
    }

    @EventListener
    public void onMetadataSentKey(MetadataKeySentEvent event) {
        this.setTimestampAnalyticsEntry("com.brineren.adhoccanvas.analytics.latestMetadataSet");
    }

    /**
     * Shared by every handler, so the gating below applies to all keys in the same way.
     */
    private void setTimestampAnalyticsEntry(String key) {
        // The config is loaded on each event rather than cached, so turning no-stats on stops
        // recording at the next event without a restart; the read-only check keeps the listener
        // from writing while the instance is in read-only access mode.
        if (!this.globalConfigManager.loadGlobalConfig().isNoStats() && !this.accessModeService.isReadOnlyAccessModeEnabled()) {
            this.boardsAnalyticsManager.setTimestampAnalyticsEntry(key);
        }
    }

    /**
     * Called by Spring when the bean is disposed; pairs with the registration in the constructor.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

}
