// Stand-in for the host type com.atlassian.confluence.pages.TinyUrl: the short link of a page (/x/<identifier>),
// the page id in URL-safe Base64 of its little-endian bytes without trailing zero bytes.
package com.atlassian.confluence.pages;

import java.util.Arrays;
import java.util.Base64;

public class TinyUrl {
    private final long id;

    public TinyUrl(long id) {
        this.id = id;
    }

    /** The short link's identifier read back: the page id. */
    public TinyUrl(String identifier) {
        byte[] bytes = Base64.getUrlDecoder().decode(identifier);
        long decoded = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            decoded = decoded << 8 | (bytes[i] & 0xff);
        }
        this.id = decoded;
    }

    public long getPageId() {
        return id;
    }

    public String getIdentifier() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (id >>> (8 * i));
        }
        int length = 8;
        while (length > 1 && bytes[length - 1] == 0) {
            length--;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(bytes, length));
    }
}
