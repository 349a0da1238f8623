/*
 * Resolves image and resource URIs for the PDF renderer from inside the application rather than
 * over the network. getImageResource hands LightITextFSImage a supplier that calls
 * resolveAndOpenStream. That method strips a file: prefix or the base URL, collapses the /s/…/_/
 * path segment, and URL-decodes the result. It then tries the plugin resource locator, then the
 * download resource manager as the current user (with the decoded URI and then the raw one), then
 * data: URLs. Failing those, it falls back to the parent class's resolution.
 */
package com.brineren.confluence.extra.flyingpdf;

import com.atlassian.confluence.importexport.resource.DownloadResourceManager;
import com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException;
import com.atlassian.confluence.importexport.resource.DownloadResourceReader;
import com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.renderer.util.UrlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.net.URLCodec;
import org.apache.log4j.Logger;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.ImageResource;

public class ConfluenceExportUserAgent extends ITextUserAgent
{
	private static final Logger LOG = Logger.getLogger(ConfluenceExportUserAgent.class);

	private static final String FILE_PREFIX = "file:";

	private static final String DATA_PREFIX = "data:";

	/**
	 * Greedy match from the first "/s/" to the last "/_/"; for example,
	 * "/s/en/123/_/download/a.png" becomes "/download/a.png".
	 */
	private static final Pattern RESOURCE_PATH_PATTERN = Pattern.compile("/s/(.*)/_/");
	private DownloadResourceManager resourceManager;
	private PluginResourceLocator pluginResourceLocator;
	private final String baseUrl;

	public ConfluenceExportUserAgent(ITextOutputDevice outputDevice, final String baseUrl, DownloadResourceManager resourceManager, final PluginResourceLocator pluginResourceLocator) {
		super(outputDevice);
		this.resourceManager = resourceManager;
		this.pluginResourceLocator = pluginResourceLocator;
		this.baseUrl = baseUrl;
	}

	@Override
	public ImageResource getImageResource(final String uri)
	{
        try
        {
    		// Any exception here gives an empty ImageResource with a warning, so one bad image
    		// does not stop the export.
    		return new ImageResource(uri, new LightITextFSImage(() -> resolveAndOpenStream(uri),
                    getSharedContext().getDotsPerPixel(), baseUrl, uri));
        }
        catch(Exception e)
        {
            LOG.warn("Could not retrieve image resource " + uri + " during Confluence export");
            return new ImageResource(null, null);
        }
	}

	@Override
	protected InputStream resolveAndOpenStream(String uri)
	{
		String relativeUri = uri;

		// file: is checked first, so a URI carrying both forms only loses that prefix; baseUrl +
		// "/download/a.png" becomes "/download/a.png".
		if (relativeUri.startsWith(FILE_PREFIX)) {
			relativeUri = relativeUri.substring(FILE_PREFIX.length());

		} else if (relativeUri.startsWith(baseUrl)) {
			relativeUri = relativeUri.substring(baseUrl.length());
		}

		// clean up the uri if applicable
		Matcher matcher = RESOURCE_PATH_PATTERN.matcher(relativeUri);
		relativeUri = matcher.replaceFirst("/");
		String decodedUri = relativeUri;
		// If decoding fails, the undecoded path is used. URLDecoder also turns '+' into a space.
		try
		{
			// decode url-encoded characters
			decodedUri = URLDecoder.decode(relativeUri, "UTF8");
		}
        catch (UnsupportedEncodingException e)
        {
			LOG.error("Can't decode uri" + uri, e);

		}

		// The plugin locator takes precedence over the download manager. Query parameters are read
		// before the query string is stripped and are passed separately. A DownloadException falls
		// through to the parent resolution.
		if (pluginResourceLocator.matches(decodedUri))
		{
			// try to retrieve from plugin resource locator
			Map<String, String> queryParams = UrlUtil.getQueryParameters(decodedUri);
			decodedUri = stripQueryString(decodedUri);
			DownloadableResource resource = pluginResourceLocator.getDownloadableResource(decodedUri, queryParams);
			try
			{
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				resource.streamResource(outputStream);
				return new ByteArrayInputStream(outputStream.toByteArray());
			}
            catch (DownloadException ex)
            {
				LOG.error("Unable to serve plugin resource to pdf export", ex);
			}
		}
        else if (resourceManager.matches(decodedUri))
        {
			// try to retrieve from download resource manager
			String userName = AuthenticatedUserThreadLocal.getUsername();
			String strippedUri = stripQueryString(decodedUri);
			// Query parameters are read from the full URI and the path from the stripped one; a
			// null reader triggers one retry with the still-encoded relative URI.
			DownloadResourceReader downloadResourceReader = getResourceReader(decodedUri, userName, strippedUri);
			// fall back to the undecoded uri
			if (downloadResourceReader == null)
			{
				strippedUri = stripQueryString(relativeUri);
				downloadResourceReader = getResourceReader(relativeUri, userName, strippedUri);
			}
			if (downloadResourceReader != null)
            {
				try
                {
					return downloadResourceReader.getStreamForReading();
				}
                catch (Exception e)
                {
					LOG.warn("Could retrieve image resource " + decodedUri + " during Confluence export");
				}
			}
		}
        else if (uri.startsWith(DATA_PREFIX))
        {
			// The data: test uses the original uri, and is reached only when neither manager
			// matched the decoded path.
			return streamDataUrl(uri);
		}

		// Reached when nothing matched, or when a matching lookup failed or returned nothing.
		return super.resolveAndOpenStream(uri);
	}

	private InputStream streamDataUrl(final String dataUrl)
	{
		// Split string into parts, we only care about the data bit.
		final int dataIndex = dataUrl.indexOf(',');
		// Everything after the first comma is the payload and the part before it is the header.
		// With no comma, indexOf gives -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		final String data = dataUrl.substring(dataIndex + 1);

		final byte[] bytes;
		// Is our URL base64 encoded?
		if (dataUrl.substring(0, dataIndex).endsWith(";base64")) {
			// Base64 Encoded.
			bytes = Base64.decodeBase64(data);
		} else {
			// URL Encoded.
			try {
				// Non-base64 payloads are percent-decoded as US-ASCII bytes, so "a%20b" becomes
				// the bytes of "a b". Bad escapes become an IllegalArgumentException that names
				// the URL.
				bytes = URLCodec.decodeUrl(StringUtils.getBytesUsAscii(data));
			} catch (final DecoderException e) {
				throw new IllegalArgumentException("Invalid data URL: \"" + dataUrl + "\".", e);
			}
		}

		return new ByteArrayInputStream(bytes);
	}

	private DownloadResourceReader getResourceReader(String uri, String userName, String strippedUri)
	{
		DownloadResourceReader downloadResourceReader = null;
		try
		{
			// Authorization and not-found failures are logged at debug level and return null,
			// which lets the caller retry or fall through.
			downloadResourceReader = resourceManager.getResourceReader(userName, strippedUri, UrlUtil.getQueryParameters(uri));
		}
        catch (UnauthorizedDownloadResourceException ex)
        {
			LOG.debug("Not authorized to download resource " + uri, ex);
		}
        catch (DownloadResourceNotFoundException ex)
        {
			LOG.debug("No resource found for url " + uri, ex);
		}

		return downloadResourceReader;
	}

	private String stripQueryString(String uri)
	{
		// strip the query part
		int queryIndex = uri.indexOf('?');
		// Uses > 0 rather than >= 0, so a URI that begins with '?' is returned whole.
		if (queryIndex > 0)
        {
			uri = uri.substring(0, queryIndex);
		}

		return uri;
	}
}
