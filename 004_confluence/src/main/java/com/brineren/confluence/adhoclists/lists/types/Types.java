/*
 * Registry of the column classes. ALL_TYPES lists them, a static block maps each type key to its
 * class when the class loads, and getTypeOptions turns each annotated class into a localised entry
 * for the column designer. A class left out of ALL_TYPES can be neither found by getColumnType nor
 * offered by getTypeOptions.
 */
package com.brineren.confluence.adhoclists.lists.types;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.ChecklistColumn;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.Option;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Types {

    /**
     * The order of this array is the order of getTypeOptions results. Each class's key comes from
     * Column.getTypeStatic.
     */
    public static final Class[] ALL_TYPES = new Class[]{
        LabelColumn.class, SelectLabelColumn.class, PageColumn.class, SelectValueColumn.class,
        InputColumn.class, WikiInputColumn.class, MetadataColumn.class, SelectUserColumn.class, WikiColumn.class
    };

    public static final Class[] AUXCLASSES = new Class[] {
            Checklist.class, PageValueType.Type.class, Option.class
    };

    public static final Map<String, Class> TYPE_BY_KEY = new HashMap<>();

    static {
        // If two classes give the same key, the later one in ALL_TYPES replaces the earlier one in
        // the map.
        for (Class type : ALL_TYPES) {
            TYPE_BY_KEY.put(Column.getTypeStatic(type), type);
        }
    }

    public static Class getColumnType(String key) {
        // Returns null for an unknown key, as HashMap.get does.
        return TYPE_BY_KEY.get(key);
    }

    public static List<TypeOption> getTypeOptions() {
        List<TypeOption> types = new ArrayList<TypeOption>();

        for (Class<Column> type : ALL_TYPES) {
            // Classes without the ChecklistColumn annotation, such as SelectUserColumn, get null
            // here and are skipped.
            ChecklistColumn checklistColumn = type.getAnnotation(ChecklistColumn.class);
            if (checklistColumn != null && checklistColumn.typeNameKey() != null) {
                // Title, hint and group title are looked up by key as localised text through
                // ConfluenceActionSupport.getTextStatic.
                types.add(new TypeOption(Column.getTypeStatic(type), ConfluenceActionSupport.getTextStatic(checklistColumn.typeNameKey()), ConfluenceActionSupport.getTextStatic(checklistColumn.typeHintKey()), ConfluenceActionSupport.getTextStatic(checklistColumn.columnGroup().getKey())));
            }
        }
        return types;
    }

    public static class TypeOption {
        private String key;
        private String typeTitle;
        private String typeHint;
        private String groupTitle;

        public TypeOption(String key, String typeTitle, String typeHint, String groupTitle) {
            this.key = key;
            this.typeTitle = typeTitle;
            this.groupTitle = groupTitle;
            this.typeHint = typeHint;
        }

        public String getTypeHint() {
            return typeHint;
        }

        public String getGroupTitle() {
            return groupTitle;
        }

        public String getKey() {
            return key;
        }

        public String getTypeTitle() {
            return typeTitle;
        }
    }
}
