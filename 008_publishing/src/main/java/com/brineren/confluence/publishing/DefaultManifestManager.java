/*
 * Stores and loads a publishing manifest as XML text in a content property under MANIFEST_KEY on
 * the destination content. setManifest pairs each latest source attachment with the destination
 * attachment of the same file name, records both versions and serialises the result. getManifest
 * reads the text back, rewrites older XML markers, deserialises it and replaces the current
 * destination version with the content's live version. The XStream component is looked up lazily
 * from the plugin container and shared through a volatile field, with aliases registered before
 * first use.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.brineren.confluence.publishing.model.AttachmentManifest;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.utils.PluginContainerManager;
import com.opensymphony.util.TextUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultManifestManager implements ManifestManager {
    private final static Logger log = LoggerFactory.getLogger(DefaultManifestManager.class);

    public static final String MANIFEST_KEY = "com.brineren.publishing.manifest";

    private final ContentPropertyManager contentPropertyManager;
    private final AttachmentManager attachmentManager;

    /**
     * Null until initXStreamManagerCompat succeeds; volatile so a component set by one thread is
     * seen by the others, though two threads can both run the lookup.
     */
    private volatile XStreamManagerCompat xStreamManagerCompat;

    public DefaultManifestManager(ContentPropertyManager contentPropertyManager, AttachmentManager attachmentManager) {
        this.contentPropertyManager = contentPropertyManager;
        this.attachmentManager = attachmentManager;
    }

    @Override
    public PublishManifest getManifest(ContentEntityObject ceo) {
        if (ceo == null) return null;

        String raw = contentPropertyManager.getTextProperty(ceo, MANIFEST_KEY);
        // Content with no stored manifest text yields null rather than an empty manifest.
        if (!TextUtils.stringSet(raw)) return null;

        // rewrite manifests stored in the older XML format
        raw = upgradeTo1point3(raw);

        if (xStreamManagerCompat == null) initXStreamManagerCompat();
        PublishManifest manifest = (PublishManifest) xStreamManagerCompat.fromXML(raw);

        if (log.isDebugEnabled()) log.debug(manifest.toString());

        // always take the current destination version from the content itself
        manifest.setCurrentDestinationVersion(ceo.getVersion());

        return manifest;
    }

    /**
     * Runs on every read; once the old markers are gone both replacements leave the text
     * unchanged, so upgraded manifests pass through as they are.
     */
    private String upgradeTo1point3(String raw) {
        // map the old nested class name to the current alias
        raw = raw.replaceAll("com.brineren.confluence.publishing.model.PublishManifest-AttachmentManifest", "AttachmentManifest");
        // remove reference to outer class in attachment manifests
        raw = raw.replaceAll("<outer-class reference=\"../../..\"/>", "");

        return raw;
    }

    private PublishManifest createManifest(AbstractPage source, AbstractPage destination) throws PublishingException {
        PublishManifest manifest = new PublishManifest(source, destination);
        List attachments = attachmentManager.getLatestVersionsOfAttachments(source);
        // Sized to the source attachment count and filled in list order through i; no slot is left
        // empty because a missing destination attachment aborts with an exception.
        AttachmentManifest[] attachmentsManifests = new AttachmentManifest[attachments.size()];
        int i = 0;
        for (Object attachmentObject : attachments) {
            Attachment attachment = (Attachment) attachmentObject;
            // Attachments are matched by file name alone, and each entry records the source
            // version next to the destination version.
            Attachment destinationAttachment = attachmentManager.getAttachment(destination, attachment.getFileName());
            if (destinationAttachment == null)
                throw new PublishingException("There is no attachment named " + attachment.getFileName() + " in " +
                        destination.getSpaceKey() + ":" + destination);
            attachmentsManifests[i] = manifest.createAttachmentManifest(attachment.getFileName(), attachment.getVersion(), destinationAttachment.getVersion());
            i++;
        }
        manifest.setAttachmentsManifests(attachmentsManifests);
        return manifest;
    }

    @Override
    public void setManifest(AbstractPage source, AbstractPage destination) throws PublishingException {
        PublishManifest manifest = createManifest(source, destination);
        if (log.isDebugEnabled()) log.debug(manifest.toString());
        // Second null check: a failed lookup only logs, so the exception is raised here instead of
        // dereferencing null.
        if (xStreamManagerCompat == null) initXStreamManagerCompat();
        if (xStreamManagerCompat == null) throw new PublishingException("Could not load XStream Manager Compat.");
        contentPropertyManager.setTextProperty(destination, MANIFEST_KEY, xStreamManagerCompat.toXML(manifest));
    }

    private void initXStreamManagerCompat() {
        XStreamManagerCompat compat = PluginContainerManager.getComponent("xStreamManagerCompat", XStreamManagerCompat.class);
        if (compat != null) {
            // Aliases are registered before the component is stored in the field, so no thread can
            // serialise with the default class names.
            compat.alias("Manifest", PublishManifest.class);
            compat.alias("AttachmentManifest", AttachmentManifest.class);
            xStreamManagerCompat = compat;
        } else {
            log.error("Could not load XStream Manager Compat.");
        }
    }
}
