/*
 * Checks whether Confluence workflow wiki markup survives a round trip through the REST JSON
 * model, and translates between markup and that JSON. Every check endpoint gets a Workflow, either
 * by parsing posted text or by loading it from a space, the global templates, a page or a space
 * page template. Each one hands it to the private isMarkupRestable(Workflow). That method sorts
 * elements, maps to a RestWorkflow, validates it, maps it back, sorts again and compares the two
 * markup strings. A mismatch becomes a 400 built by getMarkupNotCompatibleResponse, and a mapping
 * exception becomes a 500 from handleException. The translate endpoint picks json2Markup or
 * markup2Json from the request's polymorphic "type" property.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.api.DefaultWorkflowTemplateManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.confluence.workflow.model.WorkflowPageFooter;
import com.brineren.confluence.workflow.model.WorkflowPageHeader;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.MarkupValidationException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.confluence.workflow.restv2.resources.adapter.TranslationRequestAdapter;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.template.WorkflowTemplateManager;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/markup")
@WorkflowsAppRequired
public class WorkflowMarkupResource extends AbstractRestResource {
    private static final Logger log = LoggerFactory.getLogger(WorkflowMarkupResource.class);

    /**
     * Used for parsing markup and validating REST workflows. In the injected constructor this is
     * set from the second WorkflowMarkupManager argument, while the first one goes to the
     * superclass.
     */
    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowService workflowService;
    private final WorkflowTemplateManager workflowTemplateManager;
    private final AdhocWorkflowManager adhocWorkflowManager;

    /**
     * Number of characters kept before the first differing index when
     * getMarkupNotCompatibleResponse cuts the two markup snippets.
     */
    public static final int CHARS_BEFORE_DIFFERENCE = 3;
    /**
     * Number of characters kept from the first differing index onward in those snippets, capped at
     * each string's length.
     */
    public static final int CHARS_OF_DIFFERENCE = 40;

    /**
     * Looks the collaborators up from PluginContainerManager by type. The template manager is
     * looked up by the bean name "workflowTemplateManager", the same name the other constructor's
     * qualifier uses.
     */
    @Inject
    public WorkflowMarkupResource() {
        this.workflowMarkupManager = PluginContainerManager.getComponent(WorkflowMarkupManager.class);
        this.workflowService = PluginContainerManager.getComponent(WorkflowService.class);
        this.workflowTemplateManager = PluginContainerManager.getComponent("workflowTemplateManager", WorkflowTemplateManager.class);
        this.adhocWorkflowManager = PluginContainerManager.getComponent(AdhocWorkflowManager.class);
    }

    @Autowired
    public WorkflowMarkupResource(@ComponentImport final PermissionManager permissionManager,
                                  @ComponentImport final SpaceManager spaceManager,
                                  @ComponentImport final PageManager pageManager,
                                  final WorkflowMarkupManager workflowMarkupManager,
                                  final WorkflowsFeatureManager workflowsFeatureManager,
                                  final WorkflowMarkupManager workflowMarkupManager1,
                                  final WorkflowService workflowService,
                                  @Qualifier("workflowTemplateManager") final WorkflowTemplateManager workflowTemplateManager,
                                  final AdhocWorkflowManager adhocWorkflowManager,
                                  final ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        this.workflowMarkupManager = workflowMarkupManager1;
        this.workflowService = workflowService;
        this.workflowTemplateManager = workflowTemplateManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    /**
     * Checks raw posted markup text. This endpoint is not wrapped in a RestCommand, and any
     * exception, including a parse failure, is turned into a 500 JSON body by handleException
     * rather than a 400.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/check")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response isMarkupRestable(String markup) {
        Workflow workflow;
        TranslationResponse resp = new TranslationResponse();
        try {
            // The parsed Workflow goes to the private overload, which runs the full round trip and
            // comparison.
            workflow = workflowMarkupManager.parseFromWikiMarkup(markup); // Parse
            return isMarkupRestable(workflow);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Translates in either direction. The concrete subclass of TranslationRequest has already been
     * chosen during deserialization from the "type" property.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/translate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFormatTranslated(TranslationRequest req) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                TranslationResponse resp = new TranslationResponse();
                // json2Markup: the incoming RestWorkflow is validated before any mapping. A
                // validation failure returns 400 with the validator's errors and echoes the
                // submitted JSON back.
                if (req instanceof Json2MarkupRequest) {
                    Json2MarkupRequest j2m = (Json2MarkupRequest) req;
                    try {
                        // Validate
                        workflowMarkupManager.validateJsonMarkup(j2m.json);
                    } catch (MarkupValidationException e) {
                        resp.status = TranslationResponseStatus.JSON2MARKUP_ERROR.toString();
                        resp.errors = e.getErrors();
                        resp.message = comalaI18nBean.getText("json.translation.error");
                        resp.workflow = j2m.json;
                        return Response.status(Response.Status.BAD_REQUEST).entity(resp).type(MediaType.APPLICATION_JSON).build();
                    }

                    // After validation passes, the JSON is mapped to a Workflow and the read-ack
                    // macro is moved out of any state before the markup is rendered.
                    Workflow resultWorkflow = Mappers.workflowMapper.fromRest(j2m.json);
                    moveReadAckMacroOutsideState(resultWorkflow);
                    resp.status = TranslationResponseStatus.JSON2MARKUP_SUCCESS.toString();
                    resp.workflow = j2m.json;
                    // The returned markup is rendered from the rebuilt Workflow, while the
                    // workflow field echoes the request JSON unchanged.
                    resp.markup = resultWorkflow.getWorkflowMarkup();
                    return Response.ok(resp).type(MediaType.APPLICATION_JSON).build();
                } else if (req instanceof Markup2JsonRequest) {
                    Markup2JsonRequest m2j = (Markup2JsonRequest) req;
                    Workflow workflow = new Workflow();

                    try {
                        workflow = workflowMarkupManager.parseFromWikiMarkup(m2j.markup); // Parse
                    } catch (Exception e) {
                        resp.status = TranslationResponseStatus.MARKUP2JSON_ERROR.toString();
                        resp.message = comalaI18nBean.getText("markup.translation.error");
                        resp.markup = m2j.markup;
                        return Response.status(Response.Status.BAD_REQUEST).entity(resp).type(MediaType.APPLICATION_JSON).build();
                    }

                    moveReadAckMacroOutsideState(workflow); // Move any read-ack macro hidden inside a state
                    // The translation succeeds only when the parser returned a workflow and that
                    // workflow carries no error message.
                    if (workflow != null && workflow.getErrorMessage() == null) {

                        // Round trip: markup to REST and back again. Unlike the check endpoints,
                        // no element sorting happens here, so a difference in element order alone
                        // also counts as not compatible.
                        RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);
                        Workflow workflowFromRest = Mappers.workflowMapper.fromRest(restWorkflow);

                        // Equality is tested against toMacro().toString() of the rebuilt workflow.
                        // The mismatch report below, however, receives its getWorkflowMarkup().
                        if (workflow.getWorkflowMarkup().equals(workflowFromRest.toMacro().toString())) {
                            resp.status = TranslationResponseStatus.MARKUP2JSON_SUCCESS.toString();
                            resp.workflow = restWorkflow;
                            resp.markup = workflow.getWorkflowMarkup();
                            return Response.ok(resp).type(MediaType.APPLICATION_JSON).build();
                        } else {
                            // The JSON form is set before delegating, so the not-compatible 400
                            // still carries the translated workflow alongside both markups.
                            resp.workflow = restWorkflow;
                            return getMarkupNotCompatibleResponse(workflow.getWorkflowMarkup(), workflowFromRest.getWorkflowMarkup(), resp);
                        }
                    } else {
                        // A parser-reported error is returned as 400. The errors list holds the
                        // workflow's error message only when a workflow object exists.
                        resp.status = TranslationResponseStatus.MARKUP2JSON_ERROR.toString();
                        resp.message = comalaI18nBean.getText("markup.translation.error");
                        if (workflow != null) {
                            resp.errors = Collections.singletonList(workflow.getErrorMessage());
                        }
                        resp.markup = m2j.markup;
                        return Response.status(Response.Status.BAD_REQUEST).entity(resp).type(MediaType.APPLICATION_JSON).build();
                    }
                } else {
                    // Reached when the request is neither subtype, which includes a null request.
                    // The body is plain text even though the declared type is JSON.
                    return Response.status(Response.Status.BAD_REQUEST).entity("Invalid translation request")
                            .type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Looks up a space workflow by handle and checks it. It returns 204 when the space has no
     * workflow list or no workflow has a matching handle.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/check/{spaceKey}/{workflowId}")
    @PermissionRequired("ADMINISTER")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkSpaceWorkflow(@PathParam("spaceKey") String spaceKey,
                                       @PathParam("workflowId") String workflowId) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                List<com.brineren.workflow.model.Workflow> spaceWorkflows = workflowService.getWorkflows(spaceKey);
                if (spaceWorkflows == null) {
                    return Response.noContent().build();
                }

                // The first workflow whose handle equals workflowId is used, so a duplicate handle
                // later in the list is never checked.
                Optional<com.brineren.workflow.model.Workflow> workflow = spaceWorkflows.stream()
                        .filter(wf -> workflowId.equals(((Workflow) wf).getHandle()))
                        .findFirst();

                if (!workflow.isPresent()) {
                    return Response.noContent().build();
                }
                return isMarkupRestable((Workflow) workflow.get());
            }
        }.execute();
    }


    /**
     * Same lookup as the space check, but over all global workflow templates, reached by casting
     * the injected manager to DefaultWorkflowTemplateManager.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/check/{workflowId}")
    @PermissionRequired("ADMINISTER")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkGlobalWorkflow(@PathParam("workflowId") String workflowId) {
        return new RestCommand() {
            @Override
            public Response doExecute() {
                List<com.brineren.workflow.model.Workflow> globalWorkflows = ((DefaultWorkflowTemplateManager)workflowTemplateManager).getAllWorkflowTemplates();
                if (globalWorkflows == null) {
                    return Response.noContent().build();
                }

                Optional<com.brineren.workflow.model.Workflow> workflow = globalWorkflows.stream()
                        .filter(wf -> workflowId.equals(((Workflow) wf).getHandle()))
                        .findFirst();

                if (!workflow.isPresent()) {
                    return Response.noContent().build();
                }
                return isMarkupRestable((Workflow) workflow.get());
            }
        }.execute();
    }

    /**
     * Checks the workflow attached to a page. It needs EDIT permission and returns 204 when no
     * page has that content id.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/check/page/{contentId}")
    @PermissionRequired("EDIT")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkPageWorkflow(@PathParam("contentId") Long contentId) {
        return new RestPageCommand(contentId) {
            @Override
            public Response doExecute() {
                AbstractPage page = pageManager.getAbstractPage(contentId);

                if (page == null) return Response.status(Response.Status.NO_CONTENT).build();

                com.brineren.workflow.model.Workflow workflow;
                try {
                    workflow = adhocWorkflowManager.getPageWorkflow(page);
                    return isMarkupRestable((Workflow) workflow);
                } catch (WorkflowException ex) {
                    log.error("Error getting page workflow", ex);
                    return Response.serverError().build();
                }
            }
        }.execute();
    }

    /**
     * Checks one workflow of a space by id through workflowService.getWorkflow. A null result
     * gives 204, and a WorkflowException gives 400 with its HTML-escaped message as the body.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/check/{spaceKey}/pagetemplate/{workflowId}")
    @PermissionRequired("EDIT")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkPageTemplate(@PathParam("spaceKey") String spaceKey,
                                      @PathParam("workflowId") String workflowId) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    com.brineren.workflow.model.Workflow workflow = workflowService.getWorkflow(spaceKey, workflowId);
                    if (workflow != null) {
                        return isMarkupRestable((Workflow) workflow);
                    } else {
                        return Response.noContent().build();
                    }
                } catch (WorkflowException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    /**
     * Core round-trip check shared by all check endpoints. Both sides are sorted by
     * reorderWorkflowElements with the same rules before their markup is taken, so the comparison
     * sees both workflows in the same fixed order.
     */
    private Response isMarkupRestable(Workflow workflow) {
        TranslationResponse resp = new TranslationResponse();
        try {

            reorderWorkflowElements(workflow);
            // The initial markup is captured after sorting, so the string compared and reported is
            // the sorted form, not the stored text.
            String initialMarkup = workflow.getWorkflowMarkup();

            // Markup 2 Rest
            RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);

            // Validate
            workflowMarkupManager.validateJsonMarkup(restWorkflow);

            // Rest 2 Markup
            Workflow resultWorkflow = Mappers.workflowMapper.fromRest(restWorkflow);
            reorderWorkflowElements(resultWorkflow);
            String resultMarkup = resultWorkflow.getWorkflowMarkup();

            // On a match the body is a bare JSON object {"status":200}, not a TranslationResponse.
            if (initialMarkup.equals(resultMarkup)) {
                JSONObject entity = new JSONObject();
                entity.put("status", Response.Status.OK.getStatusCode());
                return Response.ok(entity.toString()).type(MediaType.APPLICATION_JSON).build();
            } else {
                return getMarkupNotCompatibleResponse(initialMarkup, resultMarkup, resp);
            }
        } catch (MarkupValidationException mvEx) {
            log.error("Validation error in the markup generated", mvEx);
            mvEx.getErrors().forEach(error -> log.error("  - " + error));
            resp.status = TranslationResponseStatus.MARKUP2JSON_ERROR.toString();
            resp.message = comalaI18nBean.getText("markup.check.error");
            resp.errors = mvEx.getErrors();
            resp.markup = workflow.getWorkflowMarkup();
            return Response.status(Response.Status.BAD_REQUEST).entity(resp).type(MediaType.APPLICATION_JSON).build();
        } catch (MapperException mEx) {
            return handleException(mEx);
        }
    }

    /**
     * Builds a 500 JSON body with the status code, the HTML-escaped exception message and, if
     * there is a cause, the cause's escaped message. When a message is null, escapeHtml4 returns
     * null and org.json's put leaves that key out.
     */
    @Override
    protected Response handleException(Exception e) {
        log.error("Exception caught during mapping process", e);
        JSONObject error = new JSONObject();
        error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        error.put("message", StringEscapeUtils.escapeHtml4(e.getMessage()));
        if (null != e.getCause()) {
            error.put("cause", StringEscapeUtils.escapeHtml4(e.getCause().getMessage()));
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Builds the 400 answer for a markup that does not survive the round trip unchanged. The
     * snippets start at the same offset in both strings so they line up. For example, with a
     * difference at index 10 and both markups 100 characters long, each snippet is substring(7,
     * 50): 3 characters before the difference and up to 40 from it. The end is capped at the
     * length of each string.
     */
    private Response getMarkupNotCompatibleResponse(String initialMarkup, String resultMarkup, TranslationResponse resp) {
        // The start offset is the same for both strings, and it never exceeds either length,
        // because indexOfDifference is at most the shorter length. For example, "abc" against
        // "abcdef" gives index 3, so the snippets are "abc" and "abcdef". If the two strings are
        // equal, the index is -1 and each snippet becomes substring(0, min(length, 39)).
        int indexOfDifference = StringUtils.indexOfDifference(initialMarkup, resultMarkup);
        String initialSubstring = initialMarkup.substring(
            Math.max(0, indexOfDifference - CHARS_BEFORE_DIFFERENCE),
            Math.min(initialMarkup.length(), indexOfDifference + CHARS_OF_DIFFERENCE));
        String resultSubstring = resultMarkup.substring(
            Math.max(0, indexOfDifference - CHARS_BEFORE_DIFFERENCE),
            Math.min(resultMarkup.length(), indexOfDifference + CHARS_OF_DIFFERENCE));

        resp.status = TranslationResponseStatus.MARKUP2JSON_NOT_COMPATIBLE.toString();
        // Only the snippets inside this error text are HTML-escaped. The full markups are placed
        // in their own fields unescaped.
        resp.errors = Collections.singletonList("Markups differ at <" + StringEscapeUtils.escapeHtml4(initialSubstring) + "> compared to <" + StringEscapeUtils.escapeHtml4(resultSubstring) + ">");
        resp.markup = initialMarkup;
        // Carries the round-tripped markup, the form the builder can reproduce, so a caller can
        // offer it in place of the original.
        resp.builderCompatibleMarkup = resultMarkup;
        resp.message = comalaI18nBean.getText("markup.translation.notcompatible");
        return Response.status(Response.Status.BAD_REQUEST).entity(resp).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Sorts the workflow elements, and the conditions of approvals and triggers, into a fixed order so that
     * markups can be compared after a translation.
     */
    private void reorderWorkflowElements(Workflow workflow) {
        // Sorts the list returned by getOrderedElementList in place by weight: header 0, footer 1,
        // parameter 2, state 3, approval 4, trigger 5, anything else 10. For example, [Trigger,
        // State, Header] becomes [Header, State, Trigger].
        List<WorkflowElement> workflowElements = workflow.getOrderedElementList();
        workflowElements.sort(new Comparator<WorkflowElement>() {
            @Override
            public int compare(WorkflowElement o1, WorkflowElement o2) {
                // Subtraction cannot overflow because weights lie between 0 and 10. List.sort is
                // stable, so elements of equal weight keep their current relative order.
                return getWeight(o1) - getWeight(o2);
            }

            // The instanceof checks are tested top to bottom, so an element matching several types
            // takes the first weight listed, with Trigger winning over all.
            private int getWeight(WorkflowElement element) {
                if (element instanceof Trigger) {
                    return 5;
                } else if (element instanceof Approval) {
                    return 4;
                } else if (element instanceof com.brineren.workflow.model.State) {
                    return 3;
                } else if (element instanceof WorkflowParameter) {
                    return 2;
                } else if (element instanceof WorkflowPageFooter) {
                    return 1;
                } else if (element instanceof WorkflowPageHeader) {
                    return 0;
                }
                return 10;
            }
        });

        // A set of states have approvals that also have conditions, lets order them
        workflow.getWorkflowStates().stream().forEach(state -> {
            ((com.brineren.confluence.states.model.State) state).getApprovals().stream().forEach(approvals -> approvals.getConditions().sort(new Comparator<Condition>() {
                @Override
                public int compare(Condition o1, Condition o2) {
                    // Order by class name so the order is always the same
                    return o1.getClass().getName().compareTo(o2.getClass().getName());
                }
            }));
        });

        // A set of triggers might have conditions that will have to be ordered to.
        workflow.getExplicitTriggers().stream().forEach(
                trigger -> trigger.getConditions().sort(Comparator.comparing(o -> o.getClass().getName()))
        );
    }

    /**
     * Response body for translate and for the failing check paths. Fields left null or empty are
     * omitted from JSON under both the Jackson 2 and Codehaus Jackson annotations, so each outcome
     * only shows the fields it set.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @org.codehaus.jackson.map.annotate.JsonSerialize(
            include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_EMPTY)
    public static class TranslationResponse {
        /**
         * Holds the wire name of a TranslationResponseStatus, such as "markup2JsonNotCompatible",
         * and not the enum constant name.
         */
        public String status;
        public String markup;
        /**
         * The REST form of the workflow: the echoed input for json2Markup, or the mapped result
         * for markup2Json.
         */
        public RestWorkflow workflow;
        public String message;
        /**
         * Validation messages, the single parser error message, or the single "Markups differ at
         * ..." line, depending on the outcome.
         */
        public List<String> errors;
        /**
         * Set only in the not-compatible case, to the markup produced by the round trip.
         */
        public String builderCompatibleMarkup;
    }

    /**
     * Polymorphic request base. Both Jackson versions read the "type" property and map
     * "json2Markup" and "markup2Json" to the two subclasses. JAXB binding goes through
     * TranslationRequestAdapter.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlJavaTypeAdapter(TranslationRequestAdapter.class)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @org.codehaus.jackson.map.annotate.JsonSerialize(
            include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_EMPTY)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @org.codehaus.jackson.annotate.JsonTypeInfo(include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, use=org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = Json2MarkupRequest.class, name = "json2Markup"),
            @JsonSubTypes.Type(value = Markup2JsonRequest.class, name = "markup2Json") })
    @org.codehaus.jackson.annotate.JsonSubTypes({
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Json2MarkupRequest.class, name = "json2Markup"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Markup2JsonRequest.class, name = "markup2Json") })
    public abstract static class TranslationRequest {
    }

    @org.codehaus.jackson.annotate.JsonTypeName("json2Markup")
    @JsonTypeName("json2Markup")
    public static class Json2MarkupRequest extends TranslationRequest {
        /**
         * The REST workflow to validate and render as markup.
         */
        public RestWorkflow json;
        public Json2MarkupRequest(RestWorkflow json) {
            this.json = json;
        }

        /**
         * No-argument constructor so the deserializer can create the object before filling the
         * public field.
         */
        public Json2MarkupRequest() {}
    }

    @org.codehaus.jackson.annotate.JsonTypeName("markup2Json")
    @JsonTypeName("markup2Json")
    public static class Markup2JsonRequest extends TranslationRequest {
        /**
         * Raw wiki markup to parse and translate into the REST model.
         */
        public String markup;
        public Markup2JsonRequest(String markup) {
            this.markup = markup;
        }

        public Markup2JsonRequest() {}
    }

    /**
     * Outcome codes written into TranslationResponse.status. Each constant carries the same string
     * as its XmlEnumValue, so XML and toString agree.
     */
    @XmlEnum
    public enum TranslationResponseStatus {
        @XmlEnumValue("markup2JsonError")
        MARKUP2JSON_ERROR("markup2JsonError"),
        @XmlEnumValue("markup2JsonSuccess")
        MARKUP2JSON_SUCCESS("markup2JsonSuccess"),
        @XmlEnumValue("markup2JsonNotCompatible")
        MARKUP2JSON_NOT_COMPATIBLE("markup2JsonNotCompatible"),
        @XmlEnumValue("json2MarkupError")
        JSON2MARKUP_ERROR("json2MarkupError"),
        @XmlEnumValue("json2MarkupSuccess")
        JSON2MARKUP_SUCCESS("json2MarkupSuccess");

        private final String name;

        TranslationResponseStatus(String name) {
            this.name = name;
        }

        /**
         * Returns the wire name, so MARKUP2JSON_ERROR.toString() gives "markup2JsonError". The
         * resource relies on this when it fills the status field.
         */
        @Override
        public String toString() {
            return this.getName();
        }

        public String getName() {
            return name;
        }
    }
}
