/*
 * Post-processes the rendered XHTML of current pages so that exports and release views show the
 * approved state. shouldApply accepts only current pages that are not being rendered inside a
 * macro, and it stores the page in a thread-local. transform then reads that page, so the two
 * calls must run in that order on the same thread. Outside snapshot mode, a PDF or Word render of
 * the toc macro is replaced by a render of the finally approved page version. In release view,
 * image, download and thumbnail links are rewritten to the approved attachment versions, and
 * workflow exports in PDF or Word get header and footer sections.
 */
package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageSectionsManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class WorkflowsPostRenderTransformer extends AbstractTransformer {

	/**
	 * Set to the approved attachment version on images and attachment links, but only where it
	 * already has a non-blank value.
	 */
	public static final String DATA_LINKED_RESOURCE_VERSION = "data-linked-resource-version";
	/**
	 * Stripped from the rewritten images and attachment links in release view.
	 */
	public static final List<String> FORBIDDEN_IMG_ATTRIBUTES = List.of("data-unresolved-comment-count");

	protected final AttachmentManager attachmentManager;
	protected final PageSectionsManager pageSectionsManager;
	protected final WorkflowAccessor workflowAccessor;
	protected final ApprovalAccessor approvalAccessor;
	protected final Renderer renderer;
	protected final PageManager pageManager;
	/**
	 * Set by shouldApply; transform and its helpers read the per-thread copy in currentPage, so
	 * transform relies on shouldApply having returned true just before on the same thread.
	 */
	protected AbstractPage page = null;
	/**
	 * Holds the page for transform and its helpers on each thread. Every accepted shouldApply
	 * overwrites it, and nothing in this class removes it.
	 */
	private final ThreadLocal<AbstractPage> currentPage = new ThreadLocal<>();

	public WorkflowsPostRenderTransformer(AttachmentManager attachmentManager, PageSectionsManager pageSectionsManager, WorkflowAccessor workflowAccessor,
			ApprovalAccessor approvalAccessor, Renderer renderer, PageManager pageManager) {

		this.attachmentManager = attachmentManager;
		this.pageSectionsManager = pageSectionsManager;
		this.workflowAccessor = workflowAccessor;
		this.approvalAccessor = approvalAccessor;
		this.renderer = renderer;
		this.pageManager = pageManager;
	}

	@Override
	public boolean shouldApply(String content, ConversionContext context) {
		ContentEntityObject ceo = context.getEntity();

		// Only current pages are handled
		if (ceo instanceof AbstractPage && ceo.isCurrent()) {
			// a macro name in the context indicates rendering inside a macro
			if (maybeIsMacroRendering(context)) {
				return false; // skip rendering
			}

			// The page goes into both the shared field and the thread-local, but the methods of
			// this class read only the thread-local.
			page = (AbstractPage) ceo;
			currentPage.set(page);
			return true;
		}
		return false;
	}


	@Override
	public String transform(String content, ConversionContext context) throws XhtmlException {
		AbstractPage page = currentPage.get();

		// Snapshot renders skip both the toc re-render and the attachment rewrite, but they still
		// get the header and footer. The re-render runs first so that its output also has its
		// attachment links rewritten.
		if (!context.hasProperty("snapshots-mode")) {
			content = rerenderIfTocMacroHasRendered(content, context);
			// replace attachments links with links to released versions
			content = transformPublishedAttachmentLinks(content, context);
		}

		// add header/footer for page workflows
		content = addWorkflowHeaderFooter(page, content, context);

		return content;
	}

	private boolean maybeIsMacroRendering(ConversionContext context) {
		return context.getProperty("macroName") != null;
	}

	/* WORKAROUND !!!
	     The following steps are performed:
	     1. get finally approved page version
	     2. get page by this version
	     3. render page by this version
	 */
	protected String rerenderIfTocMacroHasRendered(String content, ConversionContext context) {
		try {
			String outputType = context.getOutputType();

			// Goes on only for PDF output, or for Word output that carries a macroDefinition
			// property. For example, "html" returns at once, and so does "word" without
			// macroDefinition.
			if (!outputType.equalsIgnoreCase("pdf") && (!(outputType.equalsIgnoreCase("word") && context.getProperty("macroDefinition") != null))) {
				return content;
			}

			// For PDF output without this property the value is null, getName throws, and the
			// catch below returns the content unchanged.
			MacroDefinition macroDefinition = (MacroDefinition) context.getProperty("macroDefinition");

			if (!macroDefinition.getName().equals("toc")) {
				return content;
			}
			// rendering toc with "released" page
			return rerenderReleasedPageVersion(content, outputType);

		} catch (Exception ex) {
			// Any failure in the checks or in the re-render falls back to the content that was
			// already rendered.
			return content;
		}
	}

	/**
	 * Renders the whole page at the version of its final approval check, in a new conversion
	 * context that keeps only the output type. For example, a page at version 7 whose final check
	 * is version 5 is rendered from version 5. The input is returned as is when there is no check
	 * or the check already matches the page version.
	 */
	protected String rerenderReleasedPageVersion(String content, String outputType) {
		AbstractPage page = currentPage.get();
		ApprovalCheck approvalCheck = approvalAccessor.getFinalApprovalCheck(page);

		if (approvalCheck != null && approvalCheck.getVersion() != page.getVersion()) {
			AbstractPage releasedPage = (AbstractPage) pageManager.getPageByVersion(page, approvalCheck.getVersion()).clone();
			if (releasedPage != null) {
				PageContext releasedPageContext = releasedPage.toPageContext();
				releasedPageContext.setOutputType(outputType);
				DefaultConversionContext releasedPageConversionContext = new DefaultConversionContext(releasedPageContext);
				return this.renderer.render(releasedPage, releasedPageConversionContext);
			}
		}
		return content;
	}

	/**
	 * Adds the sections only for PDF or Word output that has a workflowPage property and a page
	 * with workflows. The releaseview property selects the published form of the sections.
	 */
	protected String addWorkflowHeaderFooter(AbstractPage page, String content, ConversionContext context) {
		String outputType = context.getOutputType();

		if ((outputType.equalsIgnoreCase("pdf") || outputType.equalsIgnoreCase("word")) && context.getProperty("workflowPage") != null) {

			PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
			if (pageWorkflows != null) {
				boolean publishedView = (context.getProperty("releaseview") != null);
				PageSectionsManager.PageSections pageSections = pageSectionsManager.renderPageSections(pageWorkflows, context, publishedView);
				content = pageSections.getHeader() + content + pageSections.getFooter();
			}
		}
		return content;
	}

	/*
	    1. change references to attachments in final approved page with versioned (released attachments), to avoid releasing version-less attachments
	 */
	protected String transformPublishedAttachmentLinks(String content, ConversionContext context) {
		AbstractPage page = currentPage.get();
		// Runs only in release view. The approval check is taken from the page's latest version,
		// and nothing changes unless that check lists at least one attachment.
		if (context.getProperty("releaseview") != null) {
			ApprovalCheck finalApprovalCheck = approvalAccessor.getFinalApprovalCheck(page.getLatestVersion());
			if (finalApprovalCheck != null) {
				ApprovalCheck.CheckedAttachment[] publishedAttachments = finalApprovalCheck.getAttachments();
				if (publishedAttachments != null && publishedAttachments.length > 0) {
					Document htmlDoc = getParsedDocument(content);

					Elements imgElements = htmlDoc.select("img.confluence-embedded-image");

					transformElementsVersionUrl(publishedAttachments, imgElements, "src");
					transformElementsVersionUrl(publishedAttachments, imgElements, "data-image-src");
					transformElementsAttributes(publishedAttachments, imgElements, DATA_LINKED_RESOURCE_VERSION);
					removeElementsAttributes(imgElements, FORBIDDEN_IMG_ATTRIBUTES);

					// Anchors whose href contains download/attachments are attachment downloads,
					// and their thumbnails are the img elements nested inside them.
					Elements linkElementsAttachments = htmlDoc.select("a[href*=download/attachments]");

					transformElementsVersionUrl(publishedAttachments, linkElementsAttachments, "href");
					transformElementsAttributes(publishedAttachments, linkElementsAttachments, DATA_LINKED_RESOURCE_VERSION);
					transformElementsVersionUrl(publishedAttachments, linkElementsAttachments, "data-file-src");
					transformElementsThumbnailImage(publishedAttachments, linkElementsAttachments, "src");
					removeElementsAttributes(linkElementsAttachments, FORBIDDEN_IMG_ATTRIBUTES);

					// Turning off pretty printing stops serialization from adding line breaks or
					// indentation to the content.
					htmlDoc.outputSettings().indentAmount(0).prettyPrint(false);
					// If the parse left no body or an empty one, the full markup is returned with
					// the empty html/body wrapper text removed. Otherwise only the inner HTML of
					// the body is returned, so no wrapper elements are added.
					if (htmlDoc.body() == null || htmlDoc.body().childNodeSize() == 0) {
						return htmlDoc.html().replace("<html><body></body></html>", "");
					}
					return htmlDoc.body().html();
				}
			}
		}
		return content;

	}

	private Document getParsedDocument(String content) {
		// Content that contains a self-closing tag goes through the XML parser. All other content
		// is parsed as an HTML body fragment.
		if (content.contains("/>")) {
			// On this result of bodyContent like
			// <a id="refs-ffae2416-cb10-4832-88e7-bb9c27c1a15b"></a><p><ac:structured-macro ac:name="status" ac:schema-version="1" ac:macro-id="31f472a1-4392-4ea9-4736-6af81375c267"><ac:parameter
			// ac:name="colour">Red</ac:parameter><ac:parameter ac:name="subtle">true</ac:parameter><ac:parameter ac:name="title">Status4productID</ac:parameter><ac:rich-text-body><p>ID</p></ac:rich-text-body></ac:structured-macro></p>
			// parseBodyFragment can't be used
			return Jsoup.parse(content, "", Parser.xmlParser());
		} else {
			return Jsoup.parseBodyFragment(content);
		}
	}

	/**
	 * Replace the embedded thumbnails
	 */
	private void transformElementsThumbnailImage(ApprovalCheck.CheckedAttachment[] publishedAttachments, Elements elements, String attrName) {
		for (Element element : elements) {
			// Only anchors that have a data-linked-resource-id and a nested img are handled. The
			// id is compared as text with each checked attachment's id.
			String attId = element.attr("data-linked-resource-id");
			Element thumbImg = element.select("img").first();
			if (attId == null || thumbImg == null)
				continue;
			for (ApprovalCheck.CheckedAttachment checkedAttachment : publishedAttachments) {
				Attachment attachment = attachmentManager.getAttachment(checkedAttachment.getId());
				if (attachment != null && Long.toString(attachment.getId()).equals(attId)) {
					String versionedThumbnailPath = thumbImg.attr(attrName);
					// Replaces the version segment after the attachment id in the thumbnail path.
					// For example, id 42, src .../conversion/thumbnail/42/1 and checked version 3
					// give .../conversion/thumbnail/42/3.
					Matcher m = Pattern.compile("/conversion/thumbnail/" + attId + "/(\\d+)").matcher(versionedThumbnailPath);

					if (m != null && m.find()) {
						versionedThumbnailPath = m.replaceAll("/conversion/thumbnail/" + attId + "/" + checkedAttachment.getVersion());
						thumbImg.attr(attrName, versionedThumbnailPath);
					}
				}
			}
		}
	}

	private void removeElementsAttributes(Elements imgElements, List<String> forbiddenAttributes) {
		for (Element img : imgElements) {
			for (Attribute attribute : img.attributes().asList()) {
				if (forbiddenAttributes.contains(attribute.getKey())) {
					img.removeAttr(attribute.getKey());
				}
			}
		}
	}

	/**
	 * Finds the first checked attachment whose download path, or the download/thumbnails form of
	 * that path, occurs in the attribute. It then sets every paramName=digits in the attribute to
	 * the checked version. For example, /download/attachments/10/a.png?version=2&api=v2 with
	 * version 5 becomes ...?version=5&api=v2. An attribute that matches no attachment is left
	 * unchanged.
	 */
	private void transformElementsUrl(ApprovalCheck.CheckedAttachment[] publishedAttachments, Elements elements, String attrName, String paramName) {
		for (Element element : elements) {
			String attrValue = element.attr(attrName);
			for (ApprovalCheck.CheckedAttachment checkedAttachment : publishedAttachments) {
				Attachment attachment = attachmentManager.getAttachment(checkedAttachment.getId());
				if (attachment != null) {
					String downloadPath = attachment.getDownloadPath();
					String thumbnailPath = downloadPath.replace("download/attachments", "download/thumbnails");
					if (attrValue.contains(downloadPath) || attrValue.contains(thumbnailPath)) {
						String replaced = attrValue.replaceAll(paramName + "=[0-9]+", paramName + "=" + checkedAttachment.getVersion());
						element.attr(attrName, replaced);
						// Stopping at the first match means each element takes a single version.
						break;
					}
				}
			}
		}
	}

	private void transformElementsVersionUrl(ApprovalCheck.CheckedAttachment[] publishedAttachments, Elements elements, String attrName) {
		transformElementsUrl(publishedAttachments, elements, attrName, "version");
	}

	/**
	 * Sets the attribute to the checked version only where it is already non-blank. Matching uses
	 * href, or src when href is blank.
	 */
	private void transformElementsAttributes(ApprovalCheck.CheckedAttachment[] publishedAttachments, Elements elements, String attrName) {
		for (Element element : elements) {
			if (!StringUtils.isNotBlank(element.attr(attrName)))
				continue;
			String hrefUrl = element.attr("href");
			if (!StringUtils.isNotBlank(hrefUrl)) {
				hrefUrl = element.attr("src");
			}
			for (ApprovalCheck.CheckedAttachment checkedAttachment : publishedAttachments) {
				Attachment attachment = attachmentManager.getAttachment(checkedAttachment.getId());
				if (attachment != null) {
					// strip query params from the download path
					String downloadPath = attachment.getDownloadPath();
					// Matching uses the path before any query string, so a link to another version
					// of the same file still matches. For example,
					// /download/attachments/10/f.pdf?version=3 is compared as
					// /download/attachments/10/f.pdf.
					String versionlessDownloadPath = downloadPath.contains("?") ? downloadPath.split("\\?")[0] : downloadPath;
					String thumbnailPath = versionlessDownloadPath.replace("download/attachments", "download/thumbnails");
					if (hrefUrl.contains(versionlessDownloadPath) || hrefUrl.contains(thumbnailPath)) {
						element.attr(attrName, "" + checkedAttachment.getVersion());
						break;
					}
				}
			}
		}
	}

}
