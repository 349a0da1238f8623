// Stand-in for the host type com.atlassian.sal.api.net.RequestFactory: creates outgoing HTTP requests
// (DefaultRequestFactory sends them with Apache httpclient).
package com.atlassian.sal.api.net;

public interface RequestFactory<T extends Request<?, ?>> {
    T createRequest(Request.MethodType methodType, String url);

    boolean supportsHeader();
}
