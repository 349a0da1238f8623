/*
 * Stores and reads the values of select-type checklist cells. When a column has an option-id list,
 * the choice is kept as a page label and swapped among the listed labels. Without that list, it
 * goes through the parent handler's storage. Checkbox columns reduce the stored value to "true" or
 * "false". User-list values carry a marker prefix, and label names of the form "[~name]" are shown
 * with that prefix instead. parseLabelList builds both forms, so a label stored either way is
 * matched.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.brineren.confluence.checklists.model.Column;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectCellHandler extends MetadataCellHandler {
  public SelectCellHandler() {
  }

  public RenderMode getRenderMode() {
    return null;
  }

  public String getTemplate(Column column) {
	// Checkbox columns take the checkbox template whatever their option ids are; every other
	// select column uses the dropdown template.
	if (column.isUseCheckbox())
		return "templates/checkboxcell.vm";
	return "templates/selectcell.vm";
  }
  
  public void setValue(SpaceContentEntityObject entity, Page page, Column column,
      String value) {
    // A non-empty option list means the choice lives as a page label, swapped among the listed
    // labels; otherwise it goes through the parent's storage.
    if (TextUtils.stringSet(column.getOptionIds()))
      changeLabel(page, value, column.getOptionIds());
    else
      super.setValue(entity, page, column, value);
  }

  public String renderValue(SubRenderer subRenderer, RenderContext renderContext, Column column, String value) {
    if (column.isUsersList() && TextUtils.stringSet(value)) {
      return subRenderer.render("\ud83d\udc64" + value, renderContext, RenderMode.allow(8L));
    }
    return super.renderValue(subRenderer, renderContext, column, value);
  }

  public String getValue(SpaceContentEntityObject entity, Page page,
      Column column) {
	if (column.isUseCheckbox()) {
		String value = super.getValue(entity, page, column);
		if (TextUtils.stringSet(value) && value.equalsIgnoreCase(column.getOptionIds()))
			value = "true";
		else
			value = "false";
		return value;
	}
    if (TextUtils.stringSet(column.getOptionIds()))
      return getSelectedLabel(page, column);
    return super.getValue(entity, page, column);
  }

  public Map makeContextMap() {
    Map map = super.makeContextMap();
    // Tells the template which action method handles a checkbox toggle;
    // ChecklistAction.changeCheckbox is the matching entry point.
    map.put("checkboxMethod", "changeCheckbox");
    return map;
  }

  private String getSelectedLabel(Page page, Column column) {
    Label[] labels = parseLabelList(column.getOptionIds());
    Label selected = getChecklistManager().getSelectedLabel(page, labels);
    if (selected == null)
      return null;
    // Label "[~abc]" comes back as the marker prefix followed by "abc", mirroring parseLabelList;
    // null means none of the listed labels is on the page.
    return selected.getName().replaceAll("\\[\\~(\\w+)\\]", "\ud83d\udc64$1");
  }

  private void changeLabel(Page page, String newLabel, String idsList) {
    Label[] labels = parseLabelList(idsList);
    getChecklistManager().swapLabel(page, new Label(newLabel), labels);
  }

  protected Label[] parseLabelList(String idsList) {
    String search = "\ud83d\udc64(\\w+)";
    List labelNames = Arrays.asList(idsList.split("\\|"));
    List labels = new ArrayList();
    Iterator iter = labelNames.iterator();
    while (iter.hasNext()) {
      String labelName = (String) iter.next();
      labels.add(new Label(labelName));
      if (labelName.matches(search))
        labels.add(new Label(labelName.replaceAll(search, "[~$1]")));
    }

    return (Label[]) labels.toArray(new Label[labels.size()]);
  }
}
