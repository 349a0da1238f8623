/*
 * Holds the sync record for one page pairing: the source and target pages, a publishing timestamp,
 * a State, and whether page restrictions were found. The nested State enum maps each state to a
 * lowercase text value and back, so a state can be stored as a string and read again. Subclasses
 * add their own data and override canEqual. The equals, hashCode and toString here cover only the
 * five fields declared in this class.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * This class wraps a {@link com.atlassian.confluence.pages.AbstractPage}'s
 * sync data, i.e. if the page is in sync or out of sync, when it was last
 * synced, etc.
 */
public abstract class PageSyncData {
    private AbstractPage source;
    private AbstractPage target;
    /**
     * Boxed Long, so it may be null; equals treats null as equal only to null, and hashCode uses
     * 43 in its place.
     */
    private Long publishingTimestamp;
    private State publishingState;
    private boolean pageRestrictionsPresent;

    public static enum State {
        NEW("new"),
        SYNCED("synced"),
        OUT_OF_SYNC("outofsync"),
        REMOVED("removed");

        /**
         * Lowercase text form; toString and getValue both return it, and it is the only thing
         * fromString matches against.
         */
        private final String value;

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Linear search that compares the text form, not the constant name. "outofsync" gives
         * OUT_OF_SYNC, while "OUT_OF_SYNC" or null gives null, so callers must handle a null
         * result.
         */
        public static State fromString(String value) {
            for (State state : State.values()) {
                if (state.toString().equals(value)) {
                    return state;
                }
            }
            return null;
        }

        State(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public AbstractPage getSource() {
        return source;
    }

    public AbstractPage getTarget() {
        return target;
    }

    public Long getPublishingTimestamp() {
        return publishingTimestamp;
    }

    public State getPublishingState() {
        return publishingState;
    }

    public boolean isPageRestrictionsPresent() {
        return pageRestrictionsPresent;
    }

    public void setSource(AbstractPage source) {
        this.source = source;
    }

    public void setTarget(AbstractPage target) {
        this.target = target;
    }

    public void setPublishingTimestamp(Long publishingTimestamp) {
        this.publishingTimestamp = publishingTimestamp;
    }

    public void setPublishingState(State publishingState) {
        this.publishingState = publishingState;
    }

    public void setPageRestrictionsPresent(boolean pageRestrictionsPresent) {
        this.pageRestrictionsPresent = pageRestrictionsPresent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PageSyncData)) return false;
        PageSyncData other = (PageSyncData) o;
        // Asks the argument whether it accepts this object as a peer. A subclass that narrows
        // canEqual will refuse, which keeps equals symmetric across the hierarchy.
        if (!other.canEqual((Object) this)) return false;
        // Checks the cheap primitive flag first, then each object field in turn; a null field
        // matches only null.
        if (this.isPageRestrictionsPresent() != other.isPageRestrictionsPresent()) return false;
        Object this$publishingTimestamp = this.getPublishingTimestamp();
        Object other$publishingTimestamp = other.getPublishingTimestamp();
        if (this$publishingTimestamp == null) {
            if (other$publishingTimestamp != null) return false;
        } else if (!this$publishingTimestamp.equals(other$publishingTimestamp)) return false;
        Object this$source = this.getSource();
        Object other$source = other.getSource();
        if (this$source == null) {
            if (other$source != null) return false;
        } else if (!this$source.equals(other$source)) return false;
        Object this$target = this.getTarget();
        Object other$target = other.getTarget();
        if (this$target == null) {
            if (other$target != null) return false;
        } else if (!this$target.equals(other$target)) return false;
        Object this$publishingState = this.getPublishingState();
        Object other$publishingState = other.getPublishingState();
        if (this$publishingState == null) {
            if (other$publishingState != null) return false;
        } else if (!this$publishingState.equals(other$publishingState)) return false;
        return true;
    }

    /**
     * Called on the argument inside equals; subclasses override it to accept only their own type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof PageSyncData;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Starts at 1*59, plus 79 or 97 for the flag. Each later field multiplies the running
        // result by 59 and adds its hash, or 43 for null. With the flag false and every field
        // null: 59+97 = 156, then 156*59+43 = 9247, and so on.
        result = result * PRIME + (this.isPageRestrictionsPresent() ? 79 : 97);
        Object $publishingTimestamp = this.getPublishingTimestamp();
        result = result * PRIME + ($publishingTimestamp == null ? 43 : $publishingTimestamp.hashCode());
        Object $source = this.getSource();
        result = result * PRIME + ($source == null ? 43 : $source.hashCode());
        Object $target = this.getTarget();
        result = result * PRIME + ($target == null ? 43 : $target.hashCode());
        Object $publishingState = this.getPublishingState();
        result = result * PRIME + ($publishingState == null ? 43 : $publishingState.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PageSyncData(source=" + this.getSource() + ", target=" + this.getTarget() + ", publishingTimestamp=" + this.getPublishingTimestamp() + ", publishingState=" + this.getPublishingState() + ", pageRestrictionsPresent=" + this.isPageRestrictionsPresent() + ")";
    }
}
