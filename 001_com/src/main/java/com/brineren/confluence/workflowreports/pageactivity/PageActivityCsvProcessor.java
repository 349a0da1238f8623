/*
 * Base for CSV processors of page activity. It holds the per-report config and the i18n resolver,
 * and it supplies localized text, the header row, signature mode labels and cell sanitising to
 * subclasses. getI18nText uses the config's locale when one is set and the resolver's default
 * otherwise. setPageActivityCsvConfig must therefore run before any text or flag is read.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.workflow.model.SignatureType;

import org.apache.commons.text.StringEscapeUtils;

public abstract class PageActivityCsvProcessor implements PageActivityEntryProcessor {

    protected static final String COMMA = ",";
    /**
     * Set per report rather than at construction, so every call that uses this processor instance
     * reads whichever config was stored last.
     */
    private PageActivityCsvConfig pageActivityCsvConfig;

    private final I18nResolver i18nResolver;

    public PageActivityCsvProcessor(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    protected void setPageActivityCsvConfig(PageActivityCsvConfig pageActivityCsvConfig) {
        this.pageActivityCsvConfig = pageActivityCsvConfig;
    }

    protected String getI18nText(String key) {
        if (pageActivityCsvConfig.getLocale() == null) {
            return i18nResolver.getText(key);
        } else {
            return i18nResolver.getText(pageActivityCsvConfig.getLocale(), key);
        }
    }

    protected String getI18nText(String key, String[] args) {
        if (pageActivityCsvConfig.getLocale() == null) {
            return i18nResolver.getText(key, args);
        } else {
            return i18nResolver.getText(pageActivityCsvConfig.getLocale(), key, args);
        }
    }

    protected boolean isSkipOtherVersion() {
        return pageActivityCsvConfig.isSkipOtherVersion();
    }

    /**
     * Writes eight header cells and ends the row; row writers must emit their cells in this same
     * order.
     */
    protected void generateHeaders(CSVBuilder csv) {
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.date.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.username.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.contributors.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.activity.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.description.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.pageversion.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.pageId.header"));
        csv.addCell(getI18nText("com.brineren.activity.report.csvexport.usercomment.header"));

        csv.newLine();
    }

    String getConfluenceSignatureMode(SignatureType signatureType) {
        switch (signatureType) {
        case PASSWORD:
            return getI18nText("com.brineren.activity.report.approval.esig.password");
        case USERID_AND_PASSWORD:
            return getI18nText("com.brineren.activity.report.approval.esig.user");
        default:
            return "";
        }
    }

    protected String getOTPSignatureMode(SignatureType signatureType) {
        switch (signatureType) {
        case PASSWORD:
            return getI18nText("com.brineren.activity.report.approval.esig.otp.password");
        case USERID_AND_PASSWORD:
            return getI18nText("com.brineren.activity.report.approval.esig.otp.user");
        default:
            return "";
        }
    }

    /**
     * Removes only the leading run of +, -, @ and = characters, so "=+SUM(A1)" becomes "SUM(A1)"
     * while "a=b" is unchanged; null is returned as is.
     */
    protected String removeCSVInjectionCharacters(String content) {
        if (content != null) {
            // Removes leading +,-,@,=
            content = content.replaceFirst("^[\\+\\-\\@\\=]+", "");
        }

        return content;
    }

    /**
     * Null stays null and blank text becomes empty. Anything else loses its leading formula
     * characters first. escapeCsv then encloses it in double quotes when it holds a comma, quote
     * or line break, doubling inner quotes, so a,b becomes "a,b".
     */
    protected String cleanCSVValue(String value) {
        if (value == null)
            return null;

        if (value.trim().length() == 0)
            return "";

        return StringEscapeUtils.escapeCsv(removeCSVInjectionCharacters(value));
    }

}
