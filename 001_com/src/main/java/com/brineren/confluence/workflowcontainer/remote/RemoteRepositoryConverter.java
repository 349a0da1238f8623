/*
 * SAX handler that builds a RemoteWorkflowsRepository from the repository XML. startElement
 * creates the repository, the current workflow or the current category from the element's
 * attributes, and characters collects text. endElement finishes the open object with that text and
 * attaches it to its parent. The objects under construction live in fields, so one instance serves
 * one parse. getRepository returns null until a workflows element has been seen.
 */
package com.brineren.confluence.workflowcontainer.remote;

import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the repository XML: {@code <workflows date>} holding {@code <workflow id version name url chart>}
 * elements, each with {@code <category id name>}, {@code <description>} and {@code <body>} (the markup).
 */
public class RemoteRepositoryConverter extends DefaultHandler
{
    /**
     * Pattern for the workflows date attribute: a date, a time with fractional seconds, then a
     * zone name.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S zzz";

    private RemoteWorkflowsRepository repository;
    private RemoteWorkflow workflow;
    private RemoteWorkflow.Category category;
    /**
     * Cleared at every start and end tag, so it holds only the text since the last tag, which
     * suits leaf elements such as description and body.
     */
    private final StringBuilder text = new StringBuilder();

    public RemoteWorkflowsRepository getRepository()
    {
        return repository;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        text.setLength(0);
        switch (qName)
        {
            case "workflows":
                // A missing learnMoreEnabled attribute parses as false.
                repository = new RemoteWorkflowsRepository(parseDate(attributes.getValue("date")),
                        Boolean.parseBoolean(attributes.getValue("learnMoreEnabled")));
                break;
            case "workflow":
                workflow = new RemoteWorkflow(attributes.getValue("id"), attributes.getValue("name"),
                        parseInt(attributes.getValue("version")), attributes.getValue("url"), attributes.getValue("chart"));
                break;
            case "category":
                // The description is filled in at the closing tag, from the category's text.
                category = new RemoteWorkflow.Category(attributes.getValue("id"), attributes.getValue("name"), null);
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String value = text.toString().trim();
        text.setLength(0);
        switch (qName)
        {
            case "category":
                // The category attaches to the workflow that is currently open, so categories must
                // appear inside a workflow element.
                category.setDescription(value);
                workflow.addCategory(category);
                category = null;
                break;
            case "description":
                workflow.setDescription(value);
                break;
            case "body":
                workflow.setBody(value);
                break;
            case "workflow":
                // A workflow is added only at its end tag, after its description, body and
                // categories have been set.
                repository.add(workflow);
                workflow = null;
                break;
            default:
                break;
        }
    }

    private static Date parseDate(String date) throws SAXException
    {
        if (date == null)
        {
            // A missing date attribute yields the current time.
            return new Date();
        }
        try
        {
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        }
        catch (ParseException e)
        {
            // Stops the parse with a SAXException naming the rejected value.
            throw new SAXException("Invalid repository date " + date);
        }
    }

    private static int parseInt(String value)
    {
        // A missing version reads as 0 and surrounding whitespace is ignored. A non-numeric value
        // throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
