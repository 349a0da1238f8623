package com.brineren.confluence.remotepublishing.confluence;

import com.brineren.confluence.remotepublishing.config.RemotePublishingConfigurationManager;
import com.brineren.confluence.remotepublishing.utils.ProxiedRestApiAction;

import org.springframework.stereotype.Component;

/**
 * The REST publisher for user credentials: every request carries basic authentication, so there is
 * no session to open.
 */
@Component("restRemotePublisher")
public class RestRemotePublisherService extends CommonRemotePublisherService {

    public RestRemotePublisherService(RemotePublishingConfigurationManager remotePublishingConfigurationManager,
                                      ProxiedRestApiAction proxiedRestApiAction) {
        super(remotePublishingConfigurationManager);
        this.apiAction = proxiedRestApiAction;
    }

    @Override
    public void doLogin() {
        // basic authentication is sent with each request
    }
}
