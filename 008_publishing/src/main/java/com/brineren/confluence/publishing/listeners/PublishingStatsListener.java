package com.brineren.confluence.publishing.listeners;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.analytics.AnalyticsDataCollector;
import com.brineren.confluence.publishing.analytics.collector.PublishingDataCollector;
import com.brineren.confluence.publishing.api.event.PagePublishedEvent;
import com.brineren.confluence.publishing.event.CopySpaceActionEvent;
import com.brineren.confluence.publishing.event.PagePublishMacroActionEvent;
import com.brineren.confluence.publishing.event.PagePublishedActionEvent;
import com.brineren.confluence.publishing.event.SpacePublishedActionEvent;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.stats.PublishingStatisticsManager;
import com.brineren.confluence.publishing.utils.WorkflowsStateDelegate;
import com.brineren.workflow.model.State;

import java.time.Clock;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This Listener is used for collecting timestamps for last published/copied space or page.
 * For page publishing the timestamp is filled only when a workflows state is found for the
 * source page and the space publishes the final AWP version.
 */
public class PublishingStatsListener implements DisposableBean, ApplicationContextAware {
  
  private final InternalPublishingConfigurationManager publishingConfigurationManager;
  private final AnalyticsDataCollector workflowsIntegrationDataCollector;
  private final PublishingDataCollector publishingDataCollector;
  private final PublishingStatisticsManager publishingStatisticsManager;
  /**
   * Set by Spring through setApplicationContext after construction, and used only to build
   * WorkflowsStateDelegate.
   */
  private ApplicationContext context;
  private final EventPublisher eventPublisher;
  
  public PublishingStatsListener(InternalPublishingConfigurationManager publishingConfigurationManager,
      @Qualifier(value = "workflowsIntegrationDataCollector")
          AnalyticsDataCollector workflowsIntegrationDataCollector,
      PublishingStatisticsManager publishingStatisticsManager,
      @Qualifier(value = "publishingDataCollector")
          PublishingDataCollector publishingDataCollector,
      EventPublisher eventPublisher) {
    this.publishingConfigurationManager = publishingConfigurationManager;
    this.workflowsIntegrationDataCollector = workflowsIntegrationDataCollector;
    this.publishingStatisticsManager = publishingStatisticsManager;
    this.publishingDataCollector = publishingDataCollector;
    this.eventPublisher = eventPublisher;
    // Registers from the constructor, so events arrive as soon as the bean exists. destroy undoes
    // this; without it, the publisher would keep a reference to this listener.
    eventPublisher.register(this);
  }
  
  /**
   * Listens for the PagePublishedEvent and triggers timestamp (if the page is the final AWP version)
   * captures.
   * @param event the event.
   */
  @EventListener
  public void onPagePublishedEvent(final PagePublishedEvent event) {
    // Unlike the action handlers, this one writes to the workflows collector, not the publishing
    // collector.
    if (publishingStatisticsManager.isStatsEnabled()) {
      AbstractPage source = event.getDraftPage();
      updateTimeStampWhenFinalPageHasBeenPublished(source);
    }
  }
  
  /**
   * Listens for the PagePublishMacroActionEvent and triggers timestamp captures.
   * @param event
   *   The event.
   */
  @EventListener
  public void onPublishedPageMacroAction(final PagePublishMacroActionEvent event) {
    setTimestampStat("latestPagePublishedAction");
  }

  /**
   * Listens for the CopySpaceActionEvent and triggers timestamp captures.
   * @param event
   *   The event.
   */
  @EventListener
  public void onCopySpaceAction(final CopySpaceActionEvent event) {
    setTimestampStat("latestSpaceCopied");
  }

  /**
   * Listens for the SpacePublishedActionEvent and triggers timestamp captures.
   * @param event
   *   The event.
   */
  @EventListener
  public void onSpacePublishedAction(final SpacePublishedActionEvent event) {
    setTimestampStat("latestSpacePublished");
  }

  /**
   * Listens for the PagePublishedActionEvent and triggers timestamp captures.
   * @param event
   *   The event.
   */
  @EventListener
  public void onPagePublishedActionEvent(final PagePublishedActionEvent event) {
    setTimestampStat("latestPagePublished");
  }

  /**
   * Triggers timestamp captures for the final workflow version of the page.
   * @param sourcePage
   *   The source page.
   */
  private void updateTimeStampWhenFinalPageHasBeenPublished(final AbstractPage sourcePage) {
    // A null draft page records nothing.
    if (sourcePage != null) {
      final Map<PublishingOption, Boolean>
          spacePublishingOptions =
          publishingConfigurationManager.getSpacePublishingOptions(sourcePage.getSpace());
      
      // The options map must hold an entry for PUBLISH_AWP_FINAL_STATE. A missing entry unboxes
      // null and throws NullPointerException.
      final boolean
          isFinalState =
          spacePublishingOptions.get(PublishingOption.PUBLISH_AWP_FINAL_STATE);
      
      if (isFinalState) {
        // A new delegate is created per event, built from the context Spring supplied.
        final WorkflowsStateDelegate workflowsStateDelegate = new WorkflowsStateDelegate(context);
        State finalPublishedState = workflowsStateDelegate.obtainWorkflowsState(sourcePage);
        // Any workflow state on the source page is enough; which state it is is not checked.
        if (finalPublishedState != null) {
          workflowsIntegrationDataCollector.setTimeStampStat(Clock.systemDefaultZone(),
              "latestFinalWorkflowVersionPublished");
          
        }
      }
    }
  }

  /**
   * Sets a timestamp statistic if stats are enabled.
   * @param key
   *   The key for the stat.
   */
  private void setTimestampStat(final String key) {
    // Every action timestamp goes through this check, so disabling stats stops all of them.
    if (publishingStatisticsManager.isStatsEnabled()) {
      publishingDataCollector.setTimeStampStat(Clock.systemDefaultZone(), key);
    }
  }

  @Override
  public void destroy() throws Exception {
    // Pairs with the register call in the constructor.
    eventPublisher.unregister(this);
  }
  
  @Override
  public void setApplicationContext(final ApplicationContext applicationContext)
      throws BeansException {
    this.context = applicationContext;
  }
}
