// Stand-in for the host type com.atlassian.confluence.pages.AttachmentManager: attachments of content with their
// versions and data, in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import standin.HostService;
import standin.Site;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@HostService({"attachmentManager"})
public class AttachmentManager {
    private final Site site;
    private final Map<Long, byte[]> data = new ConcurrentHashMap<>();

    public AttachmentManager(Site site) { this.site = site; }

    public Attachment getAttachment(long id) {
        ContentEntityObject ceo = site.get(id);
        return ceo instanceof Attachment ? (Attachment) ceo : null;
    }

    /** The latest version of the attachment of that name on the content. */
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return content == null ? null : content.getLatestVersion().getAttachmentNamed(fileName);
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName, int version) {
        Attachment latest = getAttachment(content, fileName);
        if (latest == null) return null;
        return getAllVersions(latest).stream().filter(a -> a.getVersion() == version).findFirst().orElse(null);
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return content == null ? List.of() : content.getLatestVersion().getLatestVersionsOfAttachments();
    }

    /** Every version of the attachment, newest first. */
    public List<Attachment> getAllVersions(Attachment attachment) {
        Attachment latest = (Attachment) attachment.getLatestVersion();
        return Stream.concat(Stream.of(latest), site.all(Attachment.class).stream().filter(a -> a.getOriginalVersion() == latest))
                .sorted(Comparator.comparingInt(Attachment::getVersion).reversed()).collect(Collectors.toList());
    }

    public InputStream getAttachmentData(Attachment attachment) {
        byte[] bytes = data.get(attachment.getId());
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * Saves the attachment and its data. With a previous version (the copy taken before the change) that copy is
     * kept as a former version, with the former data, and the attachment's version goes up by one.
     */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream in) throws IOException {
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        if (in != null) in.close();
        Date now = new Date();
        if (attachment.getCreationDate() == null) attachment.setCreationDate(now);
        if (attachment.getLastModificationDate() == null || previousVersion != null) attachment.setLastModificationDate(now);
        if (previousVersion != null && previousVersion != attachment && attachment.getId() != 0) {
            byte[] former = data.remove(attachment.getId());
            previousVersion.setId(0);
            previousVersion.setOriginalVersion(attachment);
            site.store(previousVersion);
            if (former != null) data.put(previousVersion.getId(), former);
            attachment.setVersion(previousVersion.getVersion() + 1);
        }
        site.store(attachment);
        attachment.setFileSize(bytes.length);
        data.put(attachment.getId(), bytes);
        ContentEntityObject container = attachment.getContainer();
        if (container != null && !container.getAttachments().contains(attachment)) container.addAttachment(attachment);
    }

    /** Removes the attachment with all its versions and their data. */
    public void removeAttachmentFromServer(Attachment attachment) {
        for (Attachment version : getAllVersions(attachment)) {
            data.remove(version.getId());
            site.forget(version);
        }
        if (attachment.getContainer() != null) attachment.getContainer().removeAttachment((Attachment) attachment.getLatestVersion());
    }

}
