// Stand-in for the host type com.atlassian.sal.api.net.TrustedRequestFactory: creates requests that act for the
// current user on a trusted application (here: this host).
package com.atlassian.sal.api.net;

public interface TrustedRequestFactory<T extends TrustedRequest> extends RequestFactory<T> {

    T createTrustedRequest(Request.MethodType methodType, String url);
}
