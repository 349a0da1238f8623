/*
 * JAXB-mapped holder for a user as written into content properties: login name, display name and
 * an optional nested profile-picture path. Field access drives the binding, so the public fields
 * define the serialized shape, not the accessor pair. The no-argument constructors are there for
 * the binder.
 */
package com.brineren.confluence.dataextractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserContentPropertyModel {

    public String userName;
    public String displayName;
    public ProfilePictureContentPropertyModel profilePicture;

    public UserContentPropertyModel() {
        // Nop
    }

    public UserContentPropertyModel(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }

    /**
     * Only this constructor creates the picture object; the other two leave profilePicture null.
     */
    public UserContentPropertyModel(String userName, String displayName, String path) {
        this.userName = userName;
        this.displayName = displayName;
        this.profilePicture = new ProfilePictureContentPropertyModel(path);
    }

    public ProfilePictureContentPropertyModel getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(ProfilePictureContentPropertyModel profilePicture) {
        this.profilePicture = profilePicture;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProfilePictureContentPropertyModel {
        public String path;

        public ProfilePictureContentPropertyModel() {
            // Nop
        }

        public ProfilePictureContentPropertyModel(String path) {
            this.path = path;
        }
    }
}
