/*
 * Copies metadata values between pages through an optional metadata plugin that is reached only by
 * reflection, so this code compiles and loads without it. isEnabled probes whether that plugin's
 * manager class can be loaded. copyScaffoldData reads the source page's data, writes each entry
 * into the destination's writable storage and saves it.
 */
package com.brineren.confluence.publishing.integration;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.publishing.utils.OsgiUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaffoldingIntegration
{
    
    private static final Logger            log                 = LoggerFactory
                                                                       .getLogger(ScaffoldingIntegration.class);
    
    private static final String METADATA_PACKAGE = "com.servicerocket.confluence.randombits.metadata";
    
    public static boolean isEnabled()
    {
        try
        {
            // Class.forName resolves against this class's loader, so a false result means the
            // class is not visible from here.
            Class.forName(METADATA_PACKAGE + ".MetadataManager");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
    
    public static void copyScaffoldData(AbstractPage source, AbstractPage destination)
    {
        try
        {
            
            final Class<?> metadataManagerClazz = Class.forName(METADATA_PACKAGE + ".MetadataManager");
            final Class<?> metadataStorageClazz = Class.forName(METADATA_PACKAGE + ".MetadataStorage");
            
            Object metadataManager = OsgiUtils.getService(metadataManagerClazz);
            
            // Loads the source data at the source page's current version; the destination below
            // uses the overload without a version.
            Object sourceData = metadataManagerClazz.getMethod("loadWritableData", ContentEntityObject.class, int.class)
                    .invoke(metadataManager, source, source.getVersion());
            
            @SuppressWarnings("unchecked")
            Map<String, Object> sourceMap = (Map<String, Object>) sourceData.getClass()
                    .getMethod("getBaseMap").invoke(sourceData);
            
            Object destinationStorage = metadataManagerClazz.getMethod("loadWritableData", ContentEntityObject.class)
                    .invoke(metadataManager, destination);
            
            // Entries are written one by one, so a key the source lacks stays as it was on the
            // destination.
            for (Map.Entry<String, Object> entry : sourceMap.entrySet())
            {
                destinationStorage.getClass().getMethod("setObject", String.class, Object.class).invoke(destinationStorage, entry.getKey(),
                        entry.getValue());
            }
            
            // Any failure before this call means saveData is not reached, so partial writes are
            // not saved by this method.
            metadataManagerClazz.getMethod("saveData", metadataStorageClazz, boolean.class).invoke(metadataManager, destinationStorage,
                    true);
            
        }
        catch (Exception ex)
        {
            // Any reflection or plugin failure is logged and swallowed, so callers cannot tell a
            // skipped copy from a successful one.
            log.error("Error at scaffolding integration", ex);
        }
    }
    
}
