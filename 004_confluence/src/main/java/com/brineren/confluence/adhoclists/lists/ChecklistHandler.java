/*
 * Checklist-specific type of TableHandler; it adds no methods of its own.
 */
package com.brineren.confluence.adhoclists.lists;

import com.brineren.confluence.adhoclists.TableHandler;

public interface ChecklistHandler extends TableHandler {
}
