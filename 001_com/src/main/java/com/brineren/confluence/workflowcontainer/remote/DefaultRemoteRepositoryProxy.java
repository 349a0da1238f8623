/*
 * Supplies the catalogue of downloadable workflows as a RemoteWorkflowsRepository. It keeps the
 * repository in memory and tracks when it goes stale through a refresh timestamp stored in
 * Bandana. getRemoteRepository returns the held copy until that timestamp passes or a reload is
 * forced. Otherwise it moves the timestamp forward, builds a request URL from plugin version,
 * license type and user count, fetches it with readContent and parses the bytes with a SAX
 * handler. When fetching or parsing raises a WorkflowException, loadLocalRepository parses the
 * embedded REPOSITORY XML instead, and a localized status line naming the repository date and the
 * load time is attached after each load.
 */
package com.brineren.confluence.workflowcontainer.remote;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.util.http.HttpRequest;
import com.atlassian.confluence.util.http.HttpResponse;
import com.atlassian.confluence.util.http.HttpRetrievalService;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.ApprovalCheckDecorator;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;
import com.opensymphony.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DefaultRemoteRepositoryProxy implements RemoteRepositoryProxy
{
    private static final Logger log = Logger.getLogger(DefaultRemoteRepositoryProxy.class);

    /**
     * Bandana key for the fallback XML that loadLocalRepository writes and reads back when the
     * embedded copy cannot be obtained.
     */
    private static final String REPOSITORY_KEY = "com.brineren.workflow.repository.all";
    /**
     * Bandana key for the next refresh instant, stored as a decimal string of epoch milliseconds.
     */
    private static final String REFRESH_KEY = "com.brineren.workflow.repository.refresh";

    /**
     * One shared context instance, so both keys are read and written in the same Bandana scope.
     */
    private static final ConfluenceBandanaContext CONTEXT = new ConfluenceBandanaContext();
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms; the product fits in an int, so nothing overflows before
     * it widens to long.
     */
    private static final long TTL = 4 * 60 * 60 * 1000; //4hs
    /**
     * Base address only; getRepositoryUrl appends the query string to it.
     */
    private static final String REPOSITORY_URL = "https://repository.example/plugins/servlet/workflowsrepository";

    private final BandanaManager bandanaManager;
    private final HttpRetrievalService httpRetrievalService;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final ApprovalCheckDecorator approvalCheckDecorator;
    private final AdhocWorkflowsLicenseManager licenseManager;

    /**
     * Lives per instance while the refresh time lives in Bandana, so a fresh instance still loads
     * on its first call even if a future refresh time is stored, because this field starts null.
     */
    private RemoteWorkflowsRepository repository;

    /**
     * Dependencies arrive by constructor injection; the qualifier selects the license manager bean
     * by name.
     */
    public DefaultRemoteRepositoryProxy(BandanaManager bandanaManager,
                                        HttpRetrievalService httpRetrievalService,
                                        WorkflowConfigurationManager workflowConfigurationManager,
                                        ApprovalCheckDecorator approvalCheckDecorator,
                                        @Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager)
    {
        this.bandanaManager = bandanaManager;
        this.httpRetrievalService = httpRetrievalService;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.approvalCheckDecorator = approvalCheckDecorator;
        this.licenseManager = licenseManager;
    }

    /**
     * Serves the cached copy only when all three hold: no forced load, something cached, and the
     * clock not past the stored refresh time, where a missing or unreadable time reads as 0 and so
     * counts as stale. The refresh time is pushed forward before loading, so a failed load still
     * waits a full TTL before the next unforced attempt.
     */
    @Override
    public RemoteWorkflowsRepository getRemoteRepository(boolean forceLoad)
    {
        //cached and still fresh
        if (!forceLoad && this.repository != null && System.currentTimeMillis() <= getRefreshTime())
        {
            return this.repository;
        }
        //reset new time
        resetRefreshTime();
        //load repository
        loadRepository();
        //none found return empty
        if (this.repository == null)
        {
            // Guarantees callers never receive null, even when neither the remote nor the fallback
            // load produced a repository; the empty one carries the current date.
            this.repository = new RemoteWorkflowsRepository(new Date(), false);
        }

        return this.repository;
    }

    /**
     * Tries the remote source first; any WorkflowException from fetching or parsing switches to
     * the fallback and marks the status as an error, otherwise the status is marked ok.
     */
    private void loadRepository()
    {
        try
        {
            // The whole response is buffered into memory first, so the HTTP response is already
            // finished before the parser runs.
            ByteArrayInputStream is = new ByteArrayInputStream(readContent(this.getRepositoryUrl()));
            this.repository = parse(is);
            //ok
            this.setRepositoryStatus("com.brineren.workflow.repository.status.ok");
        }
        catch (WorkflowException e)
        {
            log.error(e.getMessage());
            // The fallback runs before the status is set because setRepositoryStatus reads
            // this.repository's date.
            loadLocalRepository();
            this.setRepositoryStatus("com.brineren.workflow.repository.status.error");
        }
    }
    
    /**
     * Formats the message under the given key with two arguments, the repository's own date and
     * the current time, both rendered by the date decorator; this.repository must be set.
     */
    private void setRepositoryStatus(String key)
    {
    	this.repository.setStatus(ConfluenceActionSupport.getTextStatic(key, 
				new Object[]{ 
    					approvalCheckDecorator.decorateDateTimePretty(this.repository.getDate()), 
    					approvalCheckDecorator.decorateDateTimePretty(new Date())}));
    }



    /**
     * Starts from the base URL plus a version parameter, then adds flags by license type. Example:
     * with no license and 8 Confluence users the query becomes ?version=<plugin
     * version>&trial=true&starter=true, while commercial and academic licenses get nothing after
     * the version.
     */
    private String getRepositoryUrl()
    {
        LicenseType licenseType = this.licenseManager.getLicenseType();

        //minimum
        StringBuffer sb = new StringBuffer(REPOSITORY_URL);
        sb.append("?version=").append(this.workflowConfigurationManager.getConfiguration().getPluginVersionNumber());

        // The user-count cutoff is inclusive: 10 users get both trial and starter, 11 get trial
        // only.
        if (licenseType != LicenseType.COMMERCIAL && licenseType != LicenseType.ACADEMIC)
        {
            //evaluation or expired or null
            if (this.workflowConfigurationManager.getConfiguration().getConfluenceUsers() <= 10)
            {
                sb.append("&trial=true&starter=true");
            }
            else
            {
                sb.append("&trial=true");
            }
        }
        else if (licenseType == LicenseType.STARTER)
        {
            sb.append("&starter=true");
        }
        return sb.toString();
    }

    /**
     * Obtains fallback XML, stores it under REPOSITORY_KEY and parses it into this.repository. A
     * parse error is only logged, leaving this.repository as it was.
     */
    private void loadLocalRepository()
    {
        String xml = null;
        try
        {
            xml = getRemoteRepositoryXml();
        }
        catch (Exception e)
        {
            log.error("error getting remote repository " + e.getMessage());
            //if there is a repository in memory return it
            if (this.repository != null) return;

            //retrieve from cache
            xml = this.getValue(REPOSITORY_KEY);
            //no cache? no repository
            if (!TextUtils.stringSet(xml)) return;
        }

        // The XML is written to Bandana before parsing, so even XML that then fails to parse
        // replaces the stored copy.
        try
        {
            //update cache
            this.setValue(REPOSITORY_KEY, xml);
            //parse
            this.repository = parse(xml);
        }
        catch (Exception e)
        {
            log.error("error retrieving remote repository " + e.getMessage());
        }

    }

    /**
     * Returns the embedded REPOSITORY string as is.
     */
    private String getRemoteRepositoryXml() throws Exception
    {
        return REPOSITORY;
    }

    /**
     * Turns every non-success outcome into a WorkflowException: not found, not permitted, any
     * other failure with its status message, and I/O errors with their message. The status checks
     * run before any of the body is read.
     */
    private byte[] readContent(String url) throws WorkflowException
    {
        HttpResponse response = null;
        HttpRequest httpRequest = httpRetrievalService.getDefaultRequestFor(url);
        try
        {
            response = httpRetrievalService.get(httpRequest);

            if (response.isNotFound())
            {
                throw new WorkflowException("not found: " + url);
            }
            if (response.isNotPermitted())
            {
                throw new WorkflowException("not permitted: " + url);
            }
            if (response.isFailed())
            {
                throw new WorkflowException("Error accessing " + url + ": " + response.getStatusMessage());
            }
            return readResponse(response);
        }
        catch (IOException e)
        {
            throw new WorkflowException(e.getMessage());
        }
        finally
        {
            // Runs on every path, including the thrown ones, so an obtained response is always
            // finished; the null check covers a get call that threw before assigning it.
            if (null != response) response.finish();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, writing only the count actually
     * read, so a final partial read of 300 bytes adds 300 bytes, not 1024.
     */
    private byte[] readResponse(HttpResponse response) throws IOException
    {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

        InputStream in = response.getResponse();
        byte[] bytes = new byte[1024];
        int read;
        while ((read = in.read(bytes)) != -1)
        {
            bytesOut.write(bytes, 0, read);
        }

        return bytesOut.toByteArray();
    }

    /**
     * Stores now plus TTL, four hours ahead, as the next refresh instant; unforced
     * getRemoteRepository calls before then return the held copy.
     */
    public void resetRefreshTime()
    {
        this.setValue(REFRESH_KEY, Long.toString(System.currentTimeMillis() + TTL));
    }

    /**
     * Long.parseLong throws on null or non-numeric text, and the catch turns that into 0, an
     * instant already in the past.
     */
    public long getRefreshTime()
    {
        String value = this.getValue(REFRESH_KEY);
        try
        {
            return Long.parseLong(value);
        }
        catch (Exception e)
        {
            return 0L;
        }
    }

    private String getValue(String key)
    {
        // The cast expects a String under the key; this class stores only strings through
        // setValue.
        return (String) this.bandanaManager.getValue(CONTEXT, key);
    }

    private void setValue(String key, String value)
    {
        this.bandanaManager.setValue(CONTEXT, key, value);
    }

    /**
     * Text counterpart of the stream overload; on any failure the XML itself is logged at debug
     * level before the WorkflowException is thrown.
     */
    public RemoteWorkflowsRepository parse(String schema) throws WorkflowException
    {
        try
        {
            // A new handler per call; the repository is read from it after parse returns.
            RemoteRepositoryConverter converter = new RemoteRepositoryConverter();
            SAXParser parser = getParser();

            parser.parse(new InputSource(new StringReader(schema)), converter);
            return converter.getRepository();
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                log.debug(schema);
            }
            throw new WorkflowException("Parsing error: " + e.getMessage());
        }
    }

    /**
     * Same flow as the text overload but hands bytes to the parser, which then takes the encoding
     * from the XML declaration; the input is not logged on failure.
     */
    private RemoteWorkflowsRepository parse(InputStream is) throws WorkflowException
    {
        try
        {
            RemoteRepositoryConverter converter = new RemoteRepositoryConverter();
            SAXParser parser = getParser();

            parser.parse(is, converter);
            return converter.getRepository();
        }
        catch (Exception e)
        {
            throw new WorkflowException("Parsing error: " + e.getMessage());
        }
    }

    /**
     * A new factory is configured on every call, and the features are set before newSAXParser
     * because the parser takes its settings from the factory when created. A parser that rejects
     * one of the features throws here, and both parse methods turn that into a WorkflowException.
     */
    private SAXParser getParser() throws SAXException, ParserConfigurationException
    {
        // make sure the parser cannot be exploited to load
        // remote resources
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setValidating(false);
        saxParserFactory.setNamespaceAware(false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxParserFactory.newSAXParser();
    }

    /**
     * Embedded repository XML returned by getRemoteRepositoryXml. It is XML, so a literal
     * ampersand inside attribute values must stay escaped as &amp;.
     */
    private static String REPOSITORY = "<workflows version=\"5\" date=\"2010-03-25 19:22:26.0 PST\">\n" +
            "        <workflow id=\"com.brineren.sample.approvals.03\" version=\"1\" name=\"Content Review Workflow\"\n" +
            "             url=\"http://wiki.example:18310/display/WORKFLOWS/Content+Review+Workflow\"  \n" +
            "             chart=\"http://wiki.example:18310/download/attachments/426101/chart.png?version=1&amp;modificationDate=1269660475000\"  >\n" +
            "                <category id=\"general\" name=\"General\">\n" +
            "            General Category\n" +
            "        </category>\n" +
            "                <category id=\"km\" name=\"Knowledge Management\">\n" +
            "            \n" +
            "Knowledge Management Category\n\n" +
            "        </category>\n" +
            "                <description>\n" +
            "            \n        " +
            "A Content Review Workflow that marks a page as _Active_ for now and that will automatically transition _For Review_ after a defined period of time.  Once expired to _For Review_, authors can change again to _Active_ or to _Obsolete_, or to _Requires Approval_ to be approved or rejected.\n\n" +
            "        </description>\n" +
            "        <body>\n            \n" +
            "{workflow:name=Content Review Workflow|key=com.brineren.sample.approvals.03}\n    " +
            "{workflowparameter:Expiration period|description=After this period pages will expire|type=duration}\n        P7D\n    " +
            "{workflowparameter}\n    " +
            "{state:Active|expired=For Review|taskable=true|duedate=@Expiration period@}\n    " +
            "{state}\n    " +
            "{state:For Review|taskable=true}\n    " +
            "{state}\n    " +
            "{state:Requires Approval|approved=Active|rejected=Obsolete|assignable=true}\n        " +
            "{approval:Approve|user=@assigner@,@assignee@}\n    " +
            "{state}\n    " +
            "{state:Obsolete}\n    " +
            "{state}\n    " +
            "{trigger:taskassigned}\n        " +
            "{send-email:user=@assignee@|subject=@task@ has been assigned to you}\n        " +
            "Task _@task@_ on @page@ has been assigned to you by [~@user@].\\\\\n        " +
            "{quote}@comment@{quote}\n        " +
            "{pageactivity}\n        " +
            "{send-email}\n    " +
            "{trigger}\n    " +
            "{trigger:pageassigned}\n        " +
            "{send-email:user=@assignees@|subject=A document has been assigned to you}\n        " +
            "The document @page@ has been assigned to you by [~@user@].\n        " +
            "{quote}@comment@{quote}\n        " +
            "{pageactivity}\n        " +
            "{send-email}\n    " +
            "{trigger}\n    " +
            "{trigger:statechanged|state=Active}\n        " +
            "{remove-label:for-review}\n        " +
            "{remove-label:obsolete}\n    " +
            "{trigger}\n    " +
            "{trigger:statechanged|state=For Review}\n        " +
            "{set-label:for-review}\n        " +
            "{remove-label:obsolete}\n    " +
            "{trigger}\n    " +
            "{trigger:statechanged|state=Obsolete}\n        " +
            "{remove-label:for-review}\n        " +
            "{set-label:obsolete}\n    " +
            "{trigger}\n    " +
            "{trigger:statechanged|state=Requires Approval}\n        " +
            "{set-metadata:assigner}@user@{set-metadata}\n    " +
            "{trigger}\n" +
            "{workflow}\n    \n        </body>\n    </workflow>\n    </workflows>";

}
