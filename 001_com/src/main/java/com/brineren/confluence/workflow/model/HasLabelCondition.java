/*
 * True when the page in the value store carries any of the given labels, optionally negated. The
 * label array feeds the evaluation, the "haslabel" macro parameter built from label names, and a
 * readable sentence.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import org.springframework.util.StringUtils;

public class HasLabelCondition extends Condition {

	/**
	 * Stored as given; a match needs the page's label collection to contain an equal Label object.
	 */
	protected Label[] labels;
	
	public HasLabelCondition(boolean not, Label[] labels) {
		super(not);
		this.labels = labels;
	}

	@Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException
	{
		AbstractPage page = valueStore.getPage();		
		return hasLabel(page);
	}

	//This method implicitly supports multiple tag matching (return true if _any_ of the tags are present)
	protected boolean hasLabel(AbstractPage page)
	{
        for (Label label : this.labels) {
            // page.getLabels() is called again for each label, and the check relies on Label
            // equality.
            if (page.getLabels().contains(label)) {
                return true;
            }
        }

        return false;
	}

	@Override
	public void addMacroParameters(SerializableMacro macro) {
			macro.addParameter("haslabel", (not ? "!" : "") + toString(this.labels));
	}		

	public Label[] getLabels() {
		return labels;
	}


    protected String toString(Label[] labels)
	{
		StringBuffer sb = new StringBuffer();
		String separator = "";
		for (Label label : labels) {
			sb.append(separator).append(label.getName());
			// The separator becomes a comma after the first name, so names are joined without
			// spaces, for example "draft,review".
			separator = ",";
		}
		
		return sb.toString();
	}

	@Override
	public String toString(ValueStore valueStore)
	{
		StringBuffer sb = new StringBuffer();
		String list = StringUtils.arrayToCommaDelimitedString(this.labels);
		if (this.labels.length > 1) {
			int i = list.lastIndexOf(",");
			// Only the last comma is replaced. For example, label texts a, b and c give "a,b}} or
			// {{c", which ends up as "has label {{a,b}} or {{c}}".
			list = list.substring(0, i) + list.substring(i).replaceAll(",", "}} or {{");
		}
		
		if (not) sb.append("does not have label {{");
		else sb.append("has label {{");
		sb.append(list).append("}}");
		
		return sb.toString();		
	}

	public String toString() {
		return toString((ValueStore) null);
	}
}
