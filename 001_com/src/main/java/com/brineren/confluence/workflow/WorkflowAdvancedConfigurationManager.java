package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import org.apache.log4j.Logger;

/**
 * Advanced settings kept in Bandana under the shared Brineren context. Every getter falls back
 * to a default when nothing has been saved, so no setup is required.
 */
public class WorkflowAdvancedConfigurationManager
{
    private static final Logger log = Logger.getLogger(WorkflowAdvancedConfigurationManager.class);

    private static final String CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY = "com.brineren.workflow.cache.production.workflows";
    private static final String CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY = "com.brineren.workflow.cache.global.workflows";
    private static final String CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY = "com.brineren.workflow.cache.global.workflow.names";
    private static final String CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY = "com.brineren.workflow.user.search.min.characters";
    private static final String CONFIG_DATA_EXTRACTOR_BATCH_KEY = "com.brineren.workflow.data.extractor.batch";
    private static final String CONFIG_EXPIRATION_JOB_BATCH_KEY = "com.brineren.workflow.expiry.job.batch";
    private static final int DEFAULT_CACHE_PRODUCTION_WORKFLOWS = 500;
    private static final int DEFAULT_CACHE_GLOBAL_WORKFLOWS = 50;
    private static final int DEFAULT_CACHE_GLOBAL_WORKFLOW_NAMES = 50;
    private static final int DEFAULT_USER_SEARCH_MIN_CHARACTERS = 2;
    private static final int DEFAULT_DATA_EXTRACTOR_BATCH_KEY = 100;
    private static final int DEFAULT_EXPIRATION_JOB_BATCH_KEY = 100;
    private static final String CONFIG_MAX_HANDLED_USERS_KEY = "com.brineren.workflow.max.handled.users";
    private static final String CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY = "com.brineren.workflow.max.approvers.to.show";
    private static final String CONFIG_SEARCH_LIMIT_KEY = "com.brineren.workflow.search.limit";
    private static final int DEFAULT_MAX_HANDLED_USERS = 1000;
    private static final int DEFAULT_MAX_ALLOWED_APPROVERS_TO_SHOW = 20;
    private static final int DEFAULT_SEARCH_LIMIT = 1000;
    private static final int MAX_SEARCH_LIMIT = 500;

    /**
     * Static, so it is shared by every instance in the class loader. Together with the persisted
     * flag it limits the system property check to one run.
     */
    private static boolean userSearchMinQueryPropChecked = false;
    private final String MIN_QUERY_SYS_PROP = "brineren.workflow.approval.minquery";

    private static final String CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET = "com.brineren.workflow.user.search.min.characters.sysprop.set";


    private final BandanaManager bandanaManager;
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public WorkflowAdvancedConfigurationManager(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public int getCacheProductionWorkflows()
    {
        // The cast assumes the stored value is an Integer; any other stored type throws
        // ClassCastException.
        Integer cacheProductionWorkflows = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY);
        return cacheProductionWorkflows != null ? cacheProductionWorkflows : DEFAULT_CACHE_PRODUCTION_WORKFLOWS;
    }

