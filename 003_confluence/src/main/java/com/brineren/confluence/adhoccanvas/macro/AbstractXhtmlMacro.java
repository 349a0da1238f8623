/*
 * Holds shared plumbing for XHTML macros: a list of AdhocColumn objects kept on the
 * ConversionContext under ADHOCCOLUMNS_KEY, created on first access and detached by
 * removeAdhocCanvasColumnList, and a MacroParameters base that reads parameters through the
 * ValueManager's keyword replacement. Every subclass outputs a block and takes a plain-text body.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.checklists.ValueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractXhtmlMacro implements Macro {

	private ValueManager valueManager;
	
	protected AbstractXhtmlMacro(ValueManager valueManager) {
		this.valueManager = valueManager;
	}

	/**
	 * Removes spaces (not tabs or newlines) and splits on commas, so "a, b,c" gives a, b and c;
	 * null yields an empty array, so callers can loop without a check.
	 */
	protected String[] split(String string) {
		if (string == null)
			return new String[0];
		return string.replaceAll(" ", "").split(",");
	}

	public static final String ADHOCCOLUMNS_KEY = "com.brineren.adhoccanvas:columns";

	/**
	 * Stores the new list on the context, so every caller sharing that context appends to the same
	 * instance.
	 */
	protected List<AdhocColumn> getAdhocColumsList(ConversionContext conversionContext) {
		List<AdhocColumn> list = (List<AdhocColumn>) conversionContext.getProperty(ADHOCCOLUMNS_KEY);
		if (list == null) {
			list = new ArrayList<AdhocColumn>();
			conversionContext.setProperty(ADHOCCOLUMNS_KEY, list);
		}
		return list;
	}
	
	/**
	 * Goes through the getter, so it returns an empty list instead of null when nothing was
	 * stored; after removal, the next caller on this context starts a new list.
	 */
	public List<AdhocColumn> removeAdhocCanvasColumnList(ConversionContext conversionContext) {
		List<AdhocColumn> list = getAdhocColumsList(conversionContext);
		conversionContext.removeProperty(ADHOCCOLUMNS_KEY);
		return list;
	}

	public abstract class MacroParameters {
		private Map<String, String> params;
		private ConversionContext conversionContext;

		MacroParameters(Map<String, String> params, ConversionContext conversionContext) throws MacroExecutionException {
			super();
			this.params = params;
			this.conversionContext = conversionContext;
		}

		ContentEntityObject getEntity() {
			return conversionContext.getEntity();
		}

		/**
		 * The first name whose keyword-replaced value is non-null wins, so get("name", "0")
		 * prefers the named parameter over the positional one.
		 */
		String get(String... parameterNames) {
			for (String parameterName : parameterNames) {
				// get parameter
				String value = valueManager.replaceKeywords(conversionContext.getEntity(), params.get(parameterName));
				// parameter set?
				if (value != null)
					return value;
			}
			return null; // not found
		}

		String getMandatory(String... parameterNames) throws MacroExecutionException {
			String value = get(parameterNames);
			if (value == null)
				throw new MacroExecutionException("Parameter '" + parameterNames[0] + "' expected");
			return value;
		}

		boolean getFlag(String... parameterNames) {
			String val = get(parameterNames);
			return flagValue(val);
		}

		private boolean flagValue(String val) {
			return "true".equalsIgnoreCase(val) || "yes".equals(val) || "enabled".equalsIgnoreCase(val);
		}
		
		boolean getFlag(boolean defaultValue, String... parameterNames) {
			String val = get(parameterNames);
			if (val == null)
				return defaultValue;
			return flagValue(val);
		}

		/**
		 * A missing parameter reaches parseInt as null and fails like a malformed one; both become
		 * a MacroExecutionException.
		 */
		int getInt(String... parameterNames) throws MacroExecutionException {
			try {
				return Integer.parseInt(get(parameterNames));
			} catch (Exception ex) {
				throw new MacroExecutionException("Invalid integer value " + get(parameterNames));
			}
		}

		/**
		 * Falls back on any failure, so a depth of "abc" or no depth gives the default.
		 */
		int getInt(int defaultValue, String... parameterNames) {
			try {
				return getInt(parameterNames);
			} catch (Exception ex) {
				return defaultValue;
			}
		}
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.PLAIN_TEXT;
	}
}
