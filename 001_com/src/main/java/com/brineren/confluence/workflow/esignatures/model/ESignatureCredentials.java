/*
 * Holds the e-signature credential mode chosen by an administrator, read from and written to JSON
 * as the lowercase strings otp and confluence.
 */
package com.brineren.confluence.workflow.esignatures.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class ESignatureCredentials {

    @JsonProperty
    private Credentials credentials;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }


    public enum Credentials {
        OTP("otp"),CONFLUENCE("confluence");

        private String value;

        @JsonValue
        public String getValue() {
            return value;
        }

        Credentials(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Jackson calls this when reading JSON. Any string other than otp or confluence, including
         * null, yields null rather than an exception, so the credentials field ends up null.
         */
        @JsonCreator
        public static Credentials fromString(String key) {
            for(Credentials credentials : Credentials.values()){
                if(credentials.toString().equals(key)) {
                    return credentials;
                }
            }
            return null;
        }
    }
}
