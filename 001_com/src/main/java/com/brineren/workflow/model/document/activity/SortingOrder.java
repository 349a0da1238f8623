/*
 * Sort direction; the lowercase constant names are the enum's string values.
 */
package com.brineren.workflow.model.document.activity;

public enum SortingOrder {
    asc, desc
}
