/*
 * Plugin module descriptor that keeps the raw workflow markup and an optional blueprint key from
 * its XML element, and builds a Workflow from that markup on each getModule call. init must run
 * first, since getModule parses the stored markup through the ad hoc workflow manager. It then
 * stamps the result with the descriptor's complete key, name and blueprint key. Invalid markup is
 * logged and yields null instead of throwing.
 */
package com.brineren.confluence.workflow.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Module descriptor for ad hoc workflows
 */
public class WorkflowModuleDescriptor extends AbstractModuleDescriptor<Workflow> {
	
	private static final Logger log = Logger.getLogger(WorkflowModuleDescriptor.class);

    private String blueprintKey;
	private String workflowMarkup;
	
	private final AdhocWorkflowManager adhocWorkflowManager;
	
	public WorkflowModuleDescriptor(ModuleFactory moduleFactory, AdhocWorkflowManager adhocWorkflowManager) {
		super(moduleFactory);
		this.adhocWorkflowManager = adhocWorkflowManager;
	}
	@Override
	public void init(@Nonnull Plugin plugin, @Nonnull Element element)
			throws PluginParseException {
		super.init(plugin, element);
		// The element's data is kept as unparsed text. Parsing is deferred until getModule.
		workflowMarkup = element.getData().toString();
        blueprintKey = getAttribute(element,"blueprintkey");
	}
	
	private String getAttribute(Element element,String attributeName) {
		Attribute attribute = element.attribute(attributeName);
		// A missing attribute and an empty value both give null, so callers see either a non-empty
		// string or null.
		return (attribute != null && TextUtils.stringSet(attribute.getValue())) ? attribute.getValue() : null;
	}

    public String getBlueprintKey() {
        return blueprintKey;
    }

    @Override
	public Workflow getModule() {
		try {
			Workflow workflow = adhocWorkflowManager.parseWorkflowMarkup(workflowMarkup);
			if (workflow==null) return null;
			
			// The complete key and name come from the descriptor, not from the markup.
			workflow.setKey(getCompleteKey());
			workflow.setName(getName());
            workflow.setBlueprintKey(blueprintKey);

			return workflow;
		} catch (WorkflowException e) {
			log.error("Invalid workflow "+ getCompleteKey());
			return null;
		}
	}
	

}
