/*
 * Carries the state of one user's signing token as JSON through Jackson and as XML through JAXB.
 * Every field is a string or a boxed number or flag, so any property absent from the input stays
 * null instead of defaulting to zero or false. Jackson builds instances through the empty
 * constructor and fills the annotated fields, while JAXB binds the fields directly because of the
 * FIELD access type. The event listener reads userKey to find the e-mail recipient and uuid to
 * build the validation link.
 */
package com.brineren.confluence.workflow.esignatures.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "signingToken")
@XmlAccessorType(XmlAccessType.FIELD)
public class SigningToken {

    @JsonProperty
    private String userKey;
    @JsonProperty
    private String secretKey;
    @JsonProperty
    private Long createdTimestamp;
    @JsonProperty
    private String uuid;
    @JsonProperty
    private Long expiryTimestamp;
    /**
     * This is Boolean rather than boolean, so a token can hold neither true nor false, and
     * unboxing a null value here throws NullPointerException.
     */
    @JsonProperty
    private Boolean validate;
    @JsonProperty
    private String otpAuth;
    @JsonProperty
    private Integer digits;
    @JsonProperty
    private Integer period;
    @JsonProperty
    private String hashing;

    /**
     * Arguments are positional and five of them are strings, so swapping userKey, secretKey, uuid,
     * otpAuth or hashing still compiles; keep call sites in exactly this order.
     */
    public SigningToken(String userKey,
                        String secretKey,
                        Long createdTimestamp,
                        String uuid,
                        Long expiryTimestamp,
                        Boolean validate,
                        String otpAuth,
                        Integer digits,
                        Integer period,
                        String hashing) {
        this.userKey = userKey;
        this.secretKey = secretKey;
        this.createdTimestamp = createdTimestamp;
        this.uuid = uuid;
        this.expiryTimestamp = expiryTimestamp;
        this.validate = validate;
        this.otpAuth = otpAuth;
        this.digits = digits;
        this.period = period;
        this.hashing = hashing;
    }

    /**
     * Jackson is told to create instances through this constructor, and JAXB requires a
     * no-argument constructor as well.
     */
    @JsonCreator
    public SigningToken() {
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(Long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public Boolean getValidate() {
        return validate;
    }

    public void setValidate(Boolean validate) {
        this.validate = validate;
    }

    public String getOtpAuth() {
        return otpAuth;
    }

    public void setOtpAuth(String otpAuth) {
        this.otpAuth = otpAuth;
    }

    public Integer getDigits() {
        return digits;
    }

    public void setDigits(Integer digits) {
        this.digits = digits;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public String getHashing() {
        return hashing;
    }

    public void setHashing(String hashing) {
        this.hashing = hashing;
    }
}
