/*
 * Holds one page message: its title, text, style string, view mode, expiry time and whether it has
 * been shown. The constructor turns a time-to-live in seconds into an absolute expiry in epoch
 * milliseconds. A zero expiry marks a show-once message. The two nested enums supply the accepted
 * style and view strings, which the static validators and the view and caption checks compare
 * against.
 */
package com.brineren.confluence.messaging;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Message {
    /**
     * Each constant carries the lowercase string kept in a message's style field; isValidStyle and
     * isCaption compare against this string, not the enum name.
     */
    public enum MacroParamStyle {

        GENERIC("generic"),
        ERROR("error"),
        HINT("hint"),
        WARNING("warning"),
        SUCCESS("success"),
        INFO("info"),
        TIP("tip"),
        NOTE("note"),
        CAPTION("caption");

        public String param;

        MacroParamStyle(String param) {
            this.param = param;
        }

        @Override
        public String toString() {
            return param;
        }
    }

    /**
     * Each constant carries the lowercase string kept in viewType, which the view checks and
     * isValidMessageView compare against.
     */
    public enum MessageView {

        DRAFT("draft"),
        PUBLISHED("published"),
        BOTH("both");

        public String name;

        MessageView(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final String VALID_STYLES_ERRORMSG = MacroParamStyle.INFO + ", " + MacroParamStyle.HINT + ", " + MacroParamStyle.ERROR + ", " + MacroParamStyle.WARNING + ", " + MacroParamStyle.SUCCESS;

    public static final String VALID_VIEW_MODES_ERRORMSG = MessageView.DRAFT + ", " + MessageView.PUBLISHED + ", " + MessageView.BOTH;

    /**
     * Epoch milliseconds; 0 marks a show-once message, and Long.MAX_VALUE is a time isExpired
     * never passes.
     */
    private long expiration;
    private String message;
    private String title;
    private String style;
    private String viewType;
    private boolean shown;

    /**
     * Transient, so it is left out of the serialized state; getRenderedMessage falls back to the
     * raw message while it is unset.
     */
    private transient String renderedMessage;

    public Message() {

    }

    public Message(String title, String message, String style, long ttlInSeconds, String view) {
        // With ttl 60 and a clock of 1,000,000 ms, the expiry is 1,060,000. A ttl of 0 or below
        // gives 0 (show once), and Long.MAX_VALUE is stored without scaling.
        if(ttlInSeconds < Long.MAX_VALUE) {
            this.expiration = ttlInSeconds > 0 ? System.currentTimeMillis() + (ttlInSeconds * 1000) : 0;
        } else {
            this.expiration = ttlInSeconds;
        }

        this.title = title;
        this.message = message;
        this.style = style;
        this.shown = false;

        // A null or empty view becomes "both"; any other value is stored as given, without
        // validation.
        if(StringUtils.isEmpty(view)) {
            this.viewType = MessageView.BOTH.name;
        } else {
            this.viewType = view;
        }
    }

    public boolean isShowOnce() {
        return expiration == 0;
    }

    /**
     * When expiration is 0 this always returns true, so callers test isShowOnce first.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiration;
    }

    public long getExpirationTime() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public String getRenderedMessage() {
        if(renderedMessage == null) {
            renderedMessage = message;
        }
        return renderedMessage;
    }

    /**
     * Style must be non-null here, which the no-argument constructor does not ensure.
     */
    public boolean isCaption() {
        return style.equals(MacroParamStyle.CAPTION.param);
    }

    public void setRenderedMessage(String renderedMessage) {
        this.renderedMessage = renderedMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * ViewType must be non-null, and matching is exact and case-sensitive, as in the two checks
     * below.
     */
    public boolean isViewInDraftOnly() {
        return viewType.equals(MessageView.DRAFT.name);
    }

    public boolean isViewInPublicOnly() {
        return viewType.equals(MessageView.PUBLISHED.name);
    }

    public boolean isViewEverywhere() {
        return viewType.equals(MessageView.BOTH.name);
    }

    /**
     * The match is case-sensitive, so "Info" is rejected; a null style returns false.
     */
    public static boolean isValidStyle(String style) {
        for(MacroParamStyle paramStyle : MacroParamStyle.values()) {
            if(paramStyle.param.equals(style)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidMessageView(String inputView) {
        for(MessageView viewType : MessageView.values()) {
            if(viewType.name.equals(inputView)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, including the transient rendered text.
        return ToStringBuilder.reflectionToString(this);
    }

    public String getTitle() {
        return title;
    }
}
