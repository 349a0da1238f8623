package com.brineren.confluence.publishing.event;

/**
 * Published when a user runs this publishing action; the statistics listener records when it last happened.
 */
public class PagePublishedActionEvent {
}
