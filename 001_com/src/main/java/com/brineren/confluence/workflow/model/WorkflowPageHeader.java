package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

/**
 * The page header of a workflow ({pageheader}): wiki markup shown above pages under the workflow,
 * to all users, to contributors only or to read-only users only.
 */
public class WorkflowPageHeader extends WorkflowUiElement implements Macroable
{
	public enum Visibility
	{
		CONTRIBUTORS("contributors"), READONLY("readonly"), ALL("all");

		private final String value;

		Visibility(String value)
		{
			this.value = value;
		}

		/**
		 * Blank or unknown text gives ALL.
		 */
		public static Visibility parse(String value)
		{
			for (Visibility visibility : values()) {
				if (visibility.value.equalsIgnoreCase(value == null ? "" : value.trim())) {
					return visibility;
				}
			}
			return ALL;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	private String body;
	private Visibility visibility;

	public WorkflowPageHeader()
	{
		this(null, null);
	}

	public WorkflowPageHeader(String body, String visibility)
	{
		super(null);
		this.body = body;
		this.visibility = Visibility.parse(visibility);
	}

	protected String getMacroName()
	{
		return "pageheader";
	}

	public String getBody()
	{
		return body;
	}

	/**
	 * The body when the viewer (read-only or contributor) may see it, else null.
	 */
	public String getBody(boolean readOnly)
	{
		if (visibility == Visibility.CONTRIBUTORS && readOnly) {
			return null;
		}
		if (visibility == Visibility.READONLY && !readOnly) {
			return null;
		}
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public Visibility getVisibility()
	{
		return visibility;
	}

	public void setVisibility(Visibility visibility)
	{
		this.visibility = visibility;
	}

	@Override
	public SerializableMacro toMacro()
	{
		SerializableMacro macro = new SerializableMacro(getMacroName(), true).setBody(body);
		if (visibility != Visibility.ALL) {
			macro.addParameter("visibility", visibility.toString());
		}
		return macro;
	}
}
