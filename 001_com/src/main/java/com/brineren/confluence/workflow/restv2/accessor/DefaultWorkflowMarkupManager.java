/*
 * Converts workflows between wiki markup, JSON markup and the domain Workflow, and checks JSON
 * against JSON Schemas loaded from the classpath. Incoming JSON text is schema-validated first,
 * then Jackson reads it into a RestWorkflow that the shared mapper turns into a Workflow. The
 * reverse path maps the Workflow to a RestWorkflow, tidies its description and writes JSON without
 * empty fields. That same JSON feeds the cloud translation as a generic map, and the compatibility
 * check looks only at whether the translation returned messages. The only instance state is the
 * parser and translator given to the constructor; each call builds its own ObjectMapper and
 * schema.
 */
package com.brineren.confluence.workflow.restv2.accessor;

import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.Optional;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the parser and translator come in through the single
 * constructor.
 */
@Component
public class DefaultWorkflowMarkupManager implements WorkflowMarkupManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowMarkupManager.class);

    private final WorkflowParser workflowParser;

    private final WorkflowTranslator workflowTranslator;

    public DefaultWorkflowMarkupManager(WorkflowParser workflowParser, WorkflowTranslator workflowTranslator) {
        this.workflowParser = workflowParser;
        this.workflowTranslator = workflowTranslator;
    }

    /**
     * Validates against the bundled workflow schema. Every violation, nested ones included,
     * reaches the MarkupValidationException through getAllMessages. Text that is not a JSON object
     * makes the JSONObject constructor throw org.json's JSONException, which is not caught here.
     */
    @Override
    public void validateJsonMarkup(String jsonMarkup) throws MarkupValidationException {
        try {
            Schema schema = getSchema("/workflows/schema-workflow.json");
            JSONObject jsonObject = new JSONObject(jsonMarkup);
            schema.validate(jsonObject);
        } catch (ValidationException vex) {
            throw new MarkupValidationException(vex.getAllMessages());
        }
    }

    /**
     * Reads and compiles the schema on every call, with no caching. A path starting with "/"
     * resolves from the classpath root, and read failures are rethrown as UncheckedIOException.
     */
    private Schema getSchema(String jsonSchema) {
        try (InputStream inputStream = this.getClass().getResourceAsStream(jsonSchema)) {
            JSONObject rawSchema = new JSONObject(new JSONTokener(inputStream));
            return SchemaLoader.load(rawSchema);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * NON_EMPTY leaves out null and empty fields, so the schema sees only populated properties. If
     * Jackson fails to write the object, the error is logged and the method returns without
     * validating or throwing.
     */
    @Override
    public void validateJsonMarkup(RestWorkflow workflow) throws MarkupValidationException {
        try {
            String json = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY).writeValueAsString(workflow);
            if (log.isDebugEnabled()) { log.debug("Validating JSON markup against schema\n" + json); }
            validateJsonMarkup(json);
        } catch (IOException ex) {
            log.error("Error parsing the json markup", ex);
        }
    }

    @Override
    public Workflow parseFromWikiMarkup(String wikiMarkup) throws WorkflowException {
        return workflowParser.parseWorkflow(wikiMarkup);
    }

    /**
     * The schema check runs before Jackson binding, so schema problems surface as
     * MarkupValidationException. If binding still fails with an IOException, the error is logged
     * and null is returned.
     */
    @Override
    public Workflow parseFromJsonMarkup(String jsonMarkup) throws MarkupValidationException {
        validateJsonMarkup(jsonMarkup);
        try {
            RestWorkflow restWorkflow =  new ObjectMapper().readValue(jsonMarkup, RestWorkflow.class);
            return Mappers.workflowMapper.fromRest(restWorkflow);
        } catch (IOException ex) {
            log.error("Error parsing the json markup", ex);
            return null;
        }
    }

    @Override
    public String convertToJson(Workflow workflow) {
        RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);
        try {
            // Tidies the description before writing. Tabs and newlines are removed and leading and
            // trailing spaces are dropped, because group 1 is empty for those alternatives; each
            // inner run of spaces is cut to one. For example, " a  b\n" becomes "a b".
            if(Objects.nonNull(restWorkflow.description)) {
                restWorkflow.description =
                        restWorkflow.description.replaceAll("[\\n\\t]", "").replaceAll("^ +| +$|( )+", "$1");
            }
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY).writeValueAsString(restWorkflow);
        } catch (IOException ex) {
            log.error("Error parsing the json markup", ex);
            return null;
        }
    }

    /**
     * Reports the outcome instead of throwing, and works with any classpath schema path. It
     * returns an empty Optional when the markup is valid, otherwise the exception's toString text.
     */
    @Override
    public Optional<String> validateJsonMarkup(String jsonMarkup, String jsonSchema) {
        try {
            Schema schema = getSchema(jsonSchema);
            JSONObject jsonObject = new JSONObject(jsonMarkup);
            schema.validate(jsonObject);
            return Optional.empty();
        } catch (ValidationException e) {
            return Optional.ofNullable(e.toString());
        }
    }

    /**
     * Passes the JSON from convertToJson to the translator as a generic map. Any exception on the
     * way is logged by its message only, and null is returned.
     */
    @Override
    public CloudTranslation getCloudTranslation(Workflow workflow) {
        CloudTranslation cloudTranslation = null;
        try {
            String jsonWorkflowString = convertToJson(workflow);
            cloudTranslation = workflowTranslator.handle(ServerWorkflowCommand.builder()
                    .workflow(new JSONObject(jsonWorkflowString).toMap())
                    .build());
        } catch (Exception e){
            log.error("Cloud Translation Error: {} ", e.getMessage());
        }
        return cloudTranslation;
    }

    /**
     * Has three outcomes: null when no translation was produced, true when the message list is
     * null or empty, and false when it holds at least one message.
     */
    @Override
    public Boolean isCloudCompatible(Workflow workflow) {
        CloudTranslation cloudTranslation = getCloudTranslation(workflow);
        if (Objects.isNull(cloudTranslation)) {
            return null;
        }
        return Objects.isNull(cloudTranslation.getMessages()) || cloudTranslation.getMessages().isEmpty();
    }
}
