// Stand-in for the host type com.atlassian.sal.api.net.TrustedRequest: an outgoing request that acts for the
// current user on a trusted application.
package com.atlassian.sal.api.net;

public interface TrustedRequest extends Request<TrustedRequest, Response> {

    TrustedRequest addTrustedTokenAuthentication(String hostname);
}
