/*
 * Implements the approval-check storage format as XML: reads are parsed with SAX into an
 * ApprovalChecksConverter, and writes go through the converter's static convertToXml. One factory
 * is configured in the constructor, and each read creates a new parser and converter, so no parse
 * state is shared between calls. When parsing fails with a SAXParseException, the text between
 * comment tags is escaped and parsed once more. Other failures, or a second failure, are logged
 * and give null for one check or the empty array for a list.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.XMLUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.workflow.dao.sax.ApprovalChecksConverter;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

@Component
public class SaxApprovalCheckDao extends DefaultApprovalCheckDao {

    private static final Logger log = LoggerFactory.getLogger(SaxApprovalCheckDao.class);
    private static final String COMMENT_START = "<comment>";
    private static final String COMMENT_END = "</comment>";
    private final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    public SaxApprovalCheckDao(@ComponentImport UserAccessor userAccessor, ComalaPropertiesSetManager contentPropertyManager) {
        super(userAccessor, contentPropertyManager);
        saxParserFactory.setValidating(false); // Do not validate xml
        saxParserFactory.setNamespaceAware(false);
        // Do not resolve external entities or DTDs
        try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            log.warn("Could not disable external entities on the XML parser", e);
        }
    }

    protected ApprovalCheck deserializeApproval(AbstractPage page, String rawchecks, boolean tryFixingAmpersandError) {
        try {
            ApprovalChecksConverter converter = new ApprovalChecksConverter(userAccessor);
            SAXParser parser = saxParserFactory.newSAXParser();
            parser.parse(new InputSource(new StringReader(rawchecks)), converter);
            return converter.getApprovalCheck();
        } catch (SAXParseException e) {
            // The retry passes false, so text that still fails after the repair is logged and not
            // repaired again.
            if (tryFixingAmpersandError) {
                try {
                    log.warn("trying to fix xml escaping errors on approvals on " + page);
                    String fixedChecks = fixChecks(rawchecks);
                    return deserializeApproval(page, fixedChecks, false);
                } catch (Exception e1) {
                    // assume regular error
                    logError(rawchecks, e);
                    return null;
                }
            } else {
                logError(rawchecks, e);
                return null;
            }
        } catch (Exception e) {
            logError(rawchecks, e);
            return null;
        }
    }

    /**
     * Follows the same flow as deserializeApproval but returns the converter's full list. On
     * failure it returns EMPTY_ARRAY instead of null, so callers can iterate without a null check.
     */
    protected ApprovalCheck[] deserializeApprovals(AbstractPage page, String rawchecks, boolean tryFixingAmpersandError) {
        try {
            ApprovalChecksConverter converter = new ApprovalChecksConverter(userAccessor);
            SAXParser parser = saxParserFactory.newSAXParser();
            parser.parse(new InputSource(new StringReader(rawchecks)), converter);
            return converter.getApprovalChecks();
        } catch (SAXParseException e) {
            if (tryFixingAmpersandError) {
                try {
                    log.warn("trying to fix xml escaping errors on approvals on " + page);
                    String fixedChecks = fixChecks(rawchecks);
                    return deserializeApprovals(page, fixedChecks, false);
                } catch (Exception e1) {
                    // assume regular error
                    logError(rawchecks, e);
                    return ApprovalCheck.EMPTY_ARRAY;
                }
            } else {
                logError(rawchecks, e);
                return ApprovalCheck.EMPTY_ARRAY;
            }
        } catch (Exception e) {
            logError(rawchecks, e);
            return ApprovalCheck.EMPTY_ARRAY;
        }
    }

    /**
     * Escapes the text between each <comment> and </comment> and copies everything else unchanged.
     * For example, <comment>a & b</comment> becomes <comment>a &amp; b</comment>. Text that was
     * already escaped gets escaped again. An unclosed comment throws.
     */
    public static String fixChecks(String rawchecks) throws Exception {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        // start marks the first character not yet copied. Each pass copies up to the next opening
        // tag, escapes the comment body, and resumes after the closing tag. With no comment tags
        // the loop does not run, and the whole input is appended unchanged.
        for (int ix = rawchecks.indexOf(COMMENT_START); ix >= 0; ix = rawchecks.indexOf(COMMENT_START, start)) {
            sb.append(rawchecks, start, ix).append(COMMENT_START);
            start = ix + COMMENT_START.length();
            // The closing tag is searched for from just after the opening tag, so the first
            // following </comment> ends the body.
            int end = rawchecks.indexOf(COMMENT_END, start);
            if (end < 0) {
                throw new Exception("Invalid check format " + rawchecks);
            }
            String comment = rawchecks.substring(start, end);
            comment = XMLUtils.escape(comment);
            sb.append(comment).append(COMMENT_END);
            start = end + COMMENT_END.length();
        }
        sb.append(rawchecks.substring(start));
        return sb.toString();
    }

    private void logError(String rawchecks, Exception e) {
        // The raw XML is added to the message only when debug logging is on; both branches log at
        // error level with the exception.
        if (log.isDebugEnabled()) {
            log.error("Error reading approvals check : " + rawchecks, e);
        } else {
            log.error("Error reading approvals check", e);
        }
    }

    @Override
    protected String serializeApprovals(ApprovalCheck[] approvals) {
        return ApprovalChecksConverter.convertToXml(approvals);
    }

    @Override
    protected String serializeApproval(ApprovalCheck approval) {
        return ApprovalChecksConverter.convertToXml(approval);
    }

}
