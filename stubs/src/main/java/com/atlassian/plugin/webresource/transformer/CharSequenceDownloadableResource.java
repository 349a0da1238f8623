// Stand-in for the host type com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource: serves
// the next resource's text (UTF-8) after transform.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource originalResource;

    protected CharSequenceDownloadableResource(DownloadableResource originalResource) { this.originalResource = originalResource; }

    protected abstract CharSequence transform(CharSequence originalContent);

    @Override
    public void streamResource(OutputStream out) throws DownloadException {
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        originalResource.streamResource(original);
        try {
            out.write(transform(original.toString(StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DownloadException(e);
        }
    }

    @Override
    public String getContentType() { return originalResource.getContentType(); }
}
