package com.brineren.confluence.remotepublishing.diagrams;

/**
 * Adapts the diagrams of a page (macros that show a diagram stored as an attachment) to the remote
 * copy of the page.
 */
public interface DiagramProcessor {
}
