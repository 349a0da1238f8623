package com.brineren.confluence.adhoclists.lists;

import com.brineren.confluence.adhoclists.lists.model.Checklist;

/**
 * Builds checklists that come preconfigured from a space's content.
 */
public interface ChecklistCreator {


    /**
     * Creates a checklist with the most popular Labels for the given space.
     */
    public Checklist createPopularLabelsChecklist(String spaceKey);

}
