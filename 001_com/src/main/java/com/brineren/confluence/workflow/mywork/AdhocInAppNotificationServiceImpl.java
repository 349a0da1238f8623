/*
 * Builds mywork notifications from an AdhocNotification and delivers one per username through the
 * NotificationService, which is looked up again on every send because it may be unavailable. The
 * item URL and metadata are taken from the notification separately for each recipient. The icon is
 * the avatar of the user bound to the current thread, made relative to the web app context path.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.workflow.mywork.notification.AdhocNotification;

import java.util.List;

public class AdhocInAppNotificationServiceImpl implements AdhocInAppNotificationService
{
    protected final UserAccessor userAccessor;
    protected final HostApplication hostApplication;
    protected final SettingsManager settingsManager;


    /**
     * Its getNotificationService may return null, which isNotificationServiceAvailable treats as
     * no service.
     */
    protected final NotificationServiceAccessor notificationServiceAccessor;

    protected BootstrapManager bootstrapManager;
    protected NotificationServiceHolder notificationServiceHolder;

    /**
     * Set by isNotificationServiceAvailable and used by the two-argument sendNotification, so that
     * method relies on the availability check having run first.
     */
    protected NotificationService notificationService;
    protected static final String APPLICATION_KEY = "com.brineren.confluence.workflow.mywork";

    public AdhocInAppNotificationServiceImpl (
            UserAccessor userAccessor,
            NotificationServiceAccessor notificationServiceAccessor,
            HostApplication hostApplication,
            SettingsManager settingsManager,
            BootstrapManager bootstrapManager
    ) {
        this.userAccessor = userAccessor;
        this.notificationServiceAccessor = notificationServiceAccessor;
        this.hostApplication = hostApplication;
        this.settingsManager = settingsManager;
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * Queries the accessor on each call and caches the holder and the unwrapped service in fields.
     * Returns false when the holder is null or the service it yields is null.
     */
    protected boolean isNotificationServiceAvailable()
    {
        notificationServiceHolder = notificationServiceAccessor.getNotificationService();
        if (notificationServiceHolder != null) {
            // The cast is needed because the holder returns the service typed as Object.
            notificationService = (NotificationService) notificationServiceHolder.getNotificationService();
            return notificationService != null;
        }
        return false;
    }

    @Override
    public void sendNotification(AdhocNotification adhocNotification, List<String> usernames)
    {
        // When no service is available, the method returns without sending anything and without an
        // error.
        if (isNotificationServiceAvailable())
        {
            for (String username : usernames)
            {

                // Built anew for each recipient because the item URL and metadata depend on the
                // username. An empty username list sends nothing.
                Notification notification = new NotificationBuilder()
                        .application(APPLICATION_KEY)
                        .itemTitle(adhocNotification.getItemTitle())
                        .itemUrl(adhocNotification.getItemUrlPath(username))
                        .itemIconUrl(adhocNotification.getIconUrlPath())
                        .description(adhocNotification.getDescription())
                        .entity(adhocNotification.getEntity())
                        .action(adhocNotification.getAction())
                        .globalId(adhocNotification.globalId())
                        .groupingId(adhocNotification.getGroupingId())
                        .metadata(adhocNotification.getMetadata(username))
                        .iconUrl(getUserAvatarUrl(AuthenticatedUserThreadLocal.get()))
                        .applicationLinkId(hostApplication.getId().get())
                        .createNotification();


                sendNotification(username, notification);
            }
        }
    }

    protected void sendNotification(String username, Notification notification)
    {
        notificationService.createOrUpdate(username, notification);
    }

    /**
     * Replaces the default path only for a non-null user other than the plugin's own user. In that
     * case it takes the profile picture's URI and drops as many leading characters as the context
     * path is long. This assumes the URI begins with the context path.
     */
    protected String getUserAvatarUrl(ConfluenceUser user)
    {

        // Kept for an anonymous actor and for the plugin's own "com.brineren.workflow" user.
        String pictureUrl = "/images/icons/profilepics/default.gif";


        if (user != null && !user.getName().equals("com.brineren.workflow"))
        {
            pictureUrl = userAccessor.getUserProfilePicture(user).getUriReference();
            // For example, with context path "/confluence" (11 characters),
            // "/confluence/download/pic.png" becomes "/download/pic.png". An empty context path
            // leaves the URI unchanged.
            pictureUrl = pictureUrl.substring(bootstrapManager.getWebAppContextPath().length());
        }

        return pictureUrl;

    }

    protected String getBaseUrl()
    {
        return settingsManager.getGlobalSettings().getBaseUrl();
    }

}
