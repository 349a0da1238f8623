/*
 * Sends board-related emails and mywork notifications. sendEmail builds one Velocity context per
 * call from the current user, the target page and the email's own properties. For each recipient
 * it checks the permission and the sender's own-action preference, sets receivingUser, renders the
 * template and queues an HTML multipart message with inline avatar and page-icon images on the
 * "mail" task queue. No mail is sent when no default SMTP server can be obtained.
 * sendNotifications pushes each notification through the mywork service and then publishes one
 * WatcherNotificationSentEvent.
 */
package com.brineren.confluence.adhoclists.boards.notification;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.jmx.JmxSMTPMailServer;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.events.WatcherNotificationSentEvent;
import com.brineren.confluence.adhoclists.boards.notification.model.AdhocEmail;
import com.brineren.confluence.adhoclists.mywork.NotificationServiceAccessor;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAdhocCanvasNotificationService implements AdhocCanvasNotificationService {

   private static final Logger log = LoggerFactory.getLogger(DefaultAdhocCanvasNotificationService.class);

   private final PageManager pageManager;
   private final UserAccessor userAccessor;
   private final FormatSettingsManager formatSettingsManager;
   private final PersonalInformationManager personalInformationManager;
   private final AttachmentManager attachmentManager;
   private final MultiQueueTaskManager taskManager;
   private final PermissionManager permissionManager;
   private final NotificationServiceAccessor notificationServiceAccessor;
   private final LocaleManager localeManager;
   private final EventPublisher eventPublisher;
   private final VelocityHelperService velocityHelperService;

   public DefaultAdhocCanvasNotificationService(
         PageManager pageManager,
         UserAccessor userAccessor,
         FormatSettingsManager formatSettingsManager,
         PersonalInformationManager personalInformationManager,
         AttachmentManager attachmentManager,
         MultiQueueTaskManager taskManager,
         PermissionManager permissionManager,
         NotificationServiceAccessor notificationServiceAccessor,
         LocaleManager localeManager,
         EventPublisher eventPublisher,
         VelocityHelperService velocityHelperService) {
      this.pageManager = pageManager;
      this.userAccessor = userAccessor;
      this.formatSettingsManager = formatSettingsManager;
      this.personalInformationManager = personalInformationManager;
      this.attachmentManager = attachmentManager;
      this.taskManager = taskManager;
      this.permissionManager = permissionManager;
      this.notificationServiceAccessor = notificationServiceAccessor;
      this.localeManager = localeManager;
      this.eventPublisher = eventPublisher;
      this.velocityHelperService = velocityHelperService;
   }

   @Override
   public void sendEmail(AdhocEmail emailParams, Set<ConfluenceUser> users) {
      // This overload sends only to recipients who can view the page.
      sendEmail(emailParams, users, Permission.VIEW);
   }

   @Override
   public void sendEmail(AdhocEmail emailParams, Set<ConfluenceUser> users, Permission perm) {
      // getMailServer returns null both when no server is set up and when the lookup throws, so in
      // either case the whole call does nothing.
      if (getMailServer() != null) {
         AbstractPage page = pageManager.getAbstractPage(emailParams.getEntityId());
         ConfluenceUser user = AuthenticatedUserThreadLocal.get();
         ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(user);
         DateFormatter dateFormatter = preferences.getDateFormatter(formatSettingsManager, localeManager);
         Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
         velocityContext.put("sender", user);
         velocityContext.put("ceo", page);
         velocityContext.put("space", page != null ? page.getSpace() : null);
         velocityContext.put("dateFormatter", dateFormatter);
         velocityContext.put("mode", "email");
         velocityContext.put("user", user);

         String baseUrl = getBaseUrl();
         velocityContext.put("baseurl", baseUrl);
         // The short link is built as the base URL plus "/x/" plus the page's tiny-URL identifier;
         // it is null when the page id did not resolve.
         velocityContext.put("tinyUrl", page != null ? baseUrl + "/x/" + new TinyUrl(page.getId()).getIdentifier() : null);
         // Properties from the email are added after the defaults, so any key they share, such as
         // "mode" or "user", replaces the default value.
         velocityContext.putAll(emailParams.getContextProperties());
         for (ConfluenceUser userToSend : users) {
            // The ADMINISTER permission is checked against the page's space; every other
            // permission is checked against the page itself.
            if (perm.equals(Permission.ADMINISTER)) {
               if (!permissionManager.hasPermission(userToSend, perm, page.getSpace())) {
                  continue;
               }
            } else {
               if (!permissionManager.hasPermission(userToSend, perm, page)) {
                  continue;
               }
            }
            // The sender is skipped as a recipient unless their "notify for my own actions"
            // preference is set. With an anonymous sender, user is null and every permitted
            // recipient gets mail.
            if (user == null || !userToSend.getName().equals(user.getName())
                  || userAccessor.getPropertySet(user).getBoolean("confluence.prefs.notify.for.my.own.actions")) {
               String receivingUserEmail = userToSend.getEmail();
               // One context map is shared across the loop, so receivingUser is overwritten on
               // each pass and the template always sees the current recipient.
               velocityContext.put("receivingUser", userToSend);
               try {
                  if (getMailServer() != null ) {
                     sendMail(user, velocityContext, receivingUserEmail, emailParams);
                  }
               } catch (MessagingException | IOException e) {
                  log.error("Error sending email", e);
               }
            }
         }
      }
   }


   @Override
   public boolean isNotificationServiceAvailable() {
      // This is a probe: the accessor throws when the mywork service cannot be reached, so true is
      // returned only when the lookup completes without an exception.
      try {
         notificationServiceAccessor.getNotificationService();
         return true;
      } catch (ClassNotFoundException e) {
         log.error("cant find mywork notification service", e);
      } catch (AdhocListsException e) {
         log.error(e.getMessage());
      }
      return false;
   }

   @Override
   public void sendNotifications(Map<ConfluenceUser, Notification> users) {
      try {
         NotificationService service = notificationServiceAccessor.getNotificationService();
         // Each notification is created or updated under the user's name. The event is published
         // once, after all users; when the service is missing, nothing is sent and no event is
         // published.
         for (ConfluenceUser user : users.keySet()) {
            log.debug("sending mywork notification to " + user.getName());
            service.createOrUpdate(user.getName(), users.get(user));
         }
         eventPublisher.publish(new WatcherNotificationSentEvent());
      } catch (ClassNotFoundException | AdhocListsException e) {
         log.error("cant find mywork notification service");
      }
   }

   protected SMTPMailServer getMailServer() {
      try {
         return MailFactory.getServerManager().getDefaultSMTPMailServer();
      } catch (Exception me) {
         log.error("Error getting mail server", me);
      }

      return null;
   }

   protected String getBaseUrl() {
      String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();
      // A single trailing "/" is removed so that appending "/x/…" does not produce a double slash;
      // a null or empty setting is returned unchanged.
      if (TextUtils.stringSet(domainName) && domainName.endsWith("/")) {
         domainName = domainName.substring(0, domainName.length() - 1);
      }

      return domainName;
   }

   private void sendMail(ConfluenceUser user, Map<String, Object> velocityContext, String receivingUserEmail,
         AdhocEmail emailParams) throws MessagingException, IOException {
      // The template is rendered separately for each recipient because the context changes per
      // recipient.
      String body = velocityHelperService.getRenderedTemplate(emailParams.getTemplateLocation(), velocityContext);
      String subject = emailParams.getSubject();

      Email email = new Email(receivingUserEmail);
      email.setFrom(getMailServer().getDefaultFrom());
      email.setFromName(getServerFromName(user));
      email.setSubject(subject);
      email.setBody(body);
      email.setMimeType("text/html");

      // A "related" multipart lets the HTML body refer to the parts by Content-ID, here "avatar"
      // and "page-icon".
      MimeMultipart multipart = new MimeMultipart("related");
      MimeBodyPart avatarBodyPart = new MimeBodyPart();
      avatarBodyPart.setDataHandler(createAvatarDataHandler(user));
      avatarBodyPart.setHeader("Content-ID", "<avatar>");
      multipart.addBodyPart(avatarBodyPart);
      addImageToMultiPart(multipart, "page-icon", "/images/icons/docs_16.gif");
      email.setMultipart(multipart);

      MultiQueueTaskManager taskManager = this.taskManager;
      SingleMailQueueItem item = new SingleMailQueueItem(email);
      // The send is wrapped as a Task that is also Serializable and queued under "mail". Delivery
      // happens later on the task manager, so failures at that point never reach the catch in
      // sendEmail.
      taskManager.addTask("mail", (Task & Serializable) () -> item.send());
   }

   // Builds the sender name from the mail server's from-name pattern, falling back
   // to "${fullname} (Confluence)" when no mail server is configured.
   private String getServerFromName(ConfluenceUser sendingUser) {
      String from = "${fullname} (Confluence)";
      // A configured from-name pattern replaces the default.
      JmxSMTPMailServer server = (JmxSMTPMailServer) getMailServer();
      if (server != null) {
         from = server.getFromName();
      }

      String name = (sendingUser != null) ? sendingUser.getFullName() : ConfluenceActionSupport.getTextStatic("anonymous.name");
      String emailAddress = (sendingUser != null ? sendingUser.getEmail() : "");
      String hostname = (sendingUser != null && StringUtils.isNotBlank(emailAddress) ? emailAddress.substring(emailAddress.indexOf("@") + 1) : "");
      // defaultString turns a null pattern into "", leaving an empty sender name. For example,
      // "${fullname} via ${email.hostname}" becomes the user's full name plus " via " plus the
      // mail domain.
      from = StringUtils.replace(StringUtils.defaultString(from), "${fullname}", name);
      from = StringUtils.replace(from, "${email}", emailAddress);
      from = StringUtils.replace(from, "${email.hostname}", hostname);
      return from;
   }

   private void addImageToMultiPart(MimeMultipart multipart, String contentId, String pathToImage)
         throws MessagingException {
      MimeBodyPart imagePart = new MimeBodyPart();
      imagePart.setDataHandler(new DataHandler(createWebResourceDataSource(pathToImage)));
      imagePart.setHeader("Content-ID", "<" + contentId + ">");
      multipart.addBodyPart(imagePart);
   }


   /**
    * Avatar source order: the default icon when there is no property set or no picture; the
    * built-in icon path; the profile attachment. Returns the default icon when the attachment is missing.
    */
   private DataHandler createAvatarDataHandler(ConfluenceUser user) throws IOException {
      PropertySet propertySet = userAccessor.getPropertySet(user);
      if (propertySet == null) {
         return createWebResourceDataHandler("/images/icons/profilepics/default.png");
      }

      String profilePicture = propertySet.getString("confluence.user.profile.picture");
      if (profilePicture == null) {
         return createWebResourceDataHandler("/images/icons/profilepics/default.png");
      }

      if (profilePicture.startsWith("/images/icons/profilepics/")) {
         return createWebResourceDataHandler(profilePicture);
      }

      // The profile picture is stored as an attachment on the user's personal-information object,
      // found by the picture name.
      PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(user);
      Attachment attachment = attachmentManager.getAttachment(personalInformation, profilePicture);
      if (attachment != null) {
         return new DataHandler(new ProfileImageDataSource(
               new ByteArrayDataSource(attachmentManager.getAttachmentData(attachment), attachment.getMediaType())));
      }

      return createWebResourceDataHandler("/images/icons/profilepics/default.png");
   }

   /**
    * The MIME map is loaded once from "/mime.types" on the classpath; if reading fails, class
    * initialisation fails with a RuntimeException.
    */
   private static final MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
   static {
      try {
         fileTypeMap.addMimeTypes(IOUtils.toString(BootstrapManager.class.getResourceAsStream("/mime.types")));
      } catch (IOException e) {
         throw new RuntimeException("Unable to load mime types");
      }
   }

   private DataHandler createWebResourceDataHandler(String pathToImage) {
      DataSource fileDataSource = createWebResourceDataSource(pathToImage);
      return new DataHandler(new ProfileImageDataSource(fileDataSource));
   }

   /**
    * The content type is chosen from the file name after the last "/", such as "docs_16.gif". The
    * resource is read fully into memory before the stream closes. On IOException the trace is
    * printed and null is returned.
    */
   private DataSource createWebResourceDataSource(String pathToImage) {
      DataSource dataSource = null;
      String filename = StringUtils.substringAfterLast(pathToImage, "/");
      String mimeType = fileTypeMap.getContentType(filename);
      try {
         try (InputStream in = ServletContextThreadLocal.getContext().getResourceAsStream(pathToImage)) {
            dataSource = new ByteArrayDataSource(in, mimeType);
         }
      } catch (IOException e1) {
         e1.printStackTrace();
      }

      return dataSource;
   }

   // Delegating data source that always reports the name "avatar"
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
