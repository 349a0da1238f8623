/*
 * Feeds a fixed list JSON through ChecklistJsonSerializer and checks that the sort, the typed
 * columns and the select options come back as model objects. It then serializes the result and
 * checks that the same JSON shapes appear again.
 */
package com.brineren.confluence.adhoclists.storage.serializer;

import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.types.PageColumn;
import com.brineren.confluence.adhoclists.lists.types.SelectLabelColumn;
import com.brineren.confluence.adhoclists.model.SortType;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The list JSON that the checklists plug-in's canvas bridge writes into the body of an adhoclist macro. */
public class ListJsonContractTest {
    /**
     * Each column is an object with one key naming its type, "page" or "selectlabel", around the
     * column's fields. The second column has two options, so its index 1 is key "done", value
     * "Done".
     */
    static final String BRIDGE_JSON = "{\"name\":\"Release\",\"description\":null,\"style\":\"striped\",\"leftJustified\":true,\"useLucene\":false,"
            + "\"maxRows\":null,\"templateName\":null,\"sortType\":{\"order\":\"DESCENDING\",\"sortBy\":\"CREATED\"},"
            + "\"columns\":[{\"page\":{\"header\":\"Release\",\"width\":null,\"style\":null,\"readOnly\":true,\"type\":\"VIEWLINK\"}},"
            + "{\"selectlabel\":{\"header\":\"State\",\"width\":\"10%\",\"style\":null,\"readOnly\":false,"
            + "\"options\":[{\"key\":\"todo\",\"value\":\"To do\"},{\"key\":\"done\",\"value\":\"Done\"}]}}]}";

    @Test
    public void readsTheColumnsSortAndOptionsOfTheBridge() throws Exception {
        ChecklistJsonSerializer serializer = new ChecklistJsonSerializer();
        // Run by hand as the initialisation step a container would run, before the first
        // deserialize call.
        serializer.afterPropertiesSet();
        Checklist list = serializer.deserialize(BRIDGE_JSON);
        assertEquals(SortType.SortBy.CREATED, list.getSortType().getSortBy());
        assertTrue(list.getColumns().get(0) instanceof PageColumn);
        SelectLabelColumn state = (SelectLabelColumn) list.getColumns().get(1);
        assertEquals("10%", state.getWidth());
        assertEquals("Done", state.getOptions().get(1).getValue());
        // The options can be reached both from the column and from its value type, and both must
        // agree on the second entry.
        assertEquals("done", state.getValueType().getOptions().get(1).getKey());
        String json = serializer.serialize(list);
        // Checked by substrings, so the order of fields in the output is not fixed; the whole JSON
        // is the failure message.
        assertTrue(json, json.contains("\"sortBy\":\"CREATED\"") && json.contains("{\"selectlabel\":{") && json.contains("\"value\":\"To do\""));
    }
}
