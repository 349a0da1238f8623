/*
 * Describes a user for stored page data: user name, display name, a nested profile-picture path,
 * the user key and a show-as-link flag. Fields carry both Jackson 2 and codehaus Jackson
 * annotations, and JAXB maps the class by field, so all three bind the same public fields.
 * UserContentPropertyModelBuilder creates instances through the five-argument constructor.
 */
package com.brineren.confluence.dataextractor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userContentPropertyModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserContentPropertyModel {

    @XmlRootElement(name = "profilePictureContentPropertyModel")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProfilePictureContentPropertyModel
    {
        public String path;

        public ProfilePictureContentPropertyModel() {
        }

        public ProfilePictureContentPropertyModel(String path) {
            this.path = path;
        }
    }

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public String userName;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public String displayName;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public ProfilePictureContentPropertyModel profilePicture;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public String userKeyProperty;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public boolean showAsLink;

    /**
     * Public no-arg constructor for JAXB and Jackson, which create the object before setting its
     * fields.
     */
    public UserContentPropertyModel() {
    }

    /**
     * This form leaves profilePicture and userKeyProperty null and showAsLink false.
     */
    protected UserContentPropertyModel(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }

    public UserContentPropertyModel(String userName, String displayName, String path, String userKey, boolean showAsLink) {
        this.userName = userName;
        this.displayName = displayName;
        // A picture object is always created, even for a null path, so getProfilePicture is
        // non-null after this constructor while its path may still be null.
        this.profilePicture = new ProfilePictureContentPropertyModel(path);
        this.userKeyProperty = userKey;
        this.showAsLink = showAsLink;
    }

    public ProfilePictureContentPropertyModel getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(ProfilePictureContentPropertyModel profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserKeyProperty() {
        return userKeyProperty;
    }

    public boolean isShowAsLink() {
        return showAsLink;
    }
}
