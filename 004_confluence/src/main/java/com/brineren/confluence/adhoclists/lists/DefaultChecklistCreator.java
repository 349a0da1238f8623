/*
 * Builds a default checklist for a space from its labels: three fixed page columns (view link,
 * creator, creation date) followed by one label column for each of the space's most popular
 * labels, with MAX_POPULAR_LABELS passed as the limit. The title comes from a static i18n lookup.
 */
package com.brineren.confluence.adhoclists.lists;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.security.PermissionManager;
import com.brineren.confluence.adhoclists.AbstractTableCreator;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;
import com.brineren.confluence.adhoclists.lists.types.LabelColumn;
import com.brineren.confluence.adhoclists.lists.types.PageColumn;

import java.util.List;

public class DefaultChecklistCreator extends
        AbstractTableCreator implements ChecklistCreator {
	
    private final static int MAX_POPULAR_LABELS = 10;
    private LabelManager   labelManager;

  
    public DefaultChecklistCreator(LabelManager labelManager, PermissionManager permissionManager) {
    	super(permissionManager);
    	this.labelManager = labelManager;
	}

	@Override
    public Checklist createPopularLabelsChecklist(String spaceKey) {
        // Label columns follow the order this call returns; a space with no labels yields a
        // checklist with only the three page columns.
        List<LabelSearchResult> popularLabels =  labelManager.getMostPopularLabelsInSpace(spaceKey, MAX_POPULAR_LABELS);
        Checklist popList = new Checklist(ConfluenceActionSupport.getTextStatic("adhoclists.checklists.space.default.labels"));
        popList.addColumn(new PageColumn(PageValueType.Type.VIEWLINK));
        popList.addColumn(new PageColumn(PageValueType.Type.CREATOR));
        popList.addColumn(new PageColumn(PageValueType.Type.CREATIONDATE));
        popList.setLeftJustified(true);
        for (LabelSearchResult result : popularLabels) {
        	popList.addColumn(new LabelColumn(result.getLabel()));
        }
       
        return popList;
    }



}
