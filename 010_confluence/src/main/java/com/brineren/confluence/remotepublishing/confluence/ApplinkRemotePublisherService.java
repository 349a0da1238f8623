package com.brineren.confluence.remotepublishing.confluence;

import com.brineren.confluence.remotepublishing.config.RemotePublishingConfigurationManager;
import com.brineren.confluence.remotepublishing.utils.ApplinkRestApiAction;

import org.springframework.stereotype.Component;

/**
 * The REST publisher over an application link: requests go through the link's authenticated
 * request factory, which signs them itself.
 */
@Component("applinkRemotePublisher")
public class ApplinkRemotePublisherService extends CommonRemotePublisherService {

    public ApplinkRemotePublisherService(RemotePublishingConfigurationManager remotePublishingConfigurationManager,
                                         ApplinkRestApiAction applinkRestApiAction) {
        super(remotePublishingConfigurationManager);
        this.apiAction = applinkRestApiAction;
    }

    @Override
    public void doLogin() {
        // the application link authenticates each request
    }
}
