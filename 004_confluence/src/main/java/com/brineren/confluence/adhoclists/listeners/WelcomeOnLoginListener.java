/*
 * Sends a one-time welcome notification when a user logs in. userLoggedIn resolves the login name
 * to a user, checks that the user exists, that the welcome manager still wants to show the
 * welcome, and that the notification service is available, then builds the notification, sends it
 * as a single-entry map and marks the welcome hidden so later logins skip it. The constructor
 * registers the listener with the event publisher and destroy unregisters it.
 */
package com.brineren.confluence.adhoclists.listeners;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.notification.AdhocCanvasNotificationService;
import com.brineren.confluence.adhoclists.welcome.WelcomeManager;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Date;

import org.springframework.beans.factory.DisposableBean;

public class WelcomeOnLoginListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final WelcomeManager welcomeManager;
    private final SettingsManager settingsManager;
    private final I18nResolver i18nResolver;
    private final HostApplication hostApplication;
    private final UserAccessor userAccessor;
    private final AdhocCanvasNotificationService notificationService;


    public WelcomeOnLoginListener(EventPublisher eventPublisher, WelcomeManager welcomeManager,
                                  SettingsManager settingsManager, I18nResolver i18nResolver,
                                  HostApplication hostApplication, UserAccessor userAccessor,
                                  AdhocCanvasNotificationService notificationService) {
        this.eventPublisher = eventPublisher;
        this.welcomeManager = welcomeManager;
        this.settingsManager = settingsManager;
        this.i18nResolver = i18nResolver;
        this.hostApplication = hostApplication;
        this.userAccessor = userAccessor;
        this.notificationService = notificationService;
        eventPublisher.register(this);
    }

    @EventListener
    public void userLoggedIn(LoginEvent event) {
        ConfluenceUser user = userAccessor.getUserByName(event.getUsername());
        // The null check comes first so the welcome manager never sees a missing user; if the
        // service is unavailable the welcome stays pending and is tried again on the next login.
        if (user != null && welcomeManager.isShowWelcome(user) && this.notificationService.isNotificationServiceAvailable()) {
            Notification notification = buildNotification(user, event);
            this.notificationService.sendNotifications(ImmutableMap.of(user, notification));
            // Hidden only after sending, so if sendNotifications throws, this line is skipped and
            // the user is offered the welcome again next time.
            welcomeManager.setHideWelcome(user);
        }
    }

    private Notification buildNotification(ConfluenceUser currentUser, LoginEvent event) {
        // Absolute icon URL: the global base URL followed by the plugin's web-resource path for
        // the image.
        String itemIconUrl = settingsManager.getGlobalSettings().getBaseUrl() + "/download/resources/com.brineren.adhoccanvas:boardresources/images/comalacanvas16.png";
        // Title and item title share one i18n key, and the welcome URL is both the item link and
        // the description's message argument. The global ID joins the host application ID with the
        // current time in milliseconds, so two logins a millisecond apart get different IDs, for
        // example id=1000 and id=1001.
        Notification notification = new NotificationBuilder()
                .application("com.brineren.adhoccanvas.mywork")
                .title(i18nResolver.getText("adhoccanvas.welcome.title"))
                .itemTitle(i18nResolver.getText("adhoccanvas.welcome.title"))
                .itemUrl(welcomeManager.getWelcomeUrl())
                .itemIconUrl(itemIconUrl)
                .description(i18nResolver.getText("adhoccanvas.welcome.desc", new Serializable[]{welcomeManager.getWelcomeUrl()}))
                .entity("canvas")
                .action("welcome")
                .globalId("appId=" + hostApplication.getId().get() + "&entity=canvas&id=" + new Date().getTime())
                .applicationLinkId(hostApplication.getId().get())
                .createNotification();
        return notification;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

}
