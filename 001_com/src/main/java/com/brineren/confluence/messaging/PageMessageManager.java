package com.brineren.confluence.messaging;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.setup.xstream.ConfluenceXStreamManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.Group;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.UsersListResolver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stores messages as XML content properties. Page messages live on the page under a fixed key per
 * view. User messages live on the user's personal information, under the view key followed by the
 * page id.
 */
@Component
public class PageMessageManager {
    private static final Logger log = LoggerFactory.getLogger(PageMessageManager.class);

    public static final RenderMode RENDER_MODE = RenderMode.suppress(256L);
    /**
     * This prefix also starts the draft and published keys. removeUserMessages deletes each of the
     * three keys by exact name.
     */
    private static final String MESSAGE_KEY_BOTH = "com.brineren.message.";
    private static final String MESSAGE_KEY_PUBLISHED = "com.brineren.message.published.";
    private static final String MESSAGE_KEY_DRAFT= "com.brineren.message.draft.";

    private final ComalaPropertiesSetManager contentPropertyManager;
    private final PersonalInformationManager personalInformationManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final UserAccessor userAccessor;
    private final UsersListResolver usersListResolver;

    private final ConfluenceXStreamManager confluenceXStreamManager;
    private final EntityManagerProvider entityManagerProvider;

    public PageMessageManager(
            ComalaPropertiesSetManager contentPropertyManager,
            @ComponentImport PersonalInformationManager personalInformationManager,
            @ComponentImport WikiStyleRenderer wikiStyleRenderer,
            @ComponentImport UserAccessor userAccessor,
            UsersListResolver usersListResolver,
            @ComponentImport ConfluenceXStreamManager confluenceXStreamManager,
            @ComponentImport EntityManagerProvider entityManagerProvider) {
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.userAccessor = userAccessor;
        this.usersListResolver = usersListResolver;
        this.confluenceXStreamManager = confluenceXStreamManager;
        this.entityManagerProvider = entityManagerProvider;
    }

    /**
     * Sets a message for the page.
     *
     * @param title The title of the message
     * @param message The text of the message
     * @param style The style (see Message.MacroParamStyle)
     * @param ttlInSeconds The time to live for the message (0 means it
     *        will be shown only once)
     */
    public void setMessage(AbstractPage page, String title, String message, String style, long ttlInSeconds) {
        setMessage(page, title, message, style, ttlInSeconds, null);
    }

    /**
     * Sets a message for the page and a specific user.
     *
     * @param title The title of the message
     * @param message The text of the message
     * @param style The style (see Message.MacroParamStyle)
     * @param ttlInSeconds The time to live for the message (0 means
     *        it will be shown only once)
     */
    public void setMessage(AbstractPage page, String title, ConfluenceUser user, String message, String style, long ttlInSeconds) {
        setMessage(page, title, user, message, style, ttlInSeconds, null);
    }

    /**
     * Sets a message for the page.
     *
     * @param title The title of the message
     * @param message The text of the message
     * @param style The style (see Message.MacroParamStyle)
     * @param ttlInSeconds The time to live for the message (0 means it
     *        will be shown only once)
     * @param view The view mode (published, draft, both)
     */
    public void setMessage(AbstractPage page, String title, String message, String style, long ttlInSeconds, String view) {
        if(view == null) {
            view = Message.MessageView.BOTH.name;
        }

        String rawMessage;
        // A blank message is stored as an empty string instead of removing the property.
        // getCeoMessage reads that as no message, so this clears the slot.
        if(StringUtils.isNotBlank(message)) {
            rawMessage = makeMessageXml(title, message, style, ttlInSeconds, view);
        } else {
            rawMessage = "";
        }

        if(log.isDebugEnabled()) {
            log.debug("Set message: " + title +"/"+ message);
        }
        // One message per view per page; a new one overwrites the old. The page key carries no
        // page id because the property sits on the page itself.
        contentPropertyManager.setTextProperty(page, makeKey(view), rawMessage);
    }

