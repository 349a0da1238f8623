package com.brineren.confluence.analytics;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import javax.crypto.Cipher;
import org.junit.Test;

/** The token that resolveAnalytics stores: only the holder of the private key reads it back. */
public class RSATest {

    @Test
    public void tokenEncryptedWithAPemKeyDecryptsWithItsPrivateKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
        String token = RSA.encrypt("{ \"instanceId\": \"abc\" }", RSA.getPublicKeyFromString(pem));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("{ \"instanceId\": \"abc\" }", new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8));
    }

    @Test
    public void embeddedKeyGivesA2048BitToken() throws Exception {
        assertEquals(256, Base64.getDecoder().decode(RSA.encrypt("x", RSA.getPublicKeyFromString(DefaultAnalyticsManager.PUBLIC_KEY))).length);
    }

    @Test(expected = IOException.class)
    public void textWithoutAKeyIsRefused() throws Exception {
        RSA.getPublicKeyFromString("no key here");
    }
}