    public void setCacheProductionWorkflows(int cacheProductionWorkflows)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY, cacheProductionWorkflows);
        if (log.isDebugEnabled())
        {
            log.debug("Production workflows cache config saved : " + cacheProductionWorkflows);
        }
    }

    public int getCacheGlobalWorkflows()
    {
        Integer cacheGlobalWorkflows = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY);
        return cacheGlobalWorkflows != null ? cacheGlobalWorkflows : DEFAULT_CACHE_GLOBAL_WORKFLOWS;
    }

    public void setCacheGlobalWorkflows(int cacheGlobalWorkflows)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY, cacheGlobalWorkflows);
        if (log.isDebugEnabled())
        {
            log.debug("Global workflows cache config saved : " + cacheGlobalWorkflows);
        }
    }

    public int getCacheGlobalWorkflowNames()
    {
        Integer cacheGlobalWorkflowNames = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY);
        return cacheGlobalWorkflowNames != null ? cacheGlobalWorkflowNames : DEFAULT_CACHE_GLOBAL_WORKFLOW_NAMES;
    }

    public void setCacheGlobalWorkflowNames(int cacheGlobalWorkflowNames)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY, cacheGlobalWorkflowNames);
        if (log.isDebugEnabled())
        {
            log.debug("Global workflow names cache config saved : " + cacheGlobalWorkflowNames);
        }
    }

    public int getUserSearchMinCharacters()
    {
        // Once the persisted flag is true, later restarts skip the check only while the property
        // is absent; a property set afterwards is still read once per run.
        if(!userSearchMinQueryPropChecked && (!getMinQuerySysPropChecked() || System.getProperty(MIN_QUERY_SYS_PROP) != null)) //prevents checking the system property if it has already been checked. This allows for system prop to override global config
        {
            if(System.getProperty(MIN_QUERY_SYS_PROP) != null)
            {
                try
                {
                    String queryMinSysPropVal = System.getProperty(MIN_QUERY_SYS_PROP);
                    if(log.isDebugEnabled())
                    {
                        log.debug("Minimum query length system property value is: " + (queryMinSysPropVal != null ? queryMinSysPropVal : "null"));
                    }
                    // Writes the property value into Bandana, overwriting any value saved through
                    // the setter; the read below then returns it.
                    setUserSearchMinCharacters(Integer.parseInt(queryMinSysPropVal));
                }
                catch (NumberFormatException nfe) //if there's an error parsing the sys prop then proceed as normal using value saved in bandana
                {
                    log.error("Error parsing " + MIN_QUERY_SYS_PROP + " property.", nfe);
                }
            }
            // Reached whether the property was absent, valid or unparseable, so a bad value is
            // logged once and never retried.
            setMinQuerySysPropChecked();
        }

        Integer userSearchMinCharacters = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY);
        // Stored values at or below the default are ignored. A stored 1 or 2 yields 2 and 5 yields
        // 5, so the result is never below 2.
        return userSearchMinCharacters != null && userSearchMinCharacters > DEFAULT_USER_SEARCH_MIN_CHARACTERS ? userSearchMinCharacters : DEFAULT_USER_SEARCH_MIN_CHARACTERS;
    }

    public void setUserSearchMinCharacters(int userSearchMinCharacters)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY, userSearchMinCharacters);
        if (log.isDebugEnabled())
        {
            log.debug("User search minimum character value saved : " + userSearchMinCharacters);
        }
    }

    public int getDataExtractorBatchSize()
    {
        Integer dataExtractorBatchSize = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_DATA_EXTRACTOR_BATCH_KEY);
        // Only a missing value falls back to 100; a stored zero or negative size is returned as
        // is.
        return dataExtractorBatchSize != null ? dataExtractorBatchSize : DEFAULT_DATA_EXTRACTOR_BATCH_KEY;
    }

    public int getExpirationJobBatchSize()
    {
        Integer expirationJobBatchSize = (Integer) bandanaManager.getValue(bandanaContext, CONFIG_EXPIRATION_JOB_BATCH_KEY);
        return expirationJobBatchSize != null ? expirationJobBatchSize : DEFAULT_EXPIRATION_JOB_BATCH_KEY;
    }

    public void setDataExtractorBatchSize(int dataExtractorBatchSize)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_DATA_EXTRACTOR_BATCH_KEY, dataExtractorBatchSize);
        if (log.isDebugEnabled())
        {
            log.debug("Data Extractor Batch size config saved : " + dataExtractorBatchSize);
        }
    }

    public void setExpirationJobBatchSize(int expirationJobBatchSize)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_EXPIRATION_JOB_BATCH_KEY, expirationJobBatchSize);
        if (log.isDebugEnabled())
        {
            log.debug("Data Extractor Batch size config saved : " + expirationJobBatchSize);
        }
    }

    /**
     * Most users that a user or group reference may resolve to.
     */
    public int getMaxHandledUsers()
    {
        return getIntValue(CONFIG_MAX_HANDLED_USERS_KEY, DEFAULT_MAX_HANDLED_USERS);
    }

    public void setMaxHandledUsers(int maxHandledUsers)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_MAX_HANDLED_USERS_KEY, maxHandledUsers);
    }

    /**
     * Most members of an approver group listed in an approval.
     */
    public int getMaxAllowedApproversToShow()
    {
        return getIntValue(CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY, DEFAULT_MAX_ALLOWED_APPROVERS_TO_SHOW);
    }

    public void setMaxAllowedApproversToShow(int maxAllowedApproversToShow)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY, maxAllowedApproversToShow);
    }

    /**
     * Most documents that a workflow search reads.
     */
    public int getSearchLimit()
    {
        return getIntValue(CONFIG_SEARCH_LIMIT_KEY, DEFAULT_SEARCH_LIMIT);
    }

    public void setSearchLimit(int searchLimit)
    {
        bandanaManager.setValue(bandanaContext, CONFIG_SEARCH_LIMIT_KEY, searchLimit);
    }

    /**
     * Most documents read by one search; a larger search limit is read in several searches.
     */
    public int getMaxSearchLimit()
    {
        return MAX_SEARCH_LIMIT;
    }

    private int getIntValue(String key, int defaultValue)
    {
        Integer value = (Integer) bandanaManager.getValue(bandanaContext, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Returns true if the min query sys prop has been checked otherwise false.  This allows for the sys prop to be checked once per instance
     * @return True if checked and false if not
     */
    private boolean getMinQuerySysPropChecked()
    {
        // A missing key counts as unchecked. A stored non-Boolean value would throw
        // ClassCastException.
        Object obj = bandanaManager.getValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET);
        if(obj != null)
        {
            return ((Boolean) obj).booleanValue();
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets the minimum query sys prop has been checked to true and sets the static variable userSearchMinQueryPropChecked to true. This allows for the sys prop to be checked once per instance
     */
    private void setMinQuerySysPropChecked()
    {
        // The persisted flag makes later instances and restarts skip the check while the system
        // property is absent. The static field limits the check to once per run.
        bandanaManager.setValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET, true);
        userSearchMinQueryPropChecked = true;
    }
}
