/*
 * Table manager whose tables are Checklist instances.
 */
package com.brineren.confluence.adhoclists.storage;

import com.brineren.confluence.adhoclists.lists.model.Checklist;

public interface AdhocListManager extends TableManager<Checklist> 
{
}
