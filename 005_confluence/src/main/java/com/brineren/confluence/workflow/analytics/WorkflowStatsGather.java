/*
 * Turns a three-month aggregate of workflow markup analytics into StatField entries through the
 * injected Presenter. The aggregating use case is fetched by bean name from the Spring context in
 * afterPropertiesSet. Spring calls that after setApplicationContext, so getMarkUpAnalyticsFields
 * works only once initialisation has finished.
 */
package com.brineren.confluence.workflow.analytics;

import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.workflow.analytics.catalog.StatsCatalog;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.WorkflowsAnalyticsThreeMonthsGenerationUseCase;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.Presenter;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class WorkflowStatsGather implements InitializingBean, ApplicationContextAware {

    private final Presenter statFieldPresenter;

    private WorkflowsAnalyticsThreeMonthsGenerationUseCase markupAnalytics;
    private ApplicationContext applicationContext;

    public WorkflowStatsGather(Presenter statFieldPresenter) {

        this.statFieldPresenter = statFieldPresenter;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        markupAnalytics = applicationContext.getBean("workflowsAnalyticsThreeMonthsGenerationUseCase", WorkflowsAnalyticsThreeMonthsGenerationUseCase.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public List<StatField> getMarkUpAnalyticsFields() {
        Map<String, Object> analyticsMap = markupAnalytics.generateThreeMonthsAggregate();
        if (analyticsMap != null) {
            // Drops the five event-counter entries before presenting, so this source does not
            // report them. The removal goes through the key set, so it changes the map the use
            // case returned, and that map must support removal. A null aggregate skips this step
            // and reaches the presenter as is.
            analyticsMap.keySet().removeIf((key) ->
                    key.equals(StatsCatalog.STAT_READ_ACK_EVENTS_COUNTER) ||
                            key.equals(StatsCatalog.STAT_TASK_EVENTS_COUNTER) ||
                            key.equals(StatsCatalog.STAT_TOTAL_EVENTS_COUNTER) ||
                            key.equals(StatsCatalog.STAT_STATE_EVENTS_COUNTER) ||
                            key.equals(StatsCatalog.STAT_APPROVAL_EVENTS_COUNTER)

            );
        }
        return statFieldPresenter.present(analyticsMap);
    }
}