    /**
     * Sets a message for the page and a specific user.
     *
     * @param title The title of the message
     * @param message The text of the message
     * @param style The style (see Message.MacroParamStyle)
     * @param ttlInSeconds The time to live for the message (0 means
     *        it will be shown only once)
     * @param view The view mode (published, draft, both)
     */
    public void setMessage(AbstractPage page, String title, ConfluenceUser user, String message, String style, long ttlInSeconds, String view) {
        // Group members whose names do not resolve reach here as null and are skipped.
        if(user == null) {
            log.error("Set Message action failed because user does not exist.");
            return;
        }

        // Deactivated users receive no message; only an error is logged.
        if(!userAccessor.isDeactivated(user.getName())) {

            if(view == null) {
                view = Message.MessageView.BOTH.name;
            }

            String rawMessage;
            if(StringUtils.isNotBlank(message)) {
                rawMessage = makeMessageXml(title, message, style, ttlInSeconds, view);
            } else {
                rawMessage = "";
            }

            if(log.isDebugEnabled()) {
                log.debug("Set message for USER " + user.getName() + ": " + title + "/" + message);
            }
            // The key includes the page id, so one user can hold messages for many pages, e.g.
            // "com.brineren.message.draft.12345".
            contentPropertyManager.setTextProperty(personalInformationManager.getOrCreatePersonalInformation(user), makePageKey(page, view), rawMessage);

        } else {
            log.error("Set Message action failed because user is not activated.");
        }
    }

    /**
     * Sets a message for all the enabled users of a group.
     *
     * @param title The title of the message
     * @param message The text of the message
     * @param style The style (see Message.MacroParamStyle)
     * @param ttlInSeconds The time to live for the message (0 means
     *        it will be shown only once)
     * @param view The view mode (published, draft, both)
     */
    public void setMessage(AbstractPage page, String title, Group group, String message, String style, long ttlInSeconds, String view) {
        if(log.isDebugEnabled()) {
            log.debug("Set message for GROUP (limited users defined in resolver) " + group.getName() + ": " + title + "/" + message);
        }

        // An exception stops the loop. Members processed before it keep their message.
        try {
            Iterable<String> members = usersListResolver.getUsersFromGroup(group.getName(), null);

            for (String username : members) {
                ConfluenceUser user = userAccessor.getUserByName(username);
                setMessage(page, title, user, message, style, ttlInSeconds, view);
            }

        } catch(Exception e) {
            log.error("Workflow Error getting group members for group: " + group, e);
        }
    }

    /**
     * Gets the message set for the page.
     *
     * @return The message or null if it is not set
     */
    public Message getBothMessage(AbstractPage page, boolean flush) {
        return getCeoMessage(page, MESSAGE_KEY_BOTH, flush);
    }

    public Message getDraftMessage(AbstractPage page, boolean flush) {
        return getCeoMessage(page, MESSAGE_KEY_DRAFT, flush);
    }

    public Message getPublicMessage(AbstractPage page, boolean flush) {
        return getCeoMessage(page, MESSAGE_KEY_PUBLISHED, flush);
    }

    /**
     * Get the message set for the page and one user.
     *
     * @param user The current user
     * @return The message or null if it is not set
     */
    public Message getBothMessage(AbstractPage page, ConfluenceUser user, boolean flush) {
        if(user == null) {
            return null;
        }

        return getCeoMessage(personalInformationManager.getOrCreatePersonalInformation(user), getBothKey(page), flush);
    }

    public Message getDraftMessage(AbstractPage page, ConfluenceUser user, boolean flush) {
        if(user == null) {
            return null;
        }

        return getCeoMessage(personalInformationManager.getOrCreatePersonalInformation(user), getDraftKey(page), flush);
    }

    public Message getPublicMessage(AbstractPage page, ConfluenceUser user, boolean flush) {
        if(user == null) {
            return null;
        }

        return getCeoMessage(personalInformationManager.getOrCreatePersonalInformation(user), getPublichKey(page), flush);
    }

    /**
     * Removes all the page messages.
     */
    public void removePageMessages(AbstractPage page) {
        // Only page-level messages are removed here; per-user messages for the page remain.
        contentPropertyManager.removeProperty(page, MESSAGE_KEY_BOTH);
        contentPropertyManager.removeProperty(page, MESSAGE_KEY_PUBLISHED);
        contentPropertyManager.removeProperty(page, MESSAGE_KEY_DRAFT);
    }

