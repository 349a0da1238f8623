/*
 * Turns card moves and additions on a board into notifications for the users concerned. The
 * constructor registers the listener with the event publisher and destroy unregisters it; each
 * event then arrives at cardMoved. If the MyWork notification service is available, each permitted
 * watcher or personal-label owner of the destination key gets its own in-app notification.
 * Otherwise permitted watchers share one email rendered from a Velocity template. Both paths keep
 * only users with VIEW permission on the board's containing object, and on the card's page when
 * its id resolves to one.
 */
package com.brineren.confluence.adhoclists.boards.listeners;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.events.CardMovedOnBoardEvent;
import com.brineren.confluence.adhoclists.boards.events.CardUpdatedEvent;
import com.brineren.confluence.adhoclists.boards.events.TaskCardUsedEvent;
import com.brineren.confluence.adhoclists.boards.notification.AdhocCanvasNotificationService;
import com.brineren.confluence.adhoclists.boards.notification.model.AdhocEmail;
import com.brineren.confluence.adhoclists.cards.model.Card;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listener for {@link com.brineren.confluence.adhoclists.boards.events.CardMovedOnBoardEvent}.
 */

public class CardMovedNotificationListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(CardMovedNotificationListener.class);

    private final EventPublisher eventPublisher;
    private final AdhocCanvasNotificationService adhocCanvasNotificationService;
    private final GlobalConfigManager globalConfigManager;
    private final NotificationManager notificationManager;
    private final UserAccessor userAccessor;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final I18nResolver i18nResolver;
    private final SettingsManager settingsManager;
    private final HostApplication hostApplication;
    /**
     * The email path picks one of these two templates, depending on whether the event carries a
     * from key.
     */
    public final String EMAIL_TEMPLATE_CARD_MOVED = "/templates/adhoclists/vm/boards/email/cardmoved.vm";
    public final String EMAIL_TEMPLATE_CARD_ADDED = "/templates/adhoclists/vm/boards/email/cardadded.vm";

    /**
     * Every collaborator is injected here, and the listener receives events from construction
     * until destroy is called.
     */
    public CardMovedNotificationListener(EventPublisher eventPublisher,
                                         AdhocCanvasNotificationService adhocCanvasNotificationService,
                                         NotificationManager notificationManager,
                                         UserAccessor userAccessor,
                                         PageManager pageManager,
										 I18nResolver i18nResolver,
                                         SettingsManager settingsManager,
                                         HostApplication hostApplication,
                                         GlobalConfigManager globalConfigManager,
                                         PermissionManager permissionManager) {
        this.eventPublisher = eventPublisher;
        this.adhocCanvasNotificationService = adhocCanvasNotificationService;
        this.notificationManager = notificationManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
        this.settingsManager = settingsManager;
        this.hostApplication = hostApplication;
        this.globalConfigManager = globalConfigManager;
        this.permissionManager = permissionManager;

        // Registration comes last, so every field is already assigned before any event can reach
        // cardMoved.
        eventPublisher.register(this);
    }
    
    @EventListener
    public void cardMoved(final CardMovedOnBoardEvent event) {

        // A card left under the same key is not reported, so no tracking event and no notification
        // is produced.
        if (event.getToKey().equals(event.getFromKey())) {
            return;
        }
// track events
        eventPublisher.publish(new CardUpdatedEvent());
        // StringUtils.contains returns false for a null key, so an added card, which has no from
        // key, never triggers TaskCardUsedEvent.
        if(StringUtils.contains(event.getToKey(),"@") && StringUtils.contains(event.getFromKey(),"@"))
        	eventPublisher.publish(new TaskCardUsedEvent());

        Set<ConfluenceUser> watchers;
        // This set is empty unless the event asks for notification and has a from key, so added
        // cards get no watchers.
        watchers = getWatchers(event);

        //use the MyWork notification service when it is available
        if (adhocCanvasNotificationService.isNotificationServiceAvailable()) {

            // A copy is taken so that adding label owners leaves the watcher set untouched;
            // because it is a Set, a user who both watches and is labelled is counted once.
            Set<ConfluenceUser> notifiedUsers = Sets.newHashSet(watchers);
            // Only this path adds the owners of personal labels in the destination key; the email
            // path notifies watchers alone.
            notifiedUsers.addAll(getUsersFromKey(event.getToKey()));

            Set<ConfluenceUser> permittedUsers = filterPermittedUsers(event, notifiedUsers);
            if (permittedUsers.size() > 0) {
                // The set is turned into a list only to fit buildMyworkNotifications; since the
                // set holds no duplicates, the map gets one entry per user.
                Map<ConfluenceUser,Notification> myworkNotifications = buildMyworkNotifications(event, Lists.newArrayList(permittedUsers));
                adhocCanvasNotificationService.sendNotifications(myworkNotifications);
            }
        } else {
            /* Only proceeds if this Set is not zero */
            Set<ConfluenceUser> permittedUsers = filterPermittedUsers(event, watchers);
            // This also ends the email path for added cards, because getWatchers returns nothing
            // when there is no from key.
            if (permittedUsers.size() == 0) return;

            AdhocEmail emailParams = new AdhocEmail();

            Map<String, Object> eventParamsMap = new HashMap<String, Object>();
            // The template context gets the whole event under "event" and, for page cards, the
            // looked-up page under "page".
            eventParamsMap.put("event", event);

            /* load the page the card refers to */
            if (TextUtils.stringSet(event.getCard().getId())) {

                // The page may be null if the id is not numeric, and it is still put into the map.
                AbstractPage page  = getPageFromCard(event.getCard());
                eventParamsMap.put("page", page);

            }

            emailParams.setContextProperties(eventParamsMap);

            // The email is tied to the board's containing content rather than to the card.
            emailParams.setEntityId(event.getContainingObject().getId());

            // a moved card has an origin key, an added card has none
            emailParams.setTemplateLocation(
                    (event.getFromKey() != null ? EMAIL_TEMPLATE_CARD_MOVED : EMAIL_TEMPLATE_CARD_ADDED));

            emailParams.setSubject(i18nResolver.getText("adhoccanvas.notification.board.changes.subject"));

            // The service receives its own copy of the permitted set.
            adhocCanvasNotificationService.sendEmail(emailParams, Sets.newHashSet(permittedUsers));

        }

    }
    
    /**
     * Returns only the allowed Confluence Users to get notifications
     * Rules:
     * 1. If Card is a Page, it's permission must be checked
     * 2. View permission on Container Object
     * 
     * @param event with info to verify permissions
     * @param notifiedUsers required to verify permissions
     * @return Set of confluence users with permission to get the notification
     */
    private Set<ConfluenceUser> filterPermittedUsers(CardMovedOnBoardEvent event, Set<ConfluenceUser> notifiedUsers) {

        // The page is looked up once, before the loop, and the same lookup is shared by every
        // user.
        Set<ConfluenceUser> allowedUsers = Sets.newHashSet();

        AbstractPage movingPage = getPageFromCard(event.getCard());

        for (ConfluenceUser user : notifiedUsers) {

            boolean shouldInclude = true;
            
            // A text card, or an id that is not numeric, gives no page, so only the container
            // check decides.
            if (movingPage != null) 
            	shouldInclude = permissionManager.hasPermission(user, Permission.VIEW, movingPage);        
            
            // Both checks must pass; a user who may view the page but not the container is
            // dropped.
            if (shouldInclude)        	
            	if (permissionManager.hasPermission(user, Permission.VIEW, event.getContainingObject())){
            		allowedUsers.add(user);
            	}
        }

        return allowedUsers;

    }

    private Set<ConfluenceUser> getWatchers(CardMovedOnBoardEvent event) {

        Set<ConfluenceUser> watchers = Sets.newHashSet();

        if (event.isNotify() && event.getFromKey() != null) {

            // The acting user is read from the request thread so the actor can be left out of the
            // watchers.
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

            List<com.atlassian.confluence.mail.notification.Notification> notifications =
                    notificationManager.getNotificationsByContent(event.getContainingObject());

            for (com.atlassian.confluence.mail.notification.Notification n : notifications) {

                // Notifications without content or without a receiver are skipped.
                if (n.getContent() != null && n.getReceiver() != null) {

                    // validateUsers compares the two names either way round, so passing the
                    // receiver's name first and the actor second still drops the actor unless own
                    // changes are notified.
                    if (validateUsers(n.getReceiver().getName(), currentUser)) {
                        // The user is fetched again by name so that the set holds ConfluenceUser
                        // objects.
                        watchers.add(userAccessor.getUserByName(n.getReceiver().getName()));
                    }
                }

            }

            return watchers;

        }


        return watchers;
    }
    
    /**
     * AdhocListsUtils.toLabelList parses the destination key into labels, and only labels in the
     * PERSONAL namespace count. Each label's owner is added unless the owner is null or is the
     * acting user while own changes are not notified.
     */
    private Set<ConfluenceUser> getUsersFromKey(String toKey) {

        String currentUserName = AuthenticatedUserThreadLocal.getUsername();

        Set<ConfluenceUser> users = Sets.newHashSet();

        for (Label label : AdhocListsUtils.toLabelList(toKey)) {
            if (label.getNamespace() == Namespace.PERSONAL) {
                ConfluenceUser user = label.getOwnerUser();
                if (user != null && validateUsers(currentUserName, user))
                    users.add(user);
            }
        }

        return users;
    }
    
    /**
     * Returns false only when the user is the named one and global config disables own-change
     * notices. For example, with actor "editor" and notifyOwnChanges false, user "editor" gives
     * false and user "reader" gives true. The config is loaded on every call.
     */
    private boolean validateUsers(String currentUserName, ConfluenceUser user) {
        return !user.getName().equals(currentUserName)
                || globalConfigManager.loadGlobalConfig().isNotifyOwnChanges();
    }

    //the id of the card is the id of the page, so there is a getPage internally for the given id
    private AbstractPage getPageFromCard(Card card) {

        // A null or empty id yields null without a lookup, and a non-numeric id is logged and also
        // yields null. Any other id returns whatever the page manager finds for that numeric id.
        if (TextUtils.stringSet(card.getId())) {
            try {
                return pageManager.getAbstractPage(Long.parseLong(card.getId()));
            } catch (NumberFormatException nfe) {
                log.error("Error getting the content with id: " + card.getId());
                return null;
            }
        }

        return null;
    }

    private Map<ConfluenceUser,Notification> buildMyworkNotifications(CardMovedOnBoardEvent event, List<ConfluenceUser> watchers) {

        Map<ConfluenceUser,Notification> notifications = Maps.newHashMap();

        // The icon URL is the same for every recipient, so it is built once from the global base
        // URL.
        String itemIconUrl = settingsManager.getGlobalSettings().getBaseUrl()+ "/download/resources/com.brineren.adhoccanvas:boardresources/images/comalacanvas16.png";

        // The message text depends only on the event and the actor, not on the recipient, so one
        // instance serves every notification.
        CardsMovedEventMessage message = new CardsMovedEventMessage(event);

        // The actor's avatar becomes each notification's icon, whoever receives it.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        for(ConfluenceUser user:watchers) {
            // This action name follows the same from-key rule as the email template choice.
            String cardAction = event.getFromKey() != null ? "cardmoved" : "cardadded";

            // The global id joins the host application id with the current time in milliseconds,
            // read afresh for each notification. The item URL is the base URL plus the container's
            // URL path.
            Notification notification = new NotificationBuilder()
                    .application("com.brineren.adhoccanvas.mywork")
                    .title(message.title)
                    .itemTitle(message.itemTitle)
                    .itemUrl(settingsManager.getGlobalSettings().getBaseUrl()+event.getContainingObject().getUrlPath())
                    .itemIconUrl(itemIconUrl)
                    .description(message.description)
                    .entity("board")
                    .action(cardAction)
                    .globalId("appId="+hostApplication.getId().get()+"&entity=board&id="+new Date().getTime())
                    .iconUrl(getUserAvatarUrl(currentUser))
                    .applicationLinkId(hostApplication.getId().get())
                    .createNotification();

            // Each recipient maps to its own Notification instance, although every instance has
            // the same content.
            notifications.put(user, notification);

        }

        return notifications;

    }

    /**
     * A null user gets the default picture path. Either way the path is appended to the global
     * base URL, for example base URL + "/images/icons/profilepics/default.gif".
     */
    protected String getUserAvatarUrl(ConfluenceUser user) {
        String pictureUrl = "/images/icons/profilepics/default.gif";  // The default image to revert to.

        if (user != null)
            pictureUrl = userAccessor.getUserProfilePicture(user).getUriReference();

        return settingsManager.getGlobalSettings().getBaseUrl() +pictureUrl;
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering stops cardMoved from receiving events once the bean is disposed of.
        eventPublisher.unregister(this);
    }

    /**
     * The class is non-static, so it uses the outer i18nResolver and userAccessor; the constructor
     * fills all three final texts in one pass.
     */
    public class CardsMovedEventMessage {

        final String title, itemTitle, description;

        public CardsMovedEventMessage(CardMovedOnBoardEvent event) {

            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

            // The moved key is the default, and it is swapped for the added key when the event has
            // no from key.
            String titleKey = "com.brineren.adhoccanvas.mywork.board.cardmoved.owntitle";
            if (event.getFromKey() == null) {
                titleKey = "com.brineren.adhoccanvas.mywork.board.cardadded.owntitle";
            }
            // Title arguments in order: the actor's full name, the card title, the board's
            // containing-object title.
            this.title = i18nResolver.getText(titleKey, new Serializable[]{currentUser.getFullName(), event.getCard().getTitle(), event.getContainingObject().getTitle()});

            // The from and to titles are resolved before the branches below so that "@name" titles
            // appear as full names in the descriptions.
            Map<String, String> containerTitles = this.processContainerTitles(event);

            /* if a page card has been moved */
            if (event.getCard().getId() != null) {
                // Only null is tested here, so an empty id still takes the page branch, unlike the
                // stringSet checks elsewhere.
                if (event.getFromKey() != null) {
                    this.description = i18nResolver.getText("adhoccanvas.notification.page.was.moved.from.container.to.container", new Serializable[]{event.getCard().getTitle(),
                                    containerTitles.get("fromTitle"),containerTitles.get("toTitle")});
                    this.itemTitle = i18nResolver.getText("com.brineren.adhoccanvas.mywork.board.pagemoved.itemTitle", new Serializable[]{event.getCard().getTitle(), event.getContainingObject().getTitle()});
                } else {
                    this.description = i18nResolver.getText("adhoccanvas.notification.page.was.added.to.container", new Serializable[]{event.getCard().getTitle(), containerTitles.get("toTitle")});
                    this.itemTitle = i18nResolver.getText("com.brineren.adhoccanvas.mywork.board.pageadded.itemTitle", new Serializable[]{event.getCard().getTitle(), event.getContainingObject().getTitle()});
                }

            /* if a text card has been moved */
            } else {
                // A text card uses the card message keys in the same way: the from key chooses
                // between the moved texts and the added texts.
                if (event.getFromKey() != null) {
                    this.description = i18nResolver.getText("adhoccanvas.notification.card.was.moved.from.container.to.container", new Serializable[]{event.getCard().getTitle(),
                                    containerTitles.get("fromTitle"),containerTitles.get("toTitle")});
                    this.itemTitle = i18nResolver.getText("com.brineren.adhoccanvas.mywork.board.cardmoved.itemTitle", new Serializable[]{event.getCard().getTitle(), event.getContainingObject().getTitle()});
                } else {
                    this.description = i18nResolver.getText("adhoccanvas.notification.card.was.added.to.container", new Serializable[]{event.getCard().getTitle(), containerTitles.get("toTitle")});
                    this.itemTitle = i18nResolver.getText("com.brineren.adhoccanvas.mywork.board.cardadded.itemTitle", new Serializable[]{event.getCard().getTitle(), event.getContainingObject().getTitle()});

                }
            }

        }

        // Replaces "@username" container titles with the user's full name
        private Map<String, String> processContainerTitles(CardMovedOnBoardEvent event) {

            // The map always holds both keys; a null from title, as for an added card, stays null.
            Map<String, String> titles = new HashMap<String, String>();

            titles.put("fromTitle", event.getFromTitle());
            titles.put("toTitle", event.getToTitle());

            // Replacing the value of an existing key while iterating the key set is not a
            // structural change, so the loop can update in place.
            for (String key : titles.keySet()) {
                String title = titles.get(key);
                // For a title such as "@editor", the name after the "@" is looked up; the title
                // becomes the full name only if the user exists and has a non-empty full name,
                // otherwise it stays as given.
                if (TextUtils.stringSet(title) && title.startsWith("@")) {
                    ConfluenceUser user = userAccessor.getUserByName(title.substring(1));
                    if (user != null && TextUtils.stringSet(user.getFullName()))
                        titles.put(key, user.getFullName());
                }
            }

            return titles;
        }

    }

}
