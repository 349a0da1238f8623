// Stand-in for the host service exportDownloadResourceManager (com.atlassian.confluence.importexport.resource.
// WritableDownloadResourceManager): temporary files of exports, in the temp folder of the host's home, downloaded
// from /download/temp/<file name>.
package com.atlassian.confluence.importexport.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

@standin.HostService({"exportDownloadResourceManager"})
public class WritableDownloadResourceManager {
    public static final String PREFIX = "/download/temp/";

    private final standin.Settings settings;

    public WritableDownloadResourceManager(standin.Settings settings) {
        this.settings = settings;
    }

    private Path folder() throws IOException {
        return Files.createDirectories(settings.home().resolve("temp"));
    }

    /** A new file named prefix...suffix; the user name is not part of the stand-in's paths. */
    public DownloadResourceWriter getResourceWriter(String userName, String prefix, String suffix) {
        try {
            Path file = Files.createTempFile(folder(), prefix, suffix);
            return new DownloadResourceWriter() {
                @Override
                public OutputStream getStreamForWriting() {
                    try {
                        return Files.newOutputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }

                @Override
                public String getResourcePath() {
                    return PREFIX + file.getFileName();
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content of a file written here, by its resource path. */
    public DownloadResourceReader getResourceReader(String userName, String resourcePath, java.util.Map<String, ?> parameters)
            throws DownloadResourceNotFoundException {
        try {
            Path file = folder().resolve(resourcePath.substring(resourcePath.lastIndexOf('/') + 1)).normalize();
            if (!resourcePath.startsWith(PREFIX) || !Files.isRegularFile(file)) throw new DownloadResourceNotFoundException(resourcePath);
            return () -> {
                try {
                    return Files.newInputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
