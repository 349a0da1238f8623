package com.brineren.confluence.remotepublishing.config;

import com.brineren.confluence.remotepublishing.credentials.models.AppLinkCredentials;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named remote publishing target of a space: the credentials of a remote user, or an
 * application link.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemotePublishingConfiguration {
    private String name;
    private Credentials credentials;

    public boolean isAppLinkCredential() {
        return credentials instanceof AppLinkCredentials;
    }

    public UserCredentials getUserCredentials() {
        return (UserCredentials) credentials;
    }
}
