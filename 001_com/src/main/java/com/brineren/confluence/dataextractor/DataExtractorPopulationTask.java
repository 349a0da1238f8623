/*
 * Runs as a long-running task that rebuilds workflow and read-acknowledgement content properties
 * for a set of pages in batches, with each batch executed through its own transaction callback.
 * Callers build it with fromDeps and then give it ids with setPageIds or setPageIdSupplier; at run
 * time a supplier takes precedence over ids set directly. runInternal splits the ids by the
 * configured batch size and checks read-only mode before each batch. It runs
 * PopulateTransactionCallback through the TransactionTemplate and updates the shared progress
 * object as batches finish. The percentage always ends at 100, and success is marked only when
 * every batch returned true.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.compatibility.readonlymode.ReadOnlyModeUtils;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataExtractorPopulationTask extends ConfluenceAbstractLongRunningTask
{
  /**
   * This is resolved once when the class loads, so it holds the text looked up for the key, and
   * both getName and getNameKey return that text.
   */
  public static final String NAME = getTextStatic("awp.space.populateDataExtractor.task");
  private static Logger log = LoggerFactory.getLogger(DataExtractorPopulationTask.class);

  private TransactionTemplate transactionTemplate;
  private DataExtractorManager dataExtractorManager;
  private PageManager pageManager;
  private AccessModeServiceWrapper accessModeServiceWrapper;
  private WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
  private WorkflowsFeatureManager workflowsFeatureManager;
  /**
   * With this empty default and no setter or supplier, the loop runs zero times and the task is
   * marked completed successfully.
   */
  private Set<Long> pageIds = SetUtils.EMPTY_SET;
  private Supplier<Set<Long>> pageIdSupplier;

  /**
   * Being private, this forces callers to go through fromDeps so that every dependency gets
   * assigned.
   */
  private DataExtractorPopulationTask()
  {
    super();
  }

  public static DataExtractorPopulationTask fromDeps(final TransactionTemplate transactionTemplate,
                                                     final DataExtractorManager dataExtractorManager,
                                                     final PageManager pageManager,
                                                     final AccessModeServiceWrapper accessModeServiceWrapper,
                                                     final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                                     final WorkflowsFeatureManager workflowsFeatureManager)
  {
    DataExtractorPopulationTask instance = new DataExtractorPopulationTask();
    instance.transactionTemplate = transactionTemplate;
    instance.dataExtractorManager = dataExtractorManager;
    instance.pageManager = pageManager;
    instance.accessModeServiceWrapper = accessModeServiceWrapper;
    instance.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
    instance.workflowsFeatureManager = workflowsFeatureManager;

    return instance;
  }

  /**
   * Returns this so it can be chained after fromDeps; passing null makes the run log an error and
   * stop.
   */
  public DataExtractorPopulationTask setPageIds(Set<Long> pageIds)
  {
    this.pageIds = pageIds;
    return this;
  }

  /**
   * The supplier is only called inside runInternal, so the ids are computed when the task runs,
   * not when it is built.
   */
  public DataExtractorPopulationTask setPageIdSupplier(Supplier<Set<Long>> pageIdSupplier)
  {
    this.pageIdSupplier = pageIdSupplier;
    return this;
  }

  @Override
  protected void runInternal()
  {
    try
    {
      // A batch size of zero makes the division below throw, and the outer catch turns that into
      // the error status.
      final int batchSize = workflowAdvancedConfigurationManager.getDataExtractorBatchSize();

      // Set pageids if supplier provided
      if (pageIdSupplier != null)
      {
        pageIds = pageIdSupplier.get();
      }

      // This check comes after the supplier call because the supplier itself may return null.
      if (pageIds == null)
      {
        log.error("No pageIds have been provided, stopping here");
        return;
      }

      // Ceiling division: 250 ids with a batch size of 100 gives 2, plus 1 for the remainder of
      // 50, so 3 batches.
      int totalBatches = pageIds.size() / batchSize;
      totalBatches += pageIds.size() % batchSize > 0 ? 1 : 0;
      int currentBatch = 1;
      boolean batchFailed = false;

      // The set is copied into a list because Lists.partition needs a List; each sublist holds at
      // most batchSize ids.
      for (List<Long> pageIdsSubList : Lists.partition(new ArrayList<>(pageIds), batchSize))
      {
        if (log.isDebugEnabled())
        {
          log.debug("Starting batch " + currentBatch + " out of " + totalBatches);
        }

        // Checked before every batch so a switch to read-only mid-run stops the work; the
        // exception is caught below, and batches that already ran are not repeated.
        if (accessModeServiceWrapper.isReadOnlyAccessModeEnabled())
        {
          ReadOnlyModeUtils.throwReadOnlyException(getTextStatic("com.brineren.readonlymode.long.running.task.error"));
        }

        final PopulateTransactionCallback ptc = new PopulateTransactionCallback(pageIdsSubList);
        // A null or false result from the template counts as a failed batch.
        if (!Boolean.TRUE.equals(transactionTemplate.execute(ptc)))
        {
          batchFailed = true;
        }
        progress.setPercentage(currentBatch, totalBatches);
        // Once one batch fails, the flag stays set, so later batches never overwrite the error
        // status that the callback wrote.
        if (!batchFailed)
        {
          progress.setStatus(getTextStatic("awp.space.populateDataExtractor.status.batch",
                                           new Object[]{currentBatch, totalBatches}));
        }
        if (log.isDebugEnabled())
        {
          log.debug("Batch " + currentBatch + " out of " + totalBatches + " successfully completed");
        }
        currentBatch++;
      }

      if (log.isInfoEnabled())
      {
        log.info("Workflow Content Properties population task successfully completed for " + pageIds.size() + " pages");
      }
      // Reached even after failed batches, but completion is reported only when no batch returned
      // false.
      if (!batchFailed)
      {
        progress.setStatus(getTextStatic("awp.space.populateDataExtractor.status.completed"));
        progress.setCompletedSuccessfully(true);
      }
    }
    catch (Exception e)
    {
      if (e.getMessage() != null)
      {
        progress.setStatus(getTextStatic("awp.space.populateDataExtractor.status.error.exception", new Object[]{e.getMessage()}));
        if (log.isDebugEnabled())
        {
          log.debug(getTextStatic("awp.space.populateDataExtractor.status.error.exception", new Object[]{e.getMessage()}));
        }
      }
      else
      {
        progress.setStatus(getTextStatic("awp.space.populateDataExtractor.status.error"));
        if (log.isDebugEnabled())
        {
          log.debug(getTextStatic("awp.space.populateDataExtractor.status.error"));
        }
      }
      progress.setCompletedSuccessfully(false);
    }
    finally
    {
      // Forces the bar to 100 on success, on failure and on an early exit.
      progress.setPercentage(100);
    }
  }

  /**
   * An inner non-static class so it can reach the outer task's progress, log and managers.
   */
  class PopulateTransactionCallback implements TransactionCallback<Boolean>
  {
    private final List<Long> pageIdsToPopulate;

    PopulateTransactionCallback(List<Long> pageIdsToPopulate)
    {
      this.pageIdsToPopulate = pageIdsToPopulate;
    }

    @Override
    public Boolean doInTransaction()
    {
      try
      {
        // All pages get their workflow properties first, then a second pass does read
        // acknowledgements, so each page is looked up twice.
        pageIdsToPopulate
            .forEach(id -> dataExtractorManager.updateWorkflowsContentProperties(pageManager.getAbstractPage(id)));
        pageIdsToPopulate
            .forEach(id -> dataExtractorManager.updateReadAckContentProperties(pageManager.getAbstractPage(id)));
        return true;
      }
      catch (Exception e)
      {
        // The exception is swallowed here and reported through progress, returning false so the
        // caller marks the batch as failed.
        progress.setPercentage(100);
        if (e.getMessage() != null)
        {
          progress.setStatus(getTextStatic("awp.space.populateDataExtractor.status.error.exception", new Object[]{e.getMessage()}));
          if (log.isDebugEnabled())
          {
            log.debug(getTextStatic("awp.space.populateDataExtractor.status.error.exception", new Object[]{e.getMessage()}));
          }
        }
        else
        {
          progress.setStatus(getTextStatic("awp.space.populateDataExtractor.status.error"));
          if (log.isDebugEnabled())
          {
            log.debug(getTextStatic("awp.space.populateDataExtractor.status.error"));
          }
        }
        progress.setCompletedSuccessfully(false);
        return false;
      }
    }
  }

  public String getNameKey()
  {
    return NAME;
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  public static String getTextStatic(String key)
  {
    // A new wired action support object is created on every call just to resolve the localized
    // text for the key.
    final ConfluenceActionSupport dummy = GeneralUtil.newWiredConfluenceActionSupport();
    return dummy.getText(key);
  }

  public static String getTextStatic(String key, Object[] list)
  {
    final ConfluenceActionSupport dummy = GeneralUtil.newWiredConfluenceActionSupport();
    return dummy.getText(key, list);
  }
}
