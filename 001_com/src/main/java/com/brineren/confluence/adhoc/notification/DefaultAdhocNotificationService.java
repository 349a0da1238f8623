/*
 * Builds HTML notification emails for Confluence users and hands each one to the Galdalin queue as
 * a "mail" task instead of sending it inline. Recipients come from getContentWatchers or from the
 * caller. sendEmail and sendSimpleEmail fill one Velocity context and walk the recipients,
 * dropping users without the permission (sendEmail only), an opted-out sender and users without an
 * address, then call sendMail for each one left. sendMail renders the template and attaches the
 * sender's avatar and a page or blog icon as inline parts. Nothing is sent without a default SMTP
 * server, and the MIME type map is static and loaded once.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.jmx.JmxSMTPMailServer;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultAdhocNotificationService implements AdhocNotificationService {

    private static final Logger log = LoggerFactory.getLogger(DefaultAdhocNotificationService.class);

    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final FormatSettingsManager formatSettingsManager;
    private final PersonalInformationManager personalInformationManager;
    private final AttachmentManager attachmentManager;
    private final GaldalinQueueService galdalinQueueService;
    private final PermissionManager permissionManager;
    private final NotificationManager notificationManager;
    private final ComalaI18nBean comalaI18nBean;
    private final VelocityHelperService velocityHelperService;

    public DefaultAdhocNotificationService(
        final @ComponentImport PageManager pageManager,
        final @ComponentImport UserAccessor userAccessor,
        final @ComponentImport FormatSettingsManager formatSettingsManager,
        final @ComponentImport PersonalInformationManager personalInformationManager,
        final @ComponentImport AttachmentManager attachmentManager,
        final GaldalinQueueService galdalinQueueService,
        final @ComponentImport PermissionManager permissionManager,
        final @ComponentImport NotificationManager notificationManager,
        final ComalaI18nBean comalaI18nBean,
        final @ComponentImport VelocityHelperService velocityHelperService
    ) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
        this.personalInformationManager = personalInformationManager;
        this.attachmentManager = attachmentManager;
        this.galdalinQueueService = galdalinQueueService;
        this.permissionManager = permissionManager;
        this.notificationManager = notificationManager;
        this.comalaI18nBean = comalaI18nBean;
        this.velocityHelperService = velocityHelperService;
    }

    /**
     * Shared MIME lookup keyed by file name; createDataSource uses it to type the inline images,
     * so its entries decide the Content-Type of each icon and avatar part.
     */
    private static final MimetypesFileTypeMap fileTypeMap;

    static {
        fileTypeMap = new MimetypesFileTypeMap();
        // The extra types come from the /mime.types resource resolved relative to
        // BootstrapManager; an IOException while reading becomes a RuntimeException, which fails
        // class initialisation so no instance of this service can be created.
        try {
            fileTypeMap.addMimeTypes(IOUtils.toString(BootstrapManager.class.getResourceAsStream("/mime.types")));
        } catch (IOException e) {
            throw new RuntimeException("Unable to load mime types");
        }
    }

    /**
     * Gathers notification entries for the page, then optionally the space-wide entries (type
     * null) plus blog entries when the page is a BlogPost, then any entries from following
     * updator. It resolves each receiver by name and then adds the non-null extra users. Exclusion
     * always wins: with page watcher A, follower B, usersToExclude [B] and extras [C, null, B],
     * the result is {A, C}. The HashSet drops duplicates, such as a user who watches both the page
     * and the space.
     */
    @Override
    public Set<ConfluenceUser> getContentWatchers(final AbstractPage page, final ConfluenceUser updator, final boolean includeSpaceWatchers, final Collection<ConfluenceUser> usersToExclude, final Collection<ConfluenceUser> extraUsersToInclude) {


        // The list returned here is extended in place with addAll below, so it must be modifiable.
        List<Notification> notifications = notificationManager.getNotificationsByContent(page);
        if (includeSpaceWatchers) {
            notifications.addAll(notificationManager.getNotificationsBySpaceAndType(page.getSpace(), null));
            if (page instanceof BlogPost) {
                notifications.addAll(notificationManager.getNotificationsBySpaceAndType(page.getSpace(), ContentTypeEnum.BLOG));
            }
        }

        if (updator != null) {
            notifications.addAll(notificationManager.findNotificationsByFollowing(updator));
        }

        final Set<ConfluenceUser> watchers = new HashSet<>();

        for (final Notification notification : notifications) {
            // Receivers are resolved again by name; a name that no longer maps to a user yields
            // null and is skipped.
            final ConfluenceUser user = userAccessor.getUserByName(notification.getReceiver().getName());

            if (user != null && (usersToExclude == null || !usersToExclude.contains(user))) {
                watchers.add(user);
            }
        }

        if (extraUsersToInclude != null) {
            extraUsersToInclude.stream().filter(Objects::nonNull).forEach(extraUser -> {
                if (usersToExclude == null || !usersToExclude.contains(extraUser)) {
                    watchers.add(extraUser);
                }
            });


        }
        return watchers;
    }

    /**
     * Defaults to VIEW permission and, through the three-argument overload, to the user bound to
     * the current thread as sender.
     */
    @Override
    public void sendEmail(final com.brineren.confluence.adhoc.notification.model.Notification emailParams, final Set<ConfluenceUser> users) {
        sendEmail(emailParams, users, Permission.VIEW);
    }

    /**
     * Page-free variant: no entity is loaded, so there is no permission check, the context lacks
     * ceo, space and tinyUrl, and sendMail gets null content and adds no page or blog icon.
     */
    @Override
    public void sendSimpleEmail(final com.brineren.confluence.adhoc.notification.model.Notification emailParams, final Set<ConfluenceUser> users, final ConfluenceUser sender) {
        SMTPMailServer mailServer = getMailServer();

        if (mailServer != null) {

            ConfluenceUser user = null;

            // A sender counts only when present and not recognised by isWorkflowsUser. Otherwise
            // user stays null, which leaves sender and user empty in the context, skips the
            // own-actions check, omits the avatar and makes the from name fall back to the
            // workflow thread user or the anonymous name.
            if (sender != null && !WorkflowsFeatureManagerImpl.isWorkflowsUser(sender.getName())) {
                user = sender;
            }

            // generic conf settings
            TimeZone timeZone = TimeZone.getInstance("");
            // One formatter is built for the whole batch, so every recipient's mail formats dates
            // with the same settings.
            DateFormatter dateFormatter = new DateFormatter(timeZone, formatSettingsManager, null);

            Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

            velocityContext.put("sender", user);
            velocityContext.put("dateFormatter", dateFormatter);
            velocityContext.put("mode", "email");
            velocityContext.put("user", user);

            String baseUrl = getBaseUrl();
            velocityContext.put("baseurl", baseUrl);

            velocityContext.put("body", emailParams.getBody(com.brineren.confluence.adhoc.notification.model.Notification.MessageSystem.EMAIL));
            velocityContext.put("subject", emailParams.getSubject());
            // Caller-supplied properties go in after the fixed keys, so one named like subject or
            // body replaces the value set above; receivingUser is still set per recipient later
            // and wins.
            velocityContext.putAll(emailParams.getContextProperties());

            // The same context map is reused for every recipient. receivingUser is overwritten
            // each time and the template is rendered inside sendMail before the next iteration, so
            // each body is built for its own recipient.
            for (ConfluenceUser recipient : users) {

                // skip the sender if they do not want to be notified about their own actions
                if (user != null && recipient.getName().equals(user.getName()) && !getUserNotifyOwnActions(user)) {
                    continue;
                }

                String receivingUserEmail = recipient.getEmail();

                // A blank address is logged and skipped; a failure while building one message is
                // logged and the loop carries on with the other recipients.
                if (StringUtils.isNotBlank(receivingUserEmail)) {

                    velocityContext.put("receivingUser", recipient);

                    try {
                        sendMail(null, user, velocityContext, receivingUserEmail, emailParams);
                    } catch (MailException | MessagingException | IOException e) {
                        log.error("Error sending email", e);
                    }
                } else {
                    log.warn("user: " + recipient + " does not have an email address configured, could not send Comala Workflows email");
                }
            }
        }
    }

    /**
     * Uses the user from AuthenticatedUserThreadLocal as sender; when that is null the mail
     * carries no personal sender.
     */
    @Override
    public void sendEmail(final com.brineren.confluence.adhoc.notification.model.Notification emailParams, final Set<ConfluenceUser> users, final Permission permission) {

        sendEmail(emailParams, users, permission, AuthenticatedUserThreadLocal.get());
    }

    /**
     * emailParams must carry the id of an existing page or blog post, because the result is cast
     * to AbstractPage and its space is read at once. Otherwise the flow matches sendSimpleEmail,
     * with the page added to the context and used for the permission checks and the content icon.
     */
    @Override
    public void sendEmail(final com.brineren.confluence.adhoc.notification.model.Notification emailParams, final Set<ConfluenceUser> users, final Permission permission, final ConfluenceUser sender) {

        SMTPMailServer mailServer = getMailServer();

        if (mailServer != null) {

            AbstractPage page = (AbstractPage) pageManager.getById(emailParams.getEntityId());

            ConfluenceUser user = null;

            if (sender != null && !WorkflowsFeatureManagerImpl.isWorkflowsUser(sender.getName())) {
                user = sender;
            }

            // generic conf settings
            TimeZone timeZone = TimeZone.getInstance("");
            DateFormatter dateFormatter = new DateFormatter(timeZone, formatSettingsManager, null);

            Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

            velocityContext.put("sender", user);
            velocityContext.put("ceo", page);
            velocityContext.put("space", page.getSpace());
            velocityContext.put("dateFormatter", dateFormatter);
            velocityContext.put("mode", "email");
            velocityContext.put("user", user);

            String baseUrl = getBaseUrl();

            velocityContext.put("baseurl", baseUrl);
            // Short link to the page; getBaseUrl has removed a trailing slash, so "/x/" joins
            // without doubling it.
            velocityContext.put("tinyUrl", baseUrl + "/x/" + new TinyUrl(page.getId()).getIdentifier());
            velocityContext.put("body", emailParams.getBody(com.brineren.confluence.adhoc.notification.model.Notification.MessageSystem.EMAIL));
            velocityContext.put("subject", emailParams.getSubject());
            velocityContext.putAll(emailParams.getContextProperties());

            // permission must not be null, since equals is called on it for each recipient; an
            // empty users set sends nothing.
            for (ConfluenceUser recipient : users) {

                // skip recipients without the permission: ADMINISTER is checked on the space, others on the page
                if (permission.equals(Permission.ADMINISTER) ? !permissionManager.hasPermission(recipient, permission, page.getSpace()) : !permissionManager.hasPermission(recipient, permission, page)) {
                    continue;
                }

                // skip the sender if they do not want to be notified about their own actions
                if (user != null && recipient.getName().equals(user.getName()) && !getUserNotifyOwnActions(user)) {
                    continue;
                }

                String receivingUserEmail = recipient.getEmail();

                if (StringUtils.isNotBlank(receivingUserEmail)) {

                    velocityContext.put("receivingUser", recipient);

                    try {
                        sendMail(page, user, velocityContext, receivingUserEmail, emailParams);
                    } catch (MailException | MessagingException | IOException e) {
                        log.error("Error sending email", e);
                    }
                } else {
                    log.warn("user: " + recipient + " does not have an email address configured, could not send Comala Workflows email");
                }
            }
        }
    }

    /**
     * Returns the default SMTP server from MailFactory; both send paths treat null as "send
     * nothing" and return silently, and sendMail relies on that check having passed.
     */
    @Override
    public SMTPMailServer getMailServer() {
        return MailFactory.getServerManager().getDefaultSMTPMailServer();
    }

    /**
     * Strips a single trailing slash: a base URL ending in "/wiki/" ends in "/wiki" afterwards,
     * while one ending in "//" keeps one slash. A null or blank value is returned as is.
     */
    protected String getBaseUrl() {
        String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();

        if (StringUtils.isNotBlank(domainName) && domainName.endsWith("/")) {
            domainName = domainName.substring(0, domainName.length() - 1);
        }
        return domainName;
    }


    /**
     * Builds one HTML email for one address. The from address is the server's default, the from
     * name comes from getServerFromName, and the body is the rendered template. ceo may be null
     * and user may be null; each null just drops the matching inline image.
     */
    private void sendMail(ContentEntityObject ceo, ConfluenceUser user, Map<String, Object> velocityContext, String receivingUserEmail,
                          com.brineren.confluence.adhoc.notification.model.Notification emailParams) throws MessagingException, IOException, MailException {

        // Rendered against the context as it stands now, which is why callers set receivingUser
        // just before calling; the subject is used raw and is not passed through Velocity.
        String body = this.velocityHelperService.getRenderedTemplate(emailParams.getTemplateLocation(), velocityContext);
        String subject = emailParams.getSubject();

        Email email = new Email(receivingUserEmail);
        email.setFrom(getMailServer().getDefaultFrom());
        email.setFromName(getServerFromName(user));

        email.setSubject(subject);
        email.setBody(body);
        email.setMimeType("text/html");

        // "related" lets the HTML body reference the inline parts by Content-ID, such as
        // cid:avatar for the sender image.
        MimeMultipart multipart = new MimeMultipart("related");

        if (user != null) {
            MimeBodyPart avatarBodyPart = new MimeBodyPart();

            avatarBodyPart.setDataHandler(createAvatarDataHandler(user));
            avatarBodyPart.setHeader("Content-ID", "<avatar>");

            multipart.addBodyPart(avatarBodyPart);
        }

        if (ceo != null) {
            // Only content of type page or blogpost gets an icon; any other type adds no image
            // part.
            if ("page".equals(ceo.getType())) {
                addClasspathImageToMultiPart(multipart, "page-icon", "/templates/adhocworkflows/images/docs_16.gif");
            }
            if ("blogpost".equals(ceo.getType())) {
                addClasspathImageToMultiPart(multipart, "blogpost-icon", "/templates/adhocworkflows/images/blogentry_16.gif");
            }
        }

        email.setMultipart(multipart);

        if (log.isDebugEnabled())
            log.debug("sending email, subject: " + subject + " to: " + receivingUserEmail);
        // The send itself is queued: the intersection cast makes the lambda both a Task and
        // Serializable, and because it captures item, serialising the task also serialises the
        // Email and its MIME parts.
        SingleMailQueueItem item = new SingleMailQueueItem(email);
        galdalinQueueService.addTask("mail", (Task & Serializable) () -> item.send());
    }

    /**
     * Fills the server's from-name pattern, or "${fullname} (Confluence)" when there is no server.
     * ${fullname} becomes the sender's full name, else the workflow thread user's, else the
     * anonymous text. ${email} becomes the sender's address or an empty string, and
     * ${email.hostname} becomes the part after "@". For pattern "${fullname} via
     * ${email.hostname}", full name F and address x@host, the result is "F via host".
     */
    @Override
    public String getServerFromName(final ConfluenceUser sendingUser) {
        String from = "${fullname} (Confluence)";
        // The default server must be a JmxSMTPMailServer, else this cast throws
        // ClassCastException.
        JmxSMTPMailServer server = (JmxSMTPMailServer) this.getMailServer();
        if (server != null) {
            from = server.getFromName();
        }

        String name;
        if (sendingUser != null) {
            name = sendingUser.getFullName();

        } else if (WorkflowAuthenticatedUserThreadLocal.get() != null) {
            name = WorkflowAuthenticatedUserThreadLocal.get().getFullName();

        } else {
            name = comalaI18nBean.getText("anonymous.name");
        }

        String emailAddress = sendingUser != null ? sendingUser.getEmail() : "";
        // With no "@", indexOf gives -1, so substring(0) keeps the whole address as the hostname.
        String hostname = sendingUser != null && StringUtils.isNotBlank(emailAddress) ? emailAddress.substring(emailAddress.indexOf("@") + 1) : "";

        // A null from-name on the server becomes an empty string, so the result is then empty.
        from = StringUtils.replace(StringUtils.defaultString(from), "${fullname}", name);
        from = StringUtils.replace(from, "${email}", emailAddress);
        from = StringUtils.replace(from, "${email.hostname}", hostname);

        return from;
    }

    @Override
    public boolean getUserNotifyOwnActions(final ConfluenceUser user) {
        // Returns the user's "confluence.prefs.notify.for.my.own.actions" preference;
        // false when the user, the property set or the key is missing
        if (user == null) {
            return false;
        }

        PropertySet props = userAccessor.getPropertySet(user);
        if (props == null) {
            return false;
        }

        boolean userOwnActionsPropertyExist = props.exists("confluence.prefs.notify.for.my.own.actions");

        if (!userOwnActionsPropertyExist) {
            log.error("Avoiding Runtime Exception: User [" + user.getName() + "] notify own actions property does not exist as key in the Confluence cache...");
            return false;
        }

        return userAccessor.getPropertySet(user).getBoolean("confluence.prefs.notify.for.my.own.actions");
    }

    /**
     * Reads a plugin classpath image into memory and adds it as an inline part whose Content-ID
     * wraps the given id in angle brackets, so page-icon becomes <page-icon>.
     */
    private void addClasspathImageToMultiPart(MimeMultipart multipart, String contentId, String pathToImage) throws MessagingException {

        MimeBodyPart imagePart = new MimeBodyPart();

        imagePart.setDataHandler(new DataHandler(createClasspathDataSource(pathToImage)));
        imagePart.setHeader("Content-ID", "<" + contentId + ">");

        multipart.addBodyPart(imagePart);
    }

    /**
     * Order: no property set, or no picture, uses the default servlet image. A path under the
     * built-in profilepics folder is read from the servlet context. Any other value is looked up
     * as an attachment name on the user's personal information, and the default servlet image is
     * used when no such attachment exists.
     */
    private DataHandler createAvatarDataHandler(final ConfluenceUser user) throws MessagingException, IOException {

        PropertySet propertySet = userAccessor.getPropertySet(user);

        if (propertySet == null) {
            return createServletContextDataHandler("/images/icons/profilepics/default.png");
        }

        String profilePicture = propertySet.getString("confluence.user.profile.picture");

        if (profilePicture == null) {
            return createServletContextDataHandler("/images/icons/profilepics/default.png");
        } else if (profilePicture.startsWith("/images/icons/profilepics/")) {
            return createServletContextDataHandler(profilePicture);
        } else {
            PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(user);
            Attachment attachment = attachmentManager.getAttachment(personalInformation, profilePicture);

            if (attachment != null) {
                // ByteArrayDataSource copies the bytes before try-with-resources closes the
                // stream, so the handler stays usable after this returns.
                try (InputStream data = attachmentManager.getAttachmentData(attachment)) {
                    return new DataHandler(new ProfileImageDataSource(new ByteArrayDataSource(data, attachment.getMediaType())));
                }
            }
        }

        // Reached only when a custom picture name has no matching attachment.
        return createServletContextDataHandler("/images/icons/profilepics/default.png");
    }

    /**
     * Wraps the source so the part is named avatar; it serves both the default and the built-in
     * avatar images.
     */
    private DataHandler createServletContextDataHandler(String pathToImage) {
        DataSource fileDataSource = createServletContextDataSource(pathToImage);
        return new DataHandler(new ProfileImageDataSource(fileDataSource));
    }

    /**
     * @param pathToImage absolute path to image e.g. /images/icons/profilepics/default-space-logo.png
     */
    private DataSource createServletContextDataSource(String pathToImage) {

        // Needs a servlet context bound to the current thread by ServletContextThreadLocal; the
        // path is resolved against that context, not the classpath.
        InputStream servletContextStream = ServletContextThreadLocal.getContext().getResourceAsStream(pathToImage);

        return createDataSource(pathToImage, servletContextStream);
    }

    /**
     * @param pathToImage absolute classpath path to image
     */
    private DataSource createClasspathDataSource(String pathToImage) {

        // Resolved against this class, so an absolute path like the icon paths in sendMail is read
        // from the plugin's own resources.
        InputStream classLoaderStream = DefaultAdhocNotificationService.class.getResourceAsStream(pathToImage);

        return createDataSource(pathToImage, classLoaderStream);
    }

    /**
     * Reads the stream fully into memory and closes it. The MIME type is looked up from the last
     * path segment, so docs_16.gif is typed by its extension; an IOException is printed and leaves
     * the result null.
     */
    private DataSource createDataSource(String imagePath, final InputStream inputStream) {
        DataSource dataSource = null;
        String filename = StringUtils.substringAfterLast(imagePath, "/");
        String mimeType = fileTypeMap.getContentType(filename);
        try (InputStream in = inputStream) {
            dataSource = new ByteArrayDataSource(in, mimeType);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return dataSource;
    }

    /**
     * Delegating data source that always reports the name "avatar".
     */
    private static class ProfileImageDataSource implements DataSource {

        private final DataSource delegate;

        public ProfileImageDataSource(DataSource delegate) {
            this.delegate = delegate;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return delegate.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        @Override
        public String getContentType() {
            return delegate.getContentType();
        }

        @Override
        public String getName() {
            return "avatar";
        }
    }
}
