// Stand-in for the host's trusted-applications request factory (behind TrustedRequestFactory): the request carries a
// one-time token for the current user in the header X-Seraph-Trusted-App-Cert; the host accepts such a token once,
// as that user (userForToken). Sent with Apache httpclient like DefaultRequestFactory.
package com.atlassian.sal.api.net;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"trustedRequestFactory"})
public class DefaultTrustedRequestFactory implements TrustedRequestFactory<DefaultTrustedRequestFactory.Trusted> {

    public static final String TOKEN_HEADER = "X-Seraph-Trusted-App-Cert";
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** The user a token was issued for, once (the token is then spent); null for an unknown token. */
    public static String userForToken(String token) {
        return token == null ? null : TOKENS.remove(token);
    }

    @Override
    public Trusted createTrustedRequest(Request.MethodType methodType, String url) {
        return new Trusted(new DefaultRequestFactory.HttpRequest(methodType, url));
    }

    @Override
    public Trusted createRequest(Request.MethodType methodType, String url) {
        return createTrustedRequest(methodType, url);
    }

    @Override
    public boolean supportsHeader() {
        return true;
    }

    public static class Trusted implements TrustedRequest {
        private final DefaultRequestFactory.HttpRequest request;

        Trusted(DefaultRequestFactory.HttpRequest request) {
            this.request = request;
        }

        @Override
        public TrustedRequest addTrustedTokenAuthentication(String hostname) {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (user != null) {
                // A random UUID that only this JVM's static map can redeem, whereas real
                // trusted-applications authentication sends an encrypted certificate tied to the
                // sending application's key pair.
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, user.getName());
                request.setHeader(TOKEN_HEADER, token);
            }
            return this;
        }

        @Override public TrustedRequest setUrl(String url) { request.setUrl(url); return this; }
        @Override public TrustedRequest setRequestBody(String body) { request.setRequestBody(body); return this; }
        @Override public TrustedRequest setRequestBody(String body, String contentType) { request.setRequestBody(body, contentType); return this; }
        @Override public TrustedRequest setFiles(List<RequestFilePart> files) { request.setFiles(files); return this; }
        @Override public TrustedRequest setHeader(String name, String value) { request.setHeader(name, value); return this; }
        @Override public Map<String, List<String>> getHeaders() { return request.getHeaders(); }
        @Override public TrustedRequest addBasicAuthentication(String host, String user, String password) { request.addBasicAuthentication(host, user, password); return this; }
        @Override public void execute(ResponseHandler<? super Response> handler) throws ResponseException { request.execute(handler); }
        @Override public String execute() throws ResponseException { return request.execute(); }
        @Override public <RET> RET executeAndReturn(ReturningResponseHandler<? super Response, RET> handler) throws ResponseException {
            return request.executeAndReturn(handler);
        }
    }
}
