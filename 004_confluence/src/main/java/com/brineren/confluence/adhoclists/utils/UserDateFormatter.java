/*
 * Formats a date as a friendly, relative text for the current user and translates it through
 * ComalaI18nBean. Each call to formatFriendlyDate builds a FriendlyDateFormatter from the
 * request's reference time and a DateFormatter. That DateFormatter uses the signed-in user's
 * preferred time zone, or a default zone for anonymous requests.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.datetime.FriendlyDateFormatter;
import com.atlassian.confluence.core.datetime.RequestTimeThreadLocal;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.Message;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.brineren.confluence.i18n.ComalaI18nBean;

import java.util.Date;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class UserDateFormatter {
   private final FormatSettingsManager formatSettingsManager;
   private final LocaleManager localeManager;
   private final UserAccessor userAccessor;
   private final TimeZoneManager timeZoneManager;

   /**
    * Spring injects the four Confluence services as imported components, and they are held final.
    */
   public UserDateFormatter(
           @ComponentImport FormatSettingsManager formatSettingsManager,
           @ComponentImport LocaleManager localeManager,
           @ComponentImport UserAccessor userAccessor,
           @ComponentImport TimeZoneManager timeZoneManager) {
      this.formatSettingsManager = formatSettingsManager;
      this.localeManager = localeManager;
      this.userAccessor = userAccessor;
      this.timeZoneManager = timeZoneManager;
   }

   /**
    * The formatter returns a message key with arguments rather than finished text, so
    * ComalaI18nBean resolves that key into the displayed string.
    */
   public String formatFriendlyDate(final Date date) {
      final Message message = getPageDateFormatter().getFormatMessage(date);
      return ComalaI18nBean.getComalaI18nBean().getText(message.getKey(), message.getArguments());
   }

   private FriendlyDateFormatter getPageDateFormatter() {
      // Rebuilt per call so the relative reference point is the time held for the current request
      // on this thread, or now if none is set.
      return new FriendlyDateFormatter(RequestTimeThreadLocal.getTimeOrNow(), getDateFormatter());
   }

   private DateFormatter getDateFormatter() {
      return new DateFormatter(getTimeZone(), formatSettingsManager, localeManager);
   }

   private TimeZone getTimeZone() {
      final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

      // No authenticated user on this thread, such as an anonymous view, means there are no
      // preferences to read.
      if (Objects.isNull(confluenceUser)) {
         return getDefaultTimeZone();
      }

      return userAccessor.getConfluenceUserPreferences(confluenceUser).getTimeZone();
   }

   //Falls back to the JVM default time zone when no TimeZoneManager is available
   private TimeZone getDefaultTimeZone() {
      // Either branch passes only the zone ID into TimeZone.getInstance.
      return timeZoneManager == null ? TimeZone.getInstance(java.util.TimeZone.getDefault().getID()) : TimeZone.getInstance(timeZoneManager.getDefaultTimeZone().getID());
   }

}