    /**
     * Removes the personal messages of all users for the given pages.
     *
     * @param pageIds The ids of the pages for which to remove the messages.
     */
    public void removeUserMessages(List<String> pageIds) {
        // One delete per page id; an empty list does nothing. Page id 123 gives the exact keys
        // "com.brineren.message.123", "com.brineren.message.draft.123" and
        // "com.brineren.message.published.123". This matches every user's both, draft and
        // published keys for that page in one statement.
        for(String pageId : pageIds) {
            String deleteQuery =
                    "DELETE FROM OS_PROPERTYENTRY WHERE entity_key IN (?1, ?2, ?3)";
            entityManagerProvider.getEntityManager().createNativeQuery(deleteQuery)
                    .setParameter(1, MESSAGE_KEY_BOTH + pageId)
                    .setParameter(2, MESSAGE_KEY_DRAFT + pageId)
                    .setParameter(3, MESSAGE_KEY_PUBLISHED + pageId)
                    .executeUpdate();
        }
    }

    private String makeMessageXml(String title, String message, String style, long ttlInSeconds, String view) {
        // The ttl becomes an absolute expiry at the moment of writing, not at first display.
        Message daMessage = new Message(title, message, style, ttlInSeconds, view);
        // Uses the plugin class loader, the same as the fromXML call in getCeoMessage.
        return confluenceXStreamManager.getPluginXStream(getClass().getClassLoader()).toXML(daMessage);
    }

    /**
     * Case-sensitive; any value other than published or draft selects the "both" key.
     */
    private String makeKey(String view) {

        if(view.equals(Message.MessageView.PUBLISHED.name)) {
            return MESSAGE_KEY_PUBLISHED;
        } else if(view.equals(Message.MessageView.DRAFT.name)) {
            return MESSAGE_KEY_DRAFT;
        } else {
            return MESSAGE_KEY_BOTH;
        }
    }

    private String makePageKey(AbstractPage page, String view) {
        return makeKey(view) + page.getIdAsString();
    }

    private String getBothKey(AbstractPage page) {
        return MESSAGE_KEY_BOTH + page.getIdAsString();
    }

    private String getDraftKey(AbstractPage page) {
        return MESSAGE_KEY_DRAFT + page.getIdAsString();
    }

    private String getPublichKey(AbstractPage page) {
        return MESSAGE_KEY_PUBLISHED + page.getIdAsString();
    }

    /**
     * Null or blank property means no message. With flush, an expired timed message is cleared and
     * null is returned. A show-once message already marked shown is cleared but still returned on
     * that read. Without flush, expired messages are returned as stored.
     */
    private Message getCeoMessage(ContentEntityObject ceo, String key, boolean flush) {
        String rawMessage = contentPropertyManager.getTextProperty(ceo, key);

        if(rawMessage == null || rawMessage.trim().length() == 0) {
            return null;
        }

        Message message = (Message)confluenceXStreamManager.getPluginXStream(getClass().getClassLoader()).fromXML(rawMessage);

        if(flush) {
            if(message.isShowOnce()) {
                if(message.isShown()) {
                    contentPropertyManager.setTextProperty(ceo, key, null);
                }
            } else if(message.isExpired()){
                contentPropertyManager.setTextProperty(ceo, key, null);
                return null;
            }
        }

        // Only personal messages are marked shown here, and the change is written back at once.
        // The next flushed read therefore clears a show-once message. Page-level messages are not
        // marked shown by this method.
        if(ceo instanceof PersonalInformation && !message.isShown()) {
            message.setShown(true);
            contentPropertyManager.setTextProperty(ceo, key, confluenceXStreamManager.getPluginXStream(getClass().getClassLoader()).toXML(message));
        }

        // Only page-level captions get rendered. Other messages return their raw text from
        // getRenderedMessage.
        if(message.isCaption() && (ceo instanceof AbstractPage)) {
            renderMessage(message, (AbstractPage)ceo);
        }

        return message;
    }

    private void renderMessage(Message message, AbstractPage page) {
        RenderContext context = page.toPageContext();
        // The render mode is pushed onto the page's own context before conversion.
        context.pushRenderMode(RENDER_MODE);

        message.setRenderedMessage(wikiStyleRenderer.convertWikiToXHtml(context, message.getMessage()).trim());
    }
}
