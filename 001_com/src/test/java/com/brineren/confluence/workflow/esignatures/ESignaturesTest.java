/*
 * Tests the e-signature REST endpoints on a host started for this class with only the workflow
 * plugin loaded. Admins choose the credentials type, and a user sets up a one-time-password
 * signing token: first a mailed link, then a code computed from the token's secret. The host is
 * started once before all tests and closed after them, so settings saved by one test remain for
 * the next. The token test saves the otp setting itself instead of relying on test order.
 */
package com.brineren.confluence.workflow.esignatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.mail.Email;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.HashingAlgorithm;

import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

/** E-signatures admin, one-time-password signing tokens. */
public class ESignaturesTest {
    static final String PLUGIN = "com.brineren.workflow";
    static final String ADMIN = "/rest/cw/2/admin/esignatures";
    static Host host;

    @BeforeClass
    public static void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.port", "0");
        p.setProperty("standin.plugins", PLUGIN);
        host = Host.start(p);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    /**
     * Gets the user key by running as that user and reading the thread's authenticated user,
     * because the REST paths are keyed by user key, not by name.
     */
    static String userKey(String name) throws Exception {
        return host.asUser(name, () -> com.atlassian.confluence.user.AuthenticatedUserThreadLocal.get().getKey().getStringValue());
    }

    static Host.Response put(String path, String user, String json) throws Exception {
        return host.call("PUT", path, user, "application/json", json);
    }

    @Test
    public void adminSetsCredentialsAndOnlyAdminsMay() throws Exception {
        // A non-admin is refused with 403 before anything is saved.
        assertEquals(403, host.post(ADMIN, "user", "application/json", "{\"credentials\":\"otp\"}").status);
        Host.Response saved = host.post(ADMIN, "admin", "application/json", "{\"credentials\":\"otp\"}");
        assertEquals(200, saved.status);
        assertEquals("otp", new JSONObject(saved.body).getString("credentials"));
        assertEquals("otp", new JSONObject(host.get(ADMIN, "admin").body).getString("credentials"));
        // The credentials value is case-sensitive: upper-case OTP is rejected with 400.
        assertEquals(400, host.post(ADMIN, "admin", "application/json", "{\"credentials\":\"OTP\"}").status);
    }

    @Test
    public void userSetsUpSigningTokenByMailAndCode() throws Exception {
        host.post(ADMIN, "admin", "application/json", "{\"credentials\":\"otp\"}");
        String key = userKey("user");
        String base = "/rest/cw/2/user/config/otp/" + key;
        // Even an admin gets 403 on another user's token status; only the owner may read it.
        assertEquals(403, host.get(base + "/status", "admin").status);
        // A mail address other than the user's own is refused with 400.
        assertEquals(400, put(base + "/create", "user", "{\"email\":\"other@127.0.0.1\"}").status);

        Host.Response created = put(base + "/create", "user", "{\"email\":\"user@127.0.0.1\"}");
        assertEquals(200, created.status);
        assertEquals("EMAIL_SENT", new JSONObject(created.body).getString("status"));
        List<Email> mail = host.mail();
        // The mail just sent is the last one in the list.
        Email sent = mail.get(mail.size() - 1);
        assertEquals("user@127.0.0.1", sent.getTo());
        Matcher link = Pattern.compile("/users/signing/validateToken\\.action\\?uuid=[0-9a-f-]+").matcher(sent.getBody());
        assertTrue(sent.getBody(), link.find());

        // Opening the link as the user moves the token to TOKEN_VALIDATION, and the status then
        // shows its secret.
        assertEquals(200, host.get(link.group(), "user").status);
        JSONObject pending = new JSONObject(host.get(base + "/status", "user").body);
        assertEquals("TOKEN_VALIDATION", pending.getString("status"));
        String secret = pending.getJSONObject("signingToken").getString("secretKey");

        // A wrong code is refused with 400.
        assertEquals(400, put(base + "/validate", "user", "{\"token\":\"12345\"}").status);
        // Computes the current TOTP code from the secret: SHA-1, six digits, with the counter
        // equal to epoch seconds divided by 30, e.g. 95 s gives counter 3.
        String code = new DefaultCodeGenerator(HashingAlgorithm.SHA1, 6).generate(secret, System.currentTimeMillis() / 1000 / 30);
        JSONObject done = new JSONObject(put(base + "/validate", "user", "{\"token\":\"" + code + "\"}").body);
        assertEquals("SUCCESS", done.getString("status"));
        // After success, the admin view lists the user's key among the e-signature data.
        assertTrue(new JSONObject(host.get(ADMIN, "admin").body).getJSONArray("userEsignatureData").toString().contains(key));
    }

    @Test
    public void pendingTokenKeepsItsSecretEncrypted() throws Exception {
        String key = userKey("admin");
        ESignaturesService service = host.bean(PLUGIN, ESignaturesService.class);
        // Creates a pending token for admin directly through the service.
        host.asUser("admin", () -> service.createSigningToken(key));
        // Reads the raw text property stored on admin's personal information under the signing
        // key.
        String stored = host.asUser("admin", () -> host.bean(PLUGIN, com.brineren.confluence.dataextractor.ComalaPropertiesSetManager.class)
                .getTextProperty(host.bean(com.atlassian.confluence.user.PersonalInformationManager.class)
                        .getOrCreatePersonalInformation(com.atlassian.confluence.user.AuthenticatedUserThreadLocal.get()),
                        "com.brineren.esignatures.signing"));
        String secret = host.asUser("admin", () -> service.getSigningToken(key)).getSecretKey();
        // The stored text must not contain the secret the service returns.
        assertFalse(stored, stored.contains(secret));
    }
}
