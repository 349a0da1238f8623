// Stand-in for the host's SAL request factory (the service behind com.atlassian.sal.api.net.RequestFactory):
// sends each request with Apache httpclient and hands the answer to the caller's handler.
package com.atlassian.sal.api.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

@standin.HostService({"requestFactory"})
public class DefaultRequestFactory implements RequestFactory<DefaultRequestFactory.HttpRequest> {

    @Override
    public HttpRequest createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    @Override
    public boolean supportsHeader() {
        return true;
    }

    public static class HttpRequest implements Request<HttpRequest, HttpResponseAdapter> {
        private final Request.MethodType methodType;
        private String url;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private String body;
        private String contentType;
        private List<RequestFilePart> files;

        HttpRequest(Request.MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public HttpRequest setUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        public HttpRequest setRequestBody(String requestBody) {
            return setRequestBody(requestBody, "text/plain");
        }

        @Override
        public HttpRequest setRequestBody(String requestBody, String contentType) {
            this.body = requestBody;
            this.contentType = contentType;
            return this;
        }

        @Override
        public HttpRequest setFiles(List<RequestFilePart> files) {
            this.files = files;
            return this;
        }

        @Override
        public HttpRequest setHeader(String headerName, String headerValue) {
            List<String> values = new ArrayList<>();
            values.add(headerValue);
            headers.put(headerName, values);
            return this;
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        /** A request without user name (e.g. one that an application link signs) gets no header. */
        @Override
        public HttpRequest addBasicAuthentication(String hostname, String username, String password) {
            if (username != null) {
                String token = username + ":" + (password == null ? "" : password);
                // The hostname argument is ignored, so this header goes to whatever host the URL
                // names, whereas SAL scopes these credentials to the given hostname.
                setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
            }
            return this;
        }

        @Override
        public void execute(ResponseHandler<? super HttpResponseAdapter> responseHandler) throws ResponseException {
            responseHandler.handle(send());
        }

        @Override
        public String execute() throws ResponseException {
            HttpResponseAdapter response = send();
            if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
                throw new ResponseException("status " + response.getStatusCode() + " from " + url);
            }
            return response.getResponseBodyAsString();
        }

        @Override
        public <RET> RET executeAndReturn(ReturningResponseHandler<? super HttpResponseAdapter, RET> responseHandler) throws ResponseException {
            return responseHandler.handle(send());
        }

        private HttpResponseAdapter send() throws ResponseException {
            RequestBuilder builder;
            try {
                builder = RequestBuilder.create(methodType.name()).setUri(url);
            } catch (IllegalArgumentException e) {
                throw new ResponseProtocolException("invalid URL " + url, e);
            }
            headers.forEach((name, values) -> values.forEach(value -> builder.addHeader(name, value)));
            if (files != null && !files.isEmpty()) {
                MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
                for (RequestFilePart file : files) {
                    ContentType type = file.getContentType() == null ? ContentType.DEFAULT_BINARY : ContentType.create(file.getContentType());
                    multipart.addBinaryBody(file.getParameterName(), file.getFile(), type, file.getFileName());
                }
                builder.setEntity(multipart.build());
            } else if (body != null) {
                builder.setEntity(new StringEntity(body, ContentType.create(contentType.split(";")[0], StandardCharsets.UTF_8)));
            }
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpResponse response = client.execute(builder.build());
                Map<String, String> responseHeaders = new LinkedHashMap<>();
                for (Header header : response.getAllHeaders()) {
                    responseHeaders.put(header.getName(), header.getValue());
                }
                String responseBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                return new HttpResponseAdapter(response.getStatusLine().getStatusCode(), responseBody, responseHeaders);
            } catch (ClientProtocolException e) {
                throw new ResponseProtocolException(e.getMessage(), e);
            } catch (IOException | IllegalArgumentException e) {
                throw new ResponseTransportException(e.getMessage(), e);
            }
        }
    }

    public static class HttpResponseAdapter implements Response {
        private final int statusCode;
        private final String body;
        private final Map<String, String> headers;

        HttpResponseAdapter(int statusCode, String body, Map<String, String> headers) {
            this.statusCode = statusCode;
            this.body = body;
            this.headers = headers;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getResponseBodyAsString() {
            return body;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
