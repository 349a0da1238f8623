// Stand-in for the host type com.atlassian.sal.api.net.Request: one outgoing HTTP request.
package com.atlassian.sal.api.net;

import java.util.List;
import java.util.Map;

/**
 * Declares fewer methods than SAL's Request, which also offers setConnectionTimeout, setSoTimeout
 * and addRequestParameters.
 */
public interface Request<T extends Request<?, ?>, RESP extends Response> {

    enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE }

    T setUrl(String url);

    T setRequestBody(String requestBody);

    T setRequestBody(String requestBody, String contentType);

    T setFiles(List<RequestFilePart> files);

    T setHeader(String headerName, String headerValue);

    Map<String, List<String>> getHeaders();

    T addBasicAuthentication(String hostname, String username, String password);

    void execute(ResponseHandler<? super RESP> responseHandler) throws ResponseException;

    String execute() throws ResponseException;

    <RET> RET executeAndReturn(ReturningResponseHandler<? super RESP, RET> responseHandler) throws ResponseException;
}
