/*
 * Compresses text to raw deflate data and restores it, and converts bytes to and from Base64. Both
 * the Deflater and the Inflater are built with nowrap, so the compressed bytes carry no zlib
 * header or checksum. The text itself is read and written as UTF-8. The output of deflate fits
 * encode(byte[]), and the output of decode fits inflate. No state is kept between calls, and each
 * call creates and ends its own Deflater or Inflater.
 */
package com.brineren.confluence.publishing.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressionUtils {

    private final static Logger log = LoggerFactory.getLogger(com.brineren.confluence.publishing.utils.CompressionUtils.class);

    public final static Charset CHARSET_FOR_URL_ENCODING = StandardCharsets.ISO_8859_1;
    public final static Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    private final int IO_BUFFER_SIZE = 4096;

    public byte[] decode(final String value) {
        // Base64 text is ASCII, so mapping each char to one ISO-8859-1 byte hands the decoder the
        // exact characters. Non-Base64 characters make the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public byte[] encode(final String value) {
        // Characters above U+00FF cannot be mapped to ISO-8859-1 and are replaced before encoding,
        // so only Latin-1 text survives a round trip.
        return Base64.getEncoder().encode(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public byte[] decode(final byte[] value) {
        return Base64.getDecoder().decode(value);
    }

    public byte[] encode(final byte[] value) {
        return Base64.getEncoder().encode(value);
    }

    public String inflate(final byte[] binaryData) throws IOException {
        // Null input gives null rather than an exception.
        if(binaryData==null) {
            log.warn("binaryData is null when inflating");
            return null;
        }

        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The input must be raw deflate data such as deflate produces, because nowrap skips the
        // zlib wrapper.
        Inflater inflater = new Inflater(true);
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(binaryData), inflater)) {
            while (in.available() != 0) {
                byte[] buffer = new byte[IO_BUFFER_SIZE];
                int len = in.read(buffer, 0, IO_BUFFER_SIZE);
                if(len>0)
                    result.write(buffer, 0, len);
                else
                    break;
            }
        } finally {
            // Closing a stream that was handed an explicit Inflater does not free its native
            // memory. end() does that here, even when reading throws.
            inflater.end();
        }
        // The bytes are decoded as UTF-8, the same charset deflate used to encode them.
        return new String(result.toByteArray(), DEFAULT_CHARSET);
    }

    //Inflater require nowrap to be true
    public byte[] deflate(final String data) {
        if (data == null) {
            log.warn("In String is is null");
            // Null gives an empty array, unlike inflate, which returns null.
            return new byte[0];
        }

        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

        byte[] inBytes = data.getBytes(DEFAULT_CHARSET);
        deflater.setInput(inBytes);

        ByteArrayOutputStream outputStream =
                new ByteArrayOutputStream(inBytes.length);

        int count;
        // finish() marks all input as supplied. Without it, finished() would never turn true and
        // the loop below would not end.
        deflater.finish();
        byte[] buffer = new byte[IO_BUFFER_SIZE];

        while (!deflater.finished()) {
            // Each call fills at most 4096 bytes of the buffer. For example, 10,000 compressed
            // bytes take three passes of 4096, 4096 and 1808.
            count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        deflater.end();

        return outputStream.toByteArray();
    }

}
