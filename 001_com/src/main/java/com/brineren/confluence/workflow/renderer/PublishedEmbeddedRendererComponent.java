/*
 * Renders embedded-image markup so that a release view shows each image at the attachment version
 * its approval recorded, rather than at the current version. render passes wiki text through
 * unchanged unless it contains "!" and the context carries a "releaseview" parameter. Otherwise it
 * hands the text to the inherited renderer, and appendSubstitution is called for each regex match.
 * For each match, appendSubstitution looks up the attachment on the latest version of the page
 * entity and asks the ApprovalCheck for the approved version. If that version is non-zero and
 * differs from the current one, it renders an embed macro pinned to it. Otherwise it writes the
 * original "!...!" markup back.
 */
package com.brineren.confluence.workflow.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.components.EmbeddedRendererComponent;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class PublishedEmbeddedRendererComponent extends EmbeddedRendererComponent {
    private static final Logger log = Logger.getLogger(PublishedEmbeddedRendererComponent.class);

    private final AttachmentManager attachmentManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    protected int buildNumber;

    public PublishedEmbeddedRendererComponent(AttachmentManager attachmentManager, WikiStyleRenderer wikiStyleRenderer) {
        this.attachmentManager = attachmentManager;
        this.wikiStyleRenderer = wikiStyleRenderer;

        // The platform build number is parsed once, at construction. A non-numeric build string
        // throws NumberFormatException here.
        buildNumber = Integer.parseInt(GeneralUtil.getBuildNumber());
    }

    public boolean shouldRender(RenderMode renderMode) {
        // Both conditions must hold: the build number is at least 2148, and the render mode allows
        // images.
        return buildNumber >= 2148 && renderMode.renderImages();
    }

    @Override
    public String render(String wiki, RenderContext context) {
        // Text without "!" cannot hold embedded-image markup, so the regex pass is skipped
        // entirely.
        if (!wiki.contains("!")) {
            return wiki;
        }

        // The content is source content: we cannot display approved images
        if (context.getParam("releaseview") == null) {
            // The parameter is only tested for presence here. Its ApprovalCheck value is read
            // later, in appendSubstitution.
            return wiki;
        }

        // Display approved versions of the embedded image
        return super.render(wiki, context);
    }

    public void appendSubstitution(StringBuffer result, RenderContext context, Matcher matcher) {
        String matchStr = matcher.group(2);

        // ignore anything that isn't an image
        final int strLength = matchStr.length();
        // A match shorter than five characters, or one starting with ')', is restored verbatim.
        // For example, "a.gi" has length 4 and comes back as "!a.gi!".
        if (strLength < 5 || matchStr.charAt(0) == ')') {
            result.append("!").append(matchStr).append("!");
            return;
        }

        try {
            ApprovalCheck publishedCheck = (ApprovalCheck) context.getParam("releaseview");
            if (publishedCheck != null) {
                // The context must be a PageContext. Otherwise the cast throws, the catch below
                // absorbs it, and the markup is restored unchanged.
                PageContext pageContext = (PageContext) context;
                ContentEntityObject ceo = pageContext.getEntity();

                Attachment attachment = getAttachment(matchStr, ceo);
                if (attachment != null) {
                    int version = publishedCheck.getAttachmentVersion(attachment.getId());
                    // A version of 0, or one equal to the attachment's current version, leaves the
                    // markup alone. For example, an approved version 3 against a current version 5
                    // produces "{embed:logo.png|version=3}".
                    if (version != 0 && version != attachment.getVersion()) {
                        // We have found an image of a different version, force display of the approved one

                        // Generate the Wiki code for it, specifying the correct version: {embed:filename|version=X}
                        String wiki = "{embed:" + matchStr + "|version=" + version + "}";

                        // Render in a fresh page context with render mode flag 256 suppressed
                        PageContext pageContext_ = ceo.toPageContext();
                        pageContext_.pushRenderMode(RenderMode.suppress(256L));

                        String xhtml = wikiStyleRenderer.convertWikiToXHtml(pageContext_, wiki);

                        result.append(context.addRenderedContent(xhtml));

                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during lookup or rendering falls through to restoring the original
            // markup.
            if (log.isDebugEnabled()) {
                log.error("", e);
            }
        }

        result.append("!").append(matchStr).append("!");
    }

    private Attachment getAttachment(String reference, ContentEntityObject ceo) {
        Attachment attachment = null;

        // Only the text before the first "|" names the file, so "logo.png|width=100" is looked up
        // as "logo.png". A reference made only of "|" characters has no token, and the resulting
        // exception is caught by the caller.
        StringTokenizer stok = new StringTokenizer(reference, "|");
        String fileName = stok.nextToken();

        // Attachments are looked up on the entity's latest version, so an older page version still
        // resolves its current attachments.
        ContentEntityObject page = (ContentEntityObject) ceo.getLatestVersion();

        attachment = this.attachmentManager.getAttachment(page, fileName);

        return attachment;
    }
}
