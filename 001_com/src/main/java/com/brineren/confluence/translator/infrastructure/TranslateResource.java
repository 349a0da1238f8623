/*
 * Exposes a JSON POST endpoint that turns workflow wiki markup into a cloud workflow translation.
 * translate first parses the markup with WorkflowMarkupManager. If the parsed workflow carries an
 * error message, that message goes back with status 400. Otherwise the same manager produces a
 * CloudTranslation, and its workflow map is checked against a JSON schema before the workflow and
 * messages are wrapped in the nested response DTOs. A missing translation or a failed schema check
 * becomes a 500 whose body is a localized text picked by parseValidation, and any thrown exception
 * becomes a 500 carrying its message.
 */
package com.brineren.confluence.translator.infrastructure;

import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/translator/translate")
public class TranslateResource {

    private static final Logger log = LoggerFactory.getLogger(TranslateResource.class);

    /**
     * Substring of the schema validator's report for an empty states array; parseValidation looks
     * for it to choose a more specific localized message.
     */
    private static final String MINIMUM_STATES_VALIDATION = "#/states: expected minimum item count: 1, found: 0";

    private final WorkflowMarkupManager workflowMarkupManager;
    private final ComalaI18nBean comalaI18nBean;

    /**
     * Looks up both collaborators from the plugin container when the resource is built; the other
     * constructor receives them directly instead.
     */
    @Inject
    public TranslateResource() {
        this.workflowMarkupManager = PluginContainerManager.getComponent(WorkflowMarkupManager.class);
        this.comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
    }

    @Autowired
    public TranslateResource(WorkflowMarkupManager workflowMarkupManager, ComalaI18nBean comalaI18nBean) {
        this.workflowMarkupManager = workflowMarkupManager;
        this.comalaI18nBean = comalaI18nBean;
    }


    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @WorkflowsAppRequired
    @ApiResponses({
            @ApiResponse(code = 200, message = "Workflow translated successfully"),
            @ApiResponse(code = 400, message = "Workflow is not valid"),
            @ApiResponse(code = 500, message = "There was an error translating the workflow")
    })
    public Response translate(final TranslateRequest request) {
        try {
            final Workflow workflow = workflowMarkupManager.parseFromWikiMarkup(request.markup());
            // A non-blank error message on the parsed workflow means the markup was rejected; the
            // text is returned unchanged with status 400 and no translation is attempted.
            if (StringUtils.isNotBlank(workflow.getErrorMessage())) {
                return Response.status(Response.Status.BAD_REQUEST).entity(workflow.getErrorMessage()).build();
            }
            final CloudTranslation cloudTranslation = workflowMarkupManager.getCloudTranslation(workflow);
            if (cloudTranslation == null) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(parseValidation("failed to obtain the cloud translation")).build();
            }
            // The workflow map is serialized through JSONObject and checked against the cloud
            // schema resource; an empty Optional means it passed.
            final Optional<String> validationException = workflowMarkupManager.validateJsonMarkup(
                    new JSONObject(cloudTranslation.getWorkflow()).toString(), "/workflows/cloud-schema-workflow.json");
            if (validationException.isPresent()) {
                log.error(validationException.get());
                // The raw validator text is only logged, while the client receives the localized
                // message.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(parseValidation(validationException.get())).build();
            }
            return Response.ok(new TranslateResponse(CloudTranslationDto.builder().workflow(cloudTranslation.getWorkflow()).messages(cloudTranslation.getMessages()).build())).build();
        } catch (WorkflowException we) {
            log.error("There was an error translating the workflow: {}", request, we);
            // Returns the WorkflowException message as the response body without escaping.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(we.getMessage()).build();
        } catch (Exception e) {
            log.error("There was an error translating the workflow: {}", request, e);
            // Messages from any other exception are HTML-escaped with escapeHtml4 before they are
            // sent back.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @Builder(builderClassName = "TranslateRequestBuilder")
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static final class TranslateRequest {
        private String markup;

        /**
         * Plain accessor that translate calls alongside the getter Lombok generates for markup.
         */
        public String markup() {
            return markup;
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @Builder(builderClassName = "TranslateResponseBuilder")
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static final class TranslateResponse {
        private CloudTranslationDto cloudTranslation;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @Builder(builderClassName = "CloudTranslationDtoBuilder")
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class CloudTranslationDto {
        private Map<String, Object> workflow;
        private Map<String, Set<Object>> messages;
    }

    /**
     * Maps any validation text to one of two i18n keys, the states-specific one when the text
     * contains MINIMUM_STATES_VALIDATION and the generic one otherwise; for example, "failed to
     * obtain the cloud translation" always yields the generic message.
     */
    private String parseValidation(final String validationException) {
        if (validationException.contains(MINIMUM_STATES_VALIDATION)) {
            return comalaI18nBean.getText("workflows.translator.cloud.validation.states.error");
        }

        return comalaI18nBean.getText("workflows.translator.cloud.validation.error");
    }
}
