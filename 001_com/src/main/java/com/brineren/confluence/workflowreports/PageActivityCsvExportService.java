/*
 * Builds a CSV activity report for a Confluence page and can store it as a per-user downloadable
 * file. The export method turns the report entries into text through the CSV generator, writes
 * that text as UTF-8 to a download resource and returns the resource path without the web app
 * context path. The generator writes one localized header row, then one row per activity across
 * all entries, with a contributors column only on Confluence 6.0 or later. Each row's description
 * comes from a Velocity template picked by the activity key, with its HTML markup stripped.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.component.ComponentLocator;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.workflow.ConfluenceVersionChecker;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageActivityCsvExportService implements PageActivityExportService {
    private static final Logger log = LoggerFactory.getLogger(PageActivityCsvExportService.class);
    /**
     * Each row, header included, ends with the server platform's line separator rather than a
     * fixed CRLF.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String COMMA = ",";

    private final BootstrapManager bootstrapManager;
    private final LocaleManager localeManager;
    private final PageManager pageManager;

    /**
     * The bootstrap manager supplies the context path that is stripped from the result, the locale
     * manager feeds the date formatter, and the page manager resolves historical page versions
     * into IDs.
     */
    public PageActivityCsvExportService(final BootstrapManager bootstrapManager, final LocaleManager localeManager, final PageManager pageManager) {
        this.bootstrapManager = bootstrapManager;
        this.localeManager = localeManager;
        this.pageManager = pageManager;
    }

    @Override
    public String getReportFileContent(List<ActivityReportEntry> activityReportEntries, AbstractPage page) {
        return generateCsvFileContent(activityReportEntries, page);
    }

    /**
     * @param activityReportEntries
     * @param page
     * @return path to the exported file
     * @throws IOException
     */
    @Override
    public String exportReportFile(List<ActivityReportEntry> activityReportEntries, AbstractPage page) throws IOException {
        String csvFileContent = getReportFileContent(activityReportEntries,page);

        SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        // The name is the page ID and a timestamp, with a trailing hyphen, for example
        // "page12345_" followed by the dd-MM-yyyy_HH-mm-ss time; the resource writer is then given
        // ".csv" as the suffix.
        String fileName = "page" + page.getId() + "_" + dateFormatterForFileName.format(new Date()) + "-";

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // With no logged-in user, an empty user name is passed to the resource writer.
        String userName = user == null ? "" : user.getName();

        DownloadResourceWriter writer =
                ComponentLocator.getComponent(WritableDownloadResourceManager.class).getResourceWriter(userName, fileName, ".csv");

        // The content is encoded as UTF-8 here, and closing this writer in the finally block also
        // closes the resource stream, even when the write fails.
        final Writer outputStream = new OutputStreamWriter(writer.getStreamForWriting(), "UTF-8");
        try {
            outputStream.write(csvFileContent);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }

        String path = writer.getResourcePath();

        // strip the web context path prefix from the resource path
        String webContextPath = bootstrapManager.getWebAppContextPath();
        // For example, a context path of "/ctx" turns "/ctx/a/b.csv" into "/a/b.csv"; an empty
        // context path, or one the path does not start with, leaves the path as it is.
        if (!webContextPath.isEmpty() && path.startsWith(webContextPath)) {
            path = path.substring(webContextPath.length());
        }
        return path;
    }

    private String generateCsvFileContent(List<ActivityReportEntry> activityReportEntries, AbstractPage page) {
        StringBuilder builder = new StringBuilder();

        // An empty entry list yields an empty string, with no header row.
        if (activityReportEntries.size() == 0) {
            return builder.toString();
        }

        builder
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.date.header")).append(COMMA)
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.username.header")).append(COMMA);
        // This check must match the one in the row loop so that header and data rows have the same
        // column count, eight with contributors and seven without.
        if (ConfluenceVersionChecker.isConfluence60OrLater()){
            builder.append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.contributors.header")).append(COMMA);
        }
        builder
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.activity.header")).append(COMMA)
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.description.header")).append(COMMA)
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.pageversion.header")).append(COMMA)
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.pageId.header")).append(COMMA)
                .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.usercomment.header"))
                .append(LINE_SEPARATOR);

        // One formatter is created per export and is used both for the date column and, through
        // the template context, inside each description.
        ReportDateFormatter dateFormatter = new ReportDateFormatter(localeManager);

        Iterator<ActivityReportEntry> iterator = activityReportEntries.iterator();

        while (iterator.hasNext()) {
            ActivityReportEntry activityReportEntry = iterator.next();
            List<ActivityEntry> activityEntries = activityReportEntry.getActivityEntries();

            for(ActivityEntry activityEntry : activityEntries) {
                List<Activity> activities = activityEntry.getActivities();
                // This reverses the list returned by the entry in place, so its activities are
                // written in the opposite order from the one that list holds.
                Collections.reverse(activities);
                for (Activity activity : activities) {
                    String formattedDate = StringEscapeUtils.escapeCsv(dateFormatter.formatServerDateTimePrecise(activity.getDate()));
                    String username = activity.getUserName();
                    builder
                            .append(formattedDate).append(COMMA)
                            .append(username == null ?  ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.anonymous") : username ).append(COMMA);

                    if (ConfluenceVersionChecker.isConfluence60OrLater()){
                        String contributorsCommaSeparated = "";
                        if (activity instanceof ModificationActivity){
                            final List<String> contributors = ((ModificationActivity) activity).getContributorsUsernames();
                            if (contributors != null && !contributors.isEmpty()){
                                // Names are joined with commas, so escapeCsv then quotes the whole
                                // cell, for example u1,u2 becomes "u1,u2", keeping it as one
                                // column.
                                contributorsCommaSeparated = StringUtils.join(contributors,COMMA);
                            }
                        }
                        builder.append(StringEscapeUtils.escapeCsv(contributorsCommaSeparated)).append(COMMA);
                    }
                    builder
                            .append(activity.getActivityKey()).append(COMMA)
                            .append(StringEscapeUtils.escapeCsv(getDescription(activity, activityEntry, dateFormatter))).append(COMMA);
                            // The version is taken from the modification itself, from the approval
                            // check for approvals, or otherwise from the entry's page state; when
                            // none applies it stays null.
                            Integer version = null;
                            if (activity instanceof ModificationActivity){
                                version = ((ModificationActivity)activity).getVersion();
                            } else if (activity instanceof ApprovalActivity){
                                version = activityEntry.getApprovalCheck().getVersion();
                            } else if (activityEntry.getPageState() != null){
                                version = activityEntry.getPageState().getContentVersion();
                            }
                            if (version != null){
                                builder.append("v"+version);
                                builder.append(COMMA);
                                // The historical page for that version supplies the page ID
                                // column, which stays empty if no such version is found; for
                                // example, version 3 gives "v3," and then that version's ID.
                                ContentEntityObject oldPage = pageManager.getOtherVersion(page,version);
                                if (oldPage != null){
                                    builder.append(oldPage.getId());
                                }
                                builder.append(COMMA);
                            } else  {
                                // Two empty cells stand in for the version and page ID so that the
                                // comment stays in the last column.
                                builder.append(COMMA);
                                builder.append(COMMA);
                            }
                            // A null or whitespace-only comment leaves the last cell empty.
                            if (activity.getComment() != null && activity.getComment().trim().length() > 0) {
                                builder.append(StringEscapeUtils.escapeCsv(activity.getComment()));
                            }
                    builder.append(LINE_SEPARATOR);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Renders the activity's description template and strips its HTML markup.
     */
    private String getDescription(Activity activity, ActivityEntry activityEntry, ReportDateFormatter dateFormatter) {
        // The template sees the entry, the activity and the shared date formatter under these
        // three names.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("activityEntry", activityEntry);
        context.put("activity", activity);
        context.put("dateFormatter", dateFormatter);

        // For example, an activity key of "approve" selects
        // "/templates/reports/activity/description/approve-description.vm".
        String templatePath = "/templates/reports/activity/description/" + activity.getActivityKey() + "-description.vm";
        String description = VelocityUtils.getRenderedTemplate(templatePath, context);

        description = removeHtmlTags(description);

        return description;
    }

    private String removeHtmlTags(String text){
       // Jsoup parses the rendered fragment and returns only its text, with whitespace collapsed,
       // so "<b>Approved</b> on time" becomes "Approved on time".
       return Jsoup.parse(text).text();
    }
}
