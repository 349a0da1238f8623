/*
 * Computes and applies the attachment part of a page publication. createChangeLists runs in a
 * read-only transaction and builds a list of ADD, UPDATE, UPDATE_LABELS and DELETE changes by
 * comparing the source page's attachments (latest versions, or workflow-approved versions when
 * enabled) with the destination page and, when present, the manifest of the previous publication.
 * publish then walks that list in order: deletes remove the attachment, label-only changes sync
 * labels, and every other change copies content and metadata onto the destination page after the
 * diagram service may rewrite the content.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.brineren.confluence.publishing.diagrams.DiagramPublicationService;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.AttachmentEntityChange;
import com.brineren.confluence.publishing.model.AttachmentManifest;
import com.brineren.confluence.publishing.model.EntityChange;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.utils.DarkFeatureKeys;
import com.brineren.confluence.publishing.utils.WorkflowsStateDelegate;
import com.brineren.workflow.model.AttachmentVersion;
import com.brineren.workflow.model.State;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultAttachmentPublisher extends AbstractEntityPublisher implements AttachmentPublisher, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DefaultAttachmentPublisher.class);

    private final AttachmentManager attachmentManager;
    private final ConfluenceIndexer indexer;
    private final LabelPublisher labelPublisher;
    private final LabelManager labelManager;
    /**
     * Set by Spring through setApplicationContext and stays null until then;
     * getVersionedAttachments builds its workflow delegate from it on every call.
     */
    private ApplicationContext context;
    private final DarkFeaturesManager darkFeaturesManager;
    /**
     * Read in needToUpdateDestinationAttachment to fetch the publishing options of the source
     * page's space.
     */
    private final InternalPublishingConfigurationManager publishingConfigurationManager;
    private final TransactionalHostContextAccessor transactionalHostContextAccessor;

    public DefaultAttachmentPublisher(final AttachmentManager attachmentManager, final ConfluenceIndexer indexer, final LabelPublisher labelPublisher,
            final LabelManager labelManager, final DarkFeaturesManager darkFeaturesManager,
            final InternalPublishingConfigurationManager publishingConfigurationManager,
            final TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.attachmentManager = attachmentManager;
        this.indexer = indexer;
        this.labelPublisher = labelPublisher;
        this.labelManager = labelManager;
        this.darkFeaturesManager = darkFeaturesManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
        // Static shared state: every AttachmentEntityChange uses the attachment manager of the
        // most recently constructed publisher.
        AttachmentEntityChange.setAttachmentManager(this.attachmentManager);
    }

    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /*
     * Fills the attachment change lists of the page change inside a read-only transaction.
     */

    public void createChangeLists(final AbstractPage source, final AbstractPage destination, final AbstractPageChange pageChange,
            final PublishManifest manifest, final Map<PublishingOption, Boolean> publishingOptions) {
        // REQUIRED joins a running transaction or starts one; the callback's null return value is
        // discarded.
        transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED,
                TransactionalHostContextAccessor.Permission.READ_ONLY,
            () -> {
                internalCreateChangeLists(source, destination, pageChange, manifest, publishingOptions);
                return null;
        });
    }

    private void internalCreateChangeLists(final AbstractPage source, final AbstractPage destination, final AbstractPageChange pageChange,
                                           final PublishManifest manifest, final Map<PublishingOption, Boolean> publishingOptions) {

        // Without a previous manifest there is nothing to compare versions against, so the simpler
        // add-everything path is taken.
        if (manifest == null) {
            createNewChanges(pageChange, source, destination, publishingOptions);
            return;
        }

        List<AttachmentEntityChange> changes = new ArrayList<>();

        // Arrays.binarySearch below is called with a String key on this array, so it must be
        // sorted by file name and its elements must compare against a String; otherwise lookups
        // miss or throw.
        final AttachmentManifest[] attachmentsManifests = manifest.getAttachmentsManifests();

        // changes to current versions
        final List<Attachment> sourceAttachments = getVersionedAttachments(source, publishingOptions);
        // i is advanced in the loop header, so attachmentNames is filled in the same order as
        // sourceAttachments.
        int i = 0;
        // Collects every source file name; it is sorted only after this loop and then used to find
        // files that vanished from the source.
        final String[] attachmentNames = new String[sourceAttachments.size()];
        for (Iterator<Attachment> attachmentsIterator = sourceAttachments.iterator(); attachmentsIterator.hasNext(); i++) {
            Attachment sourceAttachment = attachmentsIterator.next();
            attachmentNames[i] = sourceAttachment.getFileName();

            // see if we have a manifest
            int ix = Arrays.binarySearch(attachmentsManifests, sourceAttachment.getFileName());

            // The destination is matched purely by file name, so a renamed file appears as one ADD
            // and one DELETE.
            Attachment destinationAttachment = attachmentManager.getAttachment(destination, sourceAttachment.getFileName());

            // ADD is emitted only when the destination page has no attachment with this file
            // name.
            if (destinationAttachment == null) {
                changes.add(pageChange.createAttachmentEntityChange(source, sourceAttachment.getFileName(), sourceAttachment.getVersion(),
                        EntityChange.ADD));
            } else {
                // With a manifest, UPDATE is emitted when the source or destination version moved
                // since the manifest was recorded, or the content differs.
                if (ix >= 0) {
                    // Example: manifest recorded version 3 to destination version 4; source now at
                    // 3 but destination at 5 means someone edited the destination, so UPDATE
                    // overwrites it. With both at 3 and 4, only a content check can still force
                    // UPDATE.
                    if (sourceAttachment.getVersion() != attachmentsManifests[ix].getVersion()
                            || destinationAttachment.getVersion() != attachmentsManifests[ix].getDestinationVersion()
                            || needToUpdateDestinationAttachment(sourceAttachment, destinationAttachment, source) ) {
                        changes.add(pageChange.createAttachmentEntityChange(source, sourceAttachment.getFileName(), sourceAttachment.getVersion(),
                                EntityChange.UPDATE));
                        // COPYLABELS and EXACT_LABEL_SYNC must both be present in the options map,
                        // since their Boolean values are unboxed here.
                        if (publishingOptions.get(PublishingOption.COPYLABELS).booleanValue()
                                && labelPublisher.mustUpdateLabels(sourceAttachment, destinationAttachment, publishingOptions.get(PublishingOption.EXACT_LABEL_SYNC)
                                        .booleanValue())) {
                            changes.add(pageChange.createAttachmentEntityChange(source, sourceAttachment.getFileName(), sourceAttachment
                                    .getVersion(), EntityChange.UPDATE_LABELS));
                        }
                    } else if (publishingOptions.get(PublishingOption.COPYLABELS).booleanValue()
                            && labelPublisher.mustUpdateLabels(sourceAttachment, destinationAttachment, publishingOptions.get(PublishingOption.EXACT_LABEL_SYNC)
                                    .booleanValue())) {
                        // Versions and content match, so only a label difference can produce a
                        // change.
                        changes.add(pageChange.createAttachmentEntityChange(source, sourceAttachment.getFileName(), sourceAttachment.getVersion(),
                                EntityChange.UPDATE_LABELS));
                    }
                } else {
                    // The destination holds a file of this name that the manifest never recorded,
                    // so it is always overwritten with the source version.
                    changes.add(pageChange.createAttachmentEntityChange(source, sourceAttachment.getFileName(), sourceAttachment.getVersion(),
                            EntityChange.UPDATE));
                    if (publishingOptions.get(PublishingOption.COPYLABELS).booleanValue()
                            && labelPublisher.mustUpdateLabels(sourceAttachment, destinationAttachment, publishingOptions.get(PublishingOption.EXACT_LABEL_SYNC)
                                    .booleanValue())) {
                        changes.add(pageChange.createAttachmentEntityChange(source, sourceAttachment.getFileName(), sourceAttachment.getVersion(),
                                EntityChange.UPDATE_LABELS));
                    }
                }
            }
        }

        // deletion of the manifests no longer present
        Arrays.sort(attachmentNames);
        // Files recorded in the manifest but gone from the source get DELETE, built from the
        // destination attachment if it still exists.
        for (i = 0; i < attachmentsManifests.length; i++) {
            AttachmentManifest attachmentsManifest = attachmentsManifests[i];
            // This lookup relies on the Arrays.sort of attachmentNames done just before the loop;
            // searching before the sort would give wrong answers.
            if (Arrays.binarySearch(attachmentNames, attachmentsManifest.getFileName()) < 0) {
                // The DELETE change is built from the destination attachment; if it was already
                // removed there, nothing is emitted.
                Attachment attachment = attachmentManager.getAttachment(destination, attachmentsManifest.getFileName());
                if (attachment != null) {
                    changes.add(pageChange.createAttachmentEntityChange(destination, attachment.getFileName(), attachment.getVersion(),
                            EntityChange.DELETE));
                }
            }
        }

        // Destination files that are neither in the manifest nor in the source get DELETE as well;
        // this set is disjoint from the previous loop, so no file is listed twice.
        for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(destination)) {
            // Example: manifest lists a.png, source has a.png and b.pdf, destination has a.png and
            // notes.txt; notes.txt fails both searches and is deleted.
            if (Arrays.binarySearch(attachmentsManifests, attachment.getFileName()) < 0
                    && Arrays.binarySearch(attachmentNames, attachment.getFileName()) < 0) {
                changes.add(pageChange.createAttachmentEntityChange(destination, attachment.getFileName(), attachment.getVersion(),
                        EntityChange.DELETE));
            }
        }
        // Replaces any attachment changes already held by the page change.
        pageChange.setAttachmentChanges(changes);
    }

    /**
     * Picks the attachment versions to publish: with a workflow state and the final-state option
     * on, the approved versions; otherwise the latest versions.
     */
    private List<Attachment> getVersionedAttachments(final AbstractPage source, final Map<PublishingOption, Boolean> spacePublishingOptions) {
        WorkflowsStateDelegate workflowsStateDelegate = new WorkflowsStateDelegate(context);
        State publishedState = workflowsStateDelegate.obtainWorkflowsState(source);
        
        // PUBLISH_AWP_FINAL_STATE is unboxed here, so it must be present in the map whenever a
        // workflow state exists.
        if (publishedState != null 
        		&& spacePublishingOptions.get(PublishingOption.PUBLISH_AWP_FINAL_STATE)) {
	    	List<? extends AttachmentVersion> approvedAttachmentVersions = publishedState.getAttachmentVersions();
	    	List<Attachment> approvedAttachments = new ArrayList<>();
	    	for(AttachmentVersion approvedAttachmentVersion:approvedAttachmentVersions) {
	    		// The approved version carries an attachment id; an id no longer found is skipped.
	    		Attachment theLatestAttachment = attachmentManager.getAttachment( Long.valueOf(approvedAttachmentVersion.getAttachmentId()).longValue() );
	    		if (theLatestAttachment != null) {
	        		// Walks every stored version of that attachment and keeps the first whose
	        		// number matches the approved one; if none matches, the attachment is left
	        		// out.
	        		List<Attachment> allPageAttachmentVersions = attachmentManager.getAllVersions(theLatestAttachment);    		
	        		Iterator<Attachment> attachmentIterator = allPageAttachmentVersions.iterator();
	        		while(attachmentIterator.hasNext()) {
	        			Attachment versionedAttachment = attachmentIterator.next();
	        			if( versionedAttachment.getVersion() == approvedAttachmentVersion.getVersion() ) {
	        				approvedAttachments.add(versionedAttachment);
	        				break;
	        			}
	        		}
	        	}
	    	}
			if (log.isDebugEnabled()) {
				log.debug("Approved Attachments " + approvedAttachments);
			}
	    	return approvedAttachments;
		} else {
	    	// Default path: the newest version of each attachment on the source page.
	    	return attachmentManager.getLatestVersionsOfAttachments(source);
		}
    }

    /**
     *
     * create a set of new changes from an existing set of attachments
     * also take into account the attachments which were in the previous
     * published version but were deleted in the source
     *
     */
    private void createNewChanges(AbstractPageChange pageChangeSet, final AbstractPage source, final AbstractPage destination, final Map<PublishingOption, Boolean> spacePublishingOptions) {
        // A mutable set of destination names; names matched by a source attachment are removed, so
        // what remains is only on the destination.
        final Set<String> destinationAttachments = getPageAttachmentNames(destination);
        final List<AttachmentEntityChange> changes = new ArrayList<>();

        // iterate through our source and add to the destination if needed
        for (Attachment attachment : getVersionedAttachments(source, spacePublishingOptions)) {
            // Example: source {a.png, b.pdf}, destination {b.pdf, c.txt} gives ADD a.png, ADD
            // b.pdf and DELETE c.txt.
            if (destinationAttachments.contains(attachment.getFileName())) {
                destinationAttachments.remove(attachment.getFileName());
            }
            // ADD is emitted for every source attachment, even when the destination already has
            // a file with that name.
            final AttachmentEntityChange change = pageChangeSet.createAttachmentEntityChange(source, attachment.getFileName(),
                    attachment.getVersion(), EntityChange.ADD);
            changes.add(change);
        }

        // anything left in our list is leftover from the deleted attachments
        for (String destinationAttachment : destinationAttachments) {
            // Leftover destination files get DELETE with version 0, since only their name is known
            // here.
            final AttachmentEntityChange change = pageChangeSet.createAttachmentEntityChange(destination, destinationAttachment, 0, EntityChange.DELETE);
            // Version 0 is passed because only the file name of the leftover is known here.
            changes.add(change);
        }
        // Replaces any attachment changes already held by the page change.
        pageChangeSet.setAttachmentChanges(changes);
    }

    /**
     * Gets the file names of the latest versions of the page attachments
     */
    private Set<String> getPageAttachmentNames(AbstractPage page) {
        final Set<String> filenames = new HashSet<>();
        // A null destination gives an empty set, so every source attachment becomes ADD and
        // nothing is deleted.
        if (page == null) {
            return filenames;
        }
        for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(page)) {
            filenames.add(attachment.getFileName());
        }
        return filenames;
    }

    public void publish(final AbstractPageChange pageChange, final String sourceSpaceKey, final String destinationSpaceKey,
            final Date publishingDate, final DiagramPublicationService diagramProcessor) throws PublishingException {
        // All copies and label syncs target this page.
        AbstractPage destination = (AbstractPage) pageChange.getDestEntity();
        List<EntityChange> entityChanges = pageChange.getAttachmentChanges().getChanges();
        // Changes run in list order, so a failure in copyAttachment stops the loop and later
        // changes are not applied.
        for (EntityChange change : entityChanges) {
            Attachment attachment = (Attachment) change.getEntity(null);
            if (change.isDelete()) {
                log.debug("deleting attachment:" + attachment.toString());
                removeAttachment(attachment);
            } else if (change.isUpdateLabels()) {
                log.debug("updating attachment:" + attachment.toString());
                updateAttachmentLabels(attachment, destination, pageChange.isOption(PublishingOption.EXACT_LABEL_SYNC));
            } else {
                // Copies keep the source dates unless USE_PUBLISHING_DATE is set; that option must
                // be present because it is unboxed here.
                Date date = !pageChange.getSpacePublishingOptions().get(PublishingOption.USE_PUBLISHING_DATE) ? null : publishingDate;
                log.debug("copying attachment:" + attachment.toString());
                copyAttachment(destination, attachment, pageChange.isOption(PublishingOption.EXACT_LABEL_SYNC), date, diagramProcessor);
            }

        }
    }

    /**
     * Syncs labels from the source attachment onto the destination attachment of the same name,
     * which must already exist because its labellings are read without a null check.
     */
    private void updateAttachmentLabels(final Attachment sourceAttachment, final AbstractPage destination, final boolean exactCopy) {
        Attachment destAttachment = attachmentManager.getAttachment(destination, sourceAttachment.getFileName());
        List<Labelling> existingDestLabels = destAttachment.getLabellings();
        List<Labelling> sourceLabels = sourceAttachment.getLabellings();

        if (exactCopy) {
            // With exact sync, destination labellings absent from the source are removed first;
            // ListUtils.subtract compares by Labelling equality.
            List<Labelling> removeLabels = ListUtils.subtract(existingDestLabels, sourceLabels);
            for (Labelling labelling : removeLabels) {
                labelManager.removeLabel(destAttachment, labelling.getLabel());
            }
        }

        // Labels on the source but not on the destination are added; existing ones are left alone.
        List<Labelling> newLabels = ListUtils.subtract(sourceLabels, existingDestLabels);
        for (Labelling labelling : newLabels) {
            Label srcLabel = labelling.getLabel();
            this.labelManager.addLabel(destAttachment, srcLabel);
        }
    }

    private void copyAttachment(final AbstractPage destination, final Attachment attachment, boolean exactLabelCopy,
                Date publishingDate, final DiagramPublicationService diagramPublicationService) throws PublishingException {

        log.debug("copyAttachment : " + attachment.toString());
        // Reuses the destination attachment of the same name when it exists, so the copy becomes a
        // new version of it.
        Attachment attachmentCopy = attachmentManager.getAttachment(destination, attachment.getFileName());
        Attachment previousAttachment = null;

        if (attachmentCopy != null) {
            // The clone preserves the pre-update state, which saveAttachment receives as the
            // previous version and the error path uses for logging.
            previousAttachment = (Attachment) attachmentCopy.clone();
        } else {
            attachmentCopy = new Attachment();
        }

        attachmentCopy.setMediaType(attachment.getMediaType());
        attachmentCopy.setFileName(attachment.getFileName());
        attachmentCopy.setVersionComment(attachment.getVersionComment());
        // The source size is set first and replaced below when the diagram service rewrites the
        // content.
        attachmentCopy.setFileSize(attachment.getFileSize());
        attachmentCopy.setContainer(destination);
        attachmentCopy.setHidden(attachment.isHidden());

        // An empty result means the content is copied unchanged from the source's stored data.
        Optional<ByteArrayOutputStream> processedAttachment = diagramPublicationService.updateLinksWhenIsADiagramMacro(destination, attachment);
        InputStream data;
        if (processedAttachment.isPresent()) {
            log.debug("copyAttachment : is a processed attachment" + processedAttachment.get());
            // The size is taken from the rewritten bytes, since rewriting can change the length.
            int attachmentSize = processedAttachment.get().toByteArray().length;
            data = new ByteArrayInputStream(processedAttachment.get().toByteArray());
            attachmentCopy.setFileSize(attachmentSize);
        } else {
            data = attachmentManager.getAttachmentData(attachment);
        }
        // No data means the source content could not be read; the copy is aborted before anything
        // is saved.
        if (data == null) {
            throw new PublishingException("Error saving attachment, attachment does not exist: "
                    + attachment.getFileName() + ", page '" + destination.getTitle() + "'");
        }

        try {
            // A new attachment gets creation metadata and is attached to the destination page; an
            // existing one keeps its original creation data.
            if (previousAttachment == null) {
                copyEntityCreatedMetaData(attachment, attachmentCopy, publishingDate);
                destination.addAttachment(attachmentCopy);
            }
            copyEntityUpdatedMetadata(attachment, attachmentCopy, publishingDate);

            // Saves the new state together with the previous version (null for a new attachment)
            // and the content stream.
            attachmentManager.saveAttachment(attachmentCopy, previousAttachment, data);
            // Labels are synced after each copy, so a copy also carries label changes.
            updateAttachmentLabels(attachment, destination, exactLabelCopy);

            //index the files
            if (previousAttachment == null) {
                // Only new attachments are indexed here.
                indexer.index(attachmentCopy);
            }
        } catch (Exception e) {
            // Any failure in saving, labelling or indexing ends up here and is rethrown as
            // PublishingException.
            log.error("Unexpected Error", e);
            if (previousAttachment != null) {
                // The previous content is opened only to appear in the debug message and is closed
                // right after.
                InputStream previousData = attachmentManager.getAttachmentData(previousAttachment);
                log.debug("copyAttachment : comparison for data changes: new:" + attachment + " [" + data
                        + "], previous:" + previousAttachment + " [" + previousData + "]");
                IOUtils.closeQuietly(previousData);
            }

            throw new PublishingException("Error: exception saving attachment: "
                    + attachment.getFileName() + ", page '" + destination.getTitle() + "', Exception:" + e.getMessage());

        } finally {
            // The content stream is closed on success, failure and the early throw path alike.
            IOUtils.closeQuietly(data);
        }

    }

    private void removeAttachment(final Attachment attachment) {
        // Deletes the given attachment through the attachment manager.
        attachmentManager.removeAttachmentFromServer(attachment);
    }

    /**
     * Decides whether a destination attachment whose versions still match the manifest must be
     * overwritten anyway.
     */
    boolean needToUpdateDestinationAttachment(final Attachment original, final Attachment compared, final AbstractPage source) {
        // Options come from the space of the source page's latest version, not from the publishing
        // options passed to createChangeLists.
        Map<PublishingOption, Boolean> spacePublishingOptions = publishingConfigurationManager.getSpacePublishingOptions(source.getLatestVersion().getSpace());
        // An empty options map skips the ignore-manifest check; otherwise IGNORE_MANIFEST must be
        // present because it is unboxed, and when true every attachment is overwritten.
        if (!spacePublishingOptions.isEmpty() && spacePublishingOptions.get(PublishingOption.IGNORE_MANIFEST).booleanValue()) return true;

        // Draw.io diagrams whose links are rewritten on publish would always differ from the
        // source, so their content is not compared when the feature is on.
        if (isDrawIoWithLinksUpdateFeatureEnabled(original, compared)) return false;

        return !areAttachmentEquals(original, compared);
    }

    private boolean areAttachmentEquals(final Attachment original, final Attachment compared) {
        // Equal means same size, comparison name, hidden flag, media type and a compatible
        // creation date; any difference triggers UPDATE.
        return original.getFileSize() == compared.getFileSize() &&
            original.getNameForComparison().equals(compared.getNameForComparison())
            && original.isHidden() == compared.isHidden()
            && original.getMediaType().equals(compared.getMediaType())
            && haveSameCreationDate(original, compared);
    }


    private boolean haveSameCreationDate(final Attachment original, final Attachment compared) {
        Date comparedCreationDate = compared.getCreationDate();
        Date originalCreationDate = original.getCreationDate();

        // Example: source created at 10:00, destination at 10:05 counts as the same; a source
        // created at 10:10 counts as different. Both dates must be non-null.
        return originalCreationDate.equals(comparedCreationDate)
            || originalCreationDate.before(comparedCreationDate);
    }

    private boolean isDrawIoWithLinksUpdateFeatureEnabled(final Attachment original, final Attachment compared) {
        // True only when both have the same content type, the original's media type is the draw.io
        // type (case ignored) and the links-update dark feature is on.
        return original.getContentTypeObject().equals(compared.getContentTypeObject())
            && original.getMediaType().equalsIgnoreCase("application/vnd.jgraph.mxfile")
            && darkFeaturesManager.getDarkFeatures().isFeatureEnabled(DarkFeatureKeys.DIAGRAMS_LINKS_UPDATE.toString());
    }
}
