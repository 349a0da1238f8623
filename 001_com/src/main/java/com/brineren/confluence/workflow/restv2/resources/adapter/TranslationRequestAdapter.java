/*
 * Maps the flat request body to one of the two TranslationRequest subclasses by its type string,
 * and back. Unmarshal reads only the field that matches the type (json for json2Markup, markup for
 * markup2Json) and ignores the other. Marshal sets type and that one field.
 */
package com.brineren.confluence.workflow.restv2.resources.adapter;

import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.resources.WorkflowMarkupResource;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter for the polymorphic translation request: the "type" property picks json2Markup or markup2Json.
 */
public class TranslationRequestAdapter
        extends XmlAdapter<TranslationRequestAdapter.AdaptedTranslationRequest, WorkflowMarkupResource.TranslationRequest> {

    /**
     * Flat wire form of the request; for any given type only one of json and markup carries
     * meaning.
     */
    public static class AdaptedTranslationRequest {
        public String type;
        public RestWorkflow json;
        public String markup;
    }

    @Override
    public WorkflowMarkupResource.TranslationRequest unmarshal(AdaptedTranslationRequest adapted) {
        // The comparison is case-sensitive and tolerates null, so a missing type falls through to
        // the throw below.
        if ("json2Markup".equals(adapted.type)) {
            return new WorkflowMarkupResource.Json2MarkupRequest(adapted.json);
        }
        if ("markup2Json".equals(adapted.type)) {
            return new WorkflowMarkupResource.Markup2JsonRequest(adapted.markup);
        }
        throw new IllegalArgumentException("Unknown translation request type: " + adapted.type);
    }

    @Override
    public AdaptedTranslationRequest marshal(WorkflowMarkupResource.TranslationRequest request) {
        AdaptedTranslationRequest adapted = new AdaptedTranslationRequest();
        // Any other TranslationRequest subclass produces an adapted record whose fields are all
        // null.
        if (request instanceof WorkflowMarkupResource.Json2MarkupRequest) {
            adapted.type = "json2Markup";
            adapted.json = ((WorkflowMarkupResource.Json2MarkupRequest) request).json;
        } else if (request instanceof WorkflowMarkupResource.Markup2JsonRequest) {
            adapted.type = "markup2Json";
            adapted.markup = ((WorkflowMarkupResource.Markup2JsonRequest) request).markup;
        }
        return adapted;
    }
}
