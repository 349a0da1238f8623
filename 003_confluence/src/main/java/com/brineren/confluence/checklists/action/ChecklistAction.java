/*
 * Serves checklist cell requests. Request parameters arrive through the setters, and each change
 * or set method builds a one-off Column of the matching type from columnKey and those parameters,
 * then writes value through that column's cell handler. A write needs two pages, the entity page
 * from entityId and the page from pageId, both lazily loaded and cached; if either is missing,
 * nothing is written. The write methods are marked ReadOnlyAccessBlocked. editWiki and
 * getSortValue only read, leaving the stored or sort value in value for the response.
 */
package com.brineren.confluence.checklists.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.checklists.ChecklistManager;
import com.brineren.confluence.checklists.license.ChecklistLicenseManager;
import com.brineren.confluence.checklists.model.Column;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChecklistAction extends ConfluenceActionSupport {
  private static final Logger log = LoggerFactory.getLogger(ChecklistAction.class);
  private long pageId;
  private long entityId;
  private String columnKey;
  private String width;
  private String value;
  private String renderedValueHtml;
  private String cellId;
  private String checklistId;
  private String optionIds;
  private int rows;
  private int cols;
  private String columnType;
  private Column column;
  private Page page;
  private Page checklistPage;
  private boolean storeInRows;
  private ChecklistManager checklistManager;
  private ChecklistLicenseManager licenseManager;

  public ChecklistAction() {
  }

  @ReadOnlyAccessBlocked
  public String changeLabel() {
    // Label columns fix the last constructor flag to true, while the other writers pass the
    // storeInRows parameter; the column label is the key itself.
    column = new Column(columnKey, Column.TYPE_LABEL, null, null, 'S', false, true);
    column.setLabel(columnKey);
    setValue();
    return SUCCESS;
  }

  @ReadOnlyAccessBlocked
  public String changeCheckbox() {
    // No option ids are set here, and the last flag is fixed false, unlike changeSelect.
    column = new Column(columnKey, Column.TYPE_SELECT, null, null, 'S', false, false);
    setValue();
    return SUCCESS;
  }
  
  @ReadOnlyAccessBlocked
  public String changeSelect() {
    column = new Column(columnKey, Column.TYPE_SELECT, null, null, 'S', false, storeInRows);
    column.setOptionIds(optionIds);
    setValue();
    return SUCCESS;
  }
  
  @ReadOnlyAccessBlocked
  public String changeInput() {
    column = new Column(columnKey, Column.TYPE_INPUT, null, null, 'S', false, storeInRows);
    setValue();
    return SUCCESS;
  }

  @ReadOnlyAccessBlocked
  public String setWikiInput() {
    column = new Column(columnKey, Column.TYPE_WIKIINPUT, null, null, 'S', false, storeInRows);
    column.setRows(rows);
    column.setCols(cols);
    // If either page does not resolve, nothing is written and value is replaced by what the
    // handler reads with a null entity, so the rendered response reflects stored content rather
    // than the submitted text.
    if (!setValue())
      value = column.getCellHandler().getValue(null, page, column);
    renderedValueHtml = checklistManager.renderWiki(page, value);
    return SUCCESS;
  }

  public String editWiki() {
    column = new Column(columnKey, Column.TYPE_WIKIINPUT, null, null, 'S', false, storeInRows);
    column.setRows(rows);
    column.setCols(cols);
    // When a page is missing, value keeps whatever the request supplied.
    if (getPage() != null && getChecklistPage() != null)
      value = column.getCellHandler().getValue(checklistPage, page, column);
    return SUCCESS;
  }
  
  public String getSortValue() {
	    // An unknown type returns an empty result code instead of SUCCESS and leaves value
	    // untouched.
	    int type = Column.parseType(columnType);
	    if (type == Column.TYPE_NONE)
	      return "";
	    column = new Column(columnKey, type, null, null, 'S', false, storeInRows);
	    column.setOptionIds(optionIds);
	    value = column.getCellHandler().getValue(getChecklistPage(), getPage(), column);
	    // value ends up holding the sort form, which the response exposes through getValue.
	    value = column.getCellHandler().makeSortValue(value);
	    return SUCCESS;
  }

  private boolean setValue() {
    if (getPage() != null && getChecklistPage() != null) {
    	// In development mode, a value starting with U+00F0 is taken as UTF-8 bytes that were read
    	// as ISO-8859-1. 0xF0 leads a four-byte UTF-8 sequence, so re-encoding each char as one
    	// byte and decoding as UTF-8 restores the text. A failure is only logged, and the value is
    	// written as is.
    	if (licenseManager.isDevelopmentMode() && !value.isEmpty() && value.charAt(0) == '\u00f0')
  			try {
  			value = new String(value.getBytes( StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  			} catch (Exception e) {
  				log.error("Error encoding string: " + value, e);
  			}
      column.getCellHandler().setValue(checklistPage, page, column, value);
      return true;
    }
    return false;
  }

  @ParameterSafe
  public void setColumnType(String columnType) {
    this.columnType = columnType;
  }

  public Page getPage() {
    // Loaded once from pageId and cached, so later calls in the same request reuse it; with no
    // pageId set, the lookup uses 0.
    if (page == null)
      page = checklistManager.getPageAndLogNotFound(pageId);
    return page;
  }

  public Page getChecklistPage() {
    if (checklistPage == null)
      checklistPage = checklistManager.getPageAndLogNotFound(entityId);
    return checklistPage;
  }

  @ParameterSafe
  public void setPageId(long pageId) {
    this.pageId = pageId;
  }

  @ParameterSafe
  public void setEntityId(long entityId) {
    this.entityId = entityId;
  }

  @ParameterSafe
  public void setValue(String value) {
    this.value = value;
  }
  
  @ParameterSafe
  public void setStoreInRows(boolean storeInRows) {
    this.storeInRows = storeInRows;
  }

  @HtmlSafe
  public String getRenderedValueHtml() {
    return renderedValueHtml;
  }

  @ParameterSafe
  public void setRenderedValueHtml(String renderedValueHtml) {
    this.renderedValueHtml = renderedValueHtml;
  }

  @ParameterSafe
  public void setCellId(String cellId) {
    this.cellId = cellId;
  }

  @ParameterSafe
  public void setChecklistId(String checklistId) {
    this.checklistId = checklistId;
  }

  @ParameterSafe
  public void setRows(int rows) {
    this.rows = rows;
  }

  @ParameterSafe
  public int getCols() {
    return cols;
  }

  @ParameterSafe
  public void setCols(int cols) {
    this.cols = cols;
  }

  @ParameterSafe
  public void setWidth(String width) {
    this.width = width;
  }

  @ParameterSafe
  public void setColumnKey(String columnKey) {
    this.columnKey = columnKey;
  }

  @ParameterSafe
  public void setColumn(Column column) {
    this.column = column;
  }

  @ParameterSafe
  public void setOptionIds(String optionIds) {
    this.optionIds = optionIds;
  }

  public String getUnrenderedValue() {
    return value;
  }

  public long getPageId() {
    return pageId;
  }

  public long getEntityId() {
    return entityId;
  }

  public String getColumnKey() {
    return columnKey;
  }

  public String getWidth() {
    return width;
  }

  public String getValue() {
    return value;
  }

  public String getCellId() {
    return cellId;
  }

  public String getChecklistId() {
    return checklistId;
  }

  public String getOptionIds() {
    return optionIds;
  }

  public Column getColumn() {
    return column;
  }

  public boolean isStoreInRows() {
    return storeInRows;
  }

  public void setChecklistManager(ChecklistManager checklistManager) {
    this.checklistManager = checklistManager;
  }

  public void setLicenseManager(ChecklistLicenseManager licenseManager) {
	this.licenseManager = licenseManager;
  }
}
