/*
 * Builds the ValueAccessor that reads cell values for a column, choosing the accessor class from
 * the concrete class of the column's value type. A static map pairs each value type class with an
 * accessor class. makeValueAccessor looks up the accessor class, calls its public constructor with
 * the column, and then autowires the new instance, so that setter-injected collaborators are in
 * place before the accessor is used.
 */
package com.brineren.confluence.adhoclists.lists.accessor;

import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.model.LabelValueType;
import com.brineren.confluence.adhoclists.lists.model.MetadataValueType;
import com.brineren.confluence.adhoclists.lists.model.MutuallyExclusiveLabelsValueType;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;
import com.brineren.confluence.adhoclists.lists.model.TaskValueType;
import com.brineren.confluence.adhoclists.lists.model.WikiValueType;
import com.brineren.confluence.adhoclists.utils.PluginContainerManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class AccessorFactory
{
    public static ValueAccessor makeValueAccessor(Column column)
    {
        try
        {
            // The lookup uses the exact runtime class, so a subclass of a mapped value type finds
            // nothing; the resulting null class fails on the next line and ends in the
            // RuntimeException below.
            Class accessorClass = ACCESSORS.get(column.getValueType().getClass());
            Constructor[] constructor = accessorClass.getConstructors();
            // Takes the first public constructor; each mapped accessor declares exactly one, and
            // it takes the Column.
            ValueAccessor valueAccessor = (ValueAccessor)constructor[0].newInstance(column);
            PluginContainerManager.autowireComponent(valueAccessor);

            return valueAccessor;
        }
        catch (Exception e)
        {
            // Every failure, whether from lookup, construction or autowiring, surfaces as this one
            // RuntimeException naming the column.
            throw new RuntimeException("Could not retrieve accessor for " + column);
        }
    }

    private static final Map<Class, Class> ACCESSORS = new HashMap<Class, Class>();

    static
    {
        ACCESSORS.put(LabelValueType.class, LabelValueAccessor.class);
        ACCESSORS.put(MetadataValueType.class, MetadataValueAccessor.class);
        ACCESSORS.put(MutuallyExclusiveLabelsValueType.class, MutallyExclusiveLabelsAccessor.class);
        ACCESSORS.put(PageValueType.class, PageValueAccessor.class);
        ACCESSORS.put(WikiValueType.class, WikiValueAccessor.class);
        ACCESSORS.put(TaskValueType.class, TaskValueAccessor.class);
    }
}
