/*
 * Spring bean that exposes five workflow event counters as stat fields and can reset them all.
 * Spring calls setApplicationContext before afterPropertiesSet, and afterPropertiesSet then
 * fetches the counter use cases from the context by bean name. getAnalyticsFields and
 * resetCountersStats need those fields, so they work only after initialization has finished.
 */
package com.brineren.confluence.workflow.analytics;

import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.workflow.analytics.catalog.StatsCatalog;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.ApprovalEventCounterUseCase;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.ReadAckEventCounterUseCase;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.StateEventCounterUseCase;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.TaskEventCounterUseCase;
import com.brineren.confluence.workflow.analytics.usecases.eventsusage.TotalEventCounterUseCase;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class EventsAnalyticsStatsGatherer implements ApplicationContextAware, InitializingBean {

    private ReadAckEventCounterUseCase readAckEventCounterUseCase;
    private TaskEventCounterUseCase taskEventCounterUseCase;
    private ApprovalEventCounterUseCase approvalEventCounterUseCase;
    private StateEventCounterUseCase stateEventCounterUseCase;
    private TotalEventCounterUseCase totalEventCounterUseCase;
    private ApplicationContext applicationContext;


    public void afterPropertiesSet() throws Exception {
        // getBean throws if a named bean is missing or has the wrong type, which fails this bean's
        // initialization instead of deferring the error to first use.
        readAckEventCounterUseCase = applicationContext.getBean("readAckEventCounterUseCase", ReadAckEventCounterUseCase.class);
        taskEventCounterUseCase = applicationContext.getBean("taskEventCounterUseCase", TaskEventCounterUseCase.class);
        approvalEventCounterUseCase = applicationContext.getBean("approvalEventCounterUseCase", ApprovalEventCounterUseCase.class);
        stateEventCounterUseCase = applicationContext.getBean("stateEventCounterUseCase", StateEventCounterUseCase.class);
        totalEventCounterUseCase = applicationContext.getBean("totalEventCounterUseCase", TotalEventCounterUseCase.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public List<StatField> getAnalyticsFields() {
        final List<StatField> fields = new ArrayList<>();

        // Each method reference binds the current use-case instance when the list is built, so a
        // null field throws here; the count itself is read only when the field's processor runs.
        fields.add(new StatField(StatsCatalog.STAT_READ_ACK_EVENTS_COUNTER, readAckEventCounterUseCase::get));
        fields.add(new StatField(StatsCatalog.STAT_TASK_EVENTS_COUNTER, taskEventCounterUseCase::get));
        fields.add(new StatField(StatsCatalog.STAT_STATE_EVENTS_COUNTER, stateEventCounterUseCase::get));
        fields.add(new StatField(StatsCatalog.STAT_APPROVAL_EVENTS_COUNTER, approvalEventCounterUseCase::get));
        fields.add(new StatField(StatsCatalog.STAT_TOTAL_EVENTS_COUNTER, totalEventCounterUseCase::get));

        return fields;
    }

    /**
     * All five counters are reset through separate calls, so a read taken between calls can see
     * some counters reset and others not.
     */
    public void resetCountersStats() {
        readAckEventCounterUseCase.reset();
        taskEventCounterUseCase.reset();
        approvalEventCounterUseCase.reset();
        stateEventCounterUseCase.reset();
        totalEventCounterUseCase.reset();
    }
}
