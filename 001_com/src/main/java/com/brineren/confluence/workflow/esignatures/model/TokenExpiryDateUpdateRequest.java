/*
 * Request body for changing a user's token expiry timestamp, read from JSON through the annotated
 * two-argument constructor or from XML rooted at tokenTimeStampUpdateRequest.
 */
package com.brineren.confluence.workflow.esignatures.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "tokenTimeStampUpdateRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenExpiryDateUpdateRequest {

    private String userKey;
    private Long expiryDate;

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public TokenExpiryDateUpdateRequest() {
    }

    @JsonCreator
    public TokenExpiryDateUpdateRequest(@JsonProperty("userKey") String userKey,
                                        @JsonProperty("expiryDate") Long expiryDate) {
        this.userKey = userKey;
        this.expiryDate = expiryDate;
    }

    /**
     * JsonIgnore keeps this out of JSON output. The check needs a non-blank key and a positive
     * expiry: userKey "  " fails, expiryDate 0 or null fails, and userKey u1 with expiryDate 1
     * passes.
     */
    @JsonIgnore
    public boolean isValidRequest() {
        return StringUtils.isNotBlank(userKey) && expiryDate != null && expiryDate > 0;
    }

}
