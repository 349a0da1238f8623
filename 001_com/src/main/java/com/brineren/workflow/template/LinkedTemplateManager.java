package com.brineren.workflow.template;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.Workflow;

import java.util.List;

/**
 * Templates are linked to spaces in two separate ways: directly by space key, and through a space
 * label. Each way has its own add, remove and lookup methods. Lookups come in two forms: names as
 * Strings, or resolved objects. getLinkedSpaces gives space keys and getLinkedSpacesList gives
 * Space instances for the same template, and getLinkedTemplateNames and getLinkedTemplates pair
 * the same way.
 */
public interface LinkedTemplateManager
{
    /**
     * Creates a "link" between a space and an associated workflow template.
     * 
     * @param spaceKey the key of the space.
     * @param templateName name of the associated workflow template.
     */
    void addTemplateLink(String spaceKey, String templateName);

    /**
     * Removes the "link" between a space and an associated workflow template.
     * 
     * @param spaceKey the key of the space.
     * @param templateName name of the associated workflow template.
     */
    void removeTemplateLink(String spaceKey, String templateName);

    /**
     * @param spaceKey the key of the space.
     * 
     * @return a <code>List</code> of workflow templates associated with this space.
     */
    List<Workflow> getLinkedTemplates(String spaceKey);

    /**
     * @param spaceKey the key of the space.
     * 
     * @return a <code>List</code> of template names associated with this space.
     */
    List<String> getLinkedTemplateNames(String spaceKey);

    /**
     * @param template the name of the workflow template.
     * 
     * @return a <code>List</code> of spaces that have this workfow template associated.
     */
    List<String> getLinkedSpaces(String template);

    /**
     * @param template the name of the workflow template.
     * 
     * @return a <code>List</code> of spaces that have this workfow template associated.
     */
    List<Space> getLinkedSpacesList(String template);

    /**
     * Checks if a workflow template is already linked to space
     * 
     * @param spaceKey the key of the space.
     * @param templateName the name of the workflow template.
     * 
     * @return true if the workflow template is linked to space
     */
    boolean isLinked(String spaceKey, String templateName);

    /**
     * Creates a "link" between a space label and an associated workflow template.
     * 
     * @param label name of space label.
     * @param templateName name of the associated workflow template.
     */
    void addSpaceLabelLink(String label, String templateName);

    /**
     * Removes the "link" between a space label and an associated workflow template.
     * 
     * @param label name of space label.
     * @param templateName name of the associated workflow template.
     */
    void removeSpaceLabelLink(String label, String templateName);

    /**
     * @param templateName the name of the workflow template.
     * 
     * @return a <code>List</code> of spaces that have this workfow template associated.
     */
    List<String> getLinkedSpaceLabels(String templateName);

    /**
     * @param label name of the space label.
     * 
     * @return a <code>List</code> of workflow templates associated with this space.
     */

    List<String> getLinkedLabelTemplateNames(String label);

    /**
     * Takes a label and returns Workflow objects, as getLinkedTemplates does for a space key.
     */
    List<Workflow> getLinkedLabelTemplates(String label);

}
