/*
 * Holds one shared instance of each mapper in public static fields, which is how mappers reach
 * each other; StateMapper, for example, hands approvals, tasks and read acks to these instances.
 * The fields are not final and are created once when the class is initialised.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

@SuppressWarnings( "squid:GoodPracticeExampleCheck" )
public class Mappers {

    public static WorkflowMapper workflowMapper = new WorkflowMapper();
    public static WorkflowSectionMapper workflowSectionMapper = new WorkflowSectionMapper();
    public static StateMapper stateMapper = new StateMapper();
    public static TriggerMapper triggerMapper = new TriggerMapper();
    public static ApprovalMapper approvalMapper = new ApprovalMapper();
    public static ParameterMapper parameterMapper = new ParameterMapper();
    public static ConditionMapper conditionMapper = new ConditionMapper();
    public static EventMapper eventMapper = new EventMapper();
    public static InstructionMapper instructionMapper = new InstructionMapper();
    public static TaskMapper taskMapper = new TaskMapper();
    public static ReadAckMapper readAckMapper = new ReadAckMapper();

}
