/*
 * A named, typed workflow parameter with a value, description, page-edit flag and options, which
 * it can write out as a "workflowparameter" macro. It is built with no conditions. The options
 * string is kept three ways: as a split list, as a comma string with the spaces around commas
 * removed, and as a reference name when it begins with "@".
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.WorkflowParameterType;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * User-defined parameter that can be referenced throughout a workflow
 *
 * <p>The WorkflowParameters class is used to access the values.
 */
public class WorkflowParameter extends WorkflowElement implements com.brineren.workflow.model.WorkflowParameter, Macroable
{
	String name;

	WorkflowParameterType type;

	String value;

	String description;

	boolean pageEditable;

	List<String> options;

	String optionsList;

	String optionsListReference;

	public WorkflowParameter(final String name, final String description, final WorkflowParameterType type,
							 final String value, final String options, final boolean pageEditable)
	{
		super(null);
		this.name = name;
		this.type = type;
		this.value = value;
		this.description = description;
		this.pageEditable = pageEditable;
		setOptions(options);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public WorkflowParameterType getType()
	{
		return type;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(final String value)
	{
		this.value = value;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set comma-separated options list or reference.
	 *
	 * @param options
	 */
	public void setOptions(final String options)
	{
		// Each call replaces the list with a new one built from the split options.
		this.options = Arrays.asList(MiscUtils.splitAndTrim(options));

		// Spaces around commas are removed, for example "a , b,c" gives "a,b,c"; null or blank
		// input gives null.
		this.optionsList = StringUtils.isNotBlank(options) ? options.replaceAll("\\s*,\\s*", ",") : null;

		// Every "@" is removed, not only the leading one, so "@colours" gives "colours" and "@a@b"
		// gives "ab".
		if (options != null && options.startsWith("@")) this.optionsListReference = options.replaceAll("@", "");
	}

	public String getOptionsList()
	{
		return optionsList;
	}

	public String getOptionsListReference()
	{
		return optionsListReference;
	}

	@Override
	public List<String> getOptions()
	{
		return this.options;
	}

	@Override
	public String toString()
	{
		return "WorkflowParameter{" +
				"name='" + name + '\'' +
				", type=" + type +
				(TextUtils.stringSet(optionsList) ? ", options='" + optionsList + "'" : "") +
				", defaultValue='" + value + '\'' +
				'}';
	}

	@Override
	public SerializableMacro toMacro()
	{
		SerializableMacro macro = new SerializableMacro("workflowparameter", true);
		// The name is added as the first parameter, without a key.
		macro.addParameter(name);

		if (TextUtils.stringSet(description))
		{
			macro.addParameter("description", description);
		}

		// The value goes into the macro body rather than into a parameter.
		if (TextUtils.stringSet(value))
		{
			macro.setBody(value);
		}
		else
		{
			// empty body instead of null
			macro.setBody("");
		}

		// The type is written only when it is not DEFAULT, so DEFAULT is what a parameter without
		// a type maps to.
		if (type != WorkflowParameterType.DEFAULT)
		{
			macro.addParameter("type", type.getName());
		}

		if (type == WorkflowParameterType.LIST)
		{
			// Options are written only for LIST parameters, and the value may be null when the
			// options were blank.
			macro.addParameter("options", optionsList);
		}

		if (pageEditable)
		{
			// The edit parameter appears only when page editing is on; its absence stands for
			// false.
			macro.addParameter("edit", pageEditable);
		}

		return macro;
	}

	@Override
	public boolean isPageEditable()
	{
		return pageEditable;
	}

}
