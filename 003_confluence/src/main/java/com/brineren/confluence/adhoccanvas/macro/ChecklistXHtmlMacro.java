/*
 * Turns checklist macro parameters into an AdhocList, serialises it to JSON with Jackson, and
 * wraps it in an {adhoclist} wiki macro that the WikiStyleRenderer converts to XHTML. execute adds
 * columns in a fixed order: page link, excerpt, label columns, comment, then any columns found on
 * the conversion context. Unsupported options and column errors stored on the context end the call
 * with UnsupportedFeatureException before anything is rendered.
 */
package com.brineren.confluence.adhoccanvas.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoccanvas.UnsupportedFeatureException;
import com.brineren.confluence.adhoccanvas.model.AdhocList;
import com.brineren.confluence.adhoclists.model.SortType;
import com.brineren.confluence.adhoccanvas.model.types.LabelColumn;
import com.brineren.confluence.adhoccanvas.model.types.PageColumn;
import com.brineren.confluence.adhoccanvas.model.types.SelectLabelColumn;
import com.brineren.confluence.adhoccanvas.model.types.WikiInputColumn;
import com.brineren.confluence.checklists.ValueManager;
import com.opensymphony.util.TextUtils;

import java.io.StringWriter;
import java.util.Map;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class ChecklistXHtmlMacro extends AbstractXhtmlMacro {

	private ObjectMapper objectMapper; // to create json
	private WikiStyleRenderer wikiStyleRenderer;

	public ChecklistXHtmlMacro(ValueManager valueManager, WikiStyleRenderer wikiStyleRenderer) {
		super(valueManager);
		this.wikiStyleRenderer = wikiStyleRenderer;

		// With the JAXB introspector set for both directions, JAXB annotations on the model
		// classes shape the JSON.
		objectMapper = new ObjectMapper();
		AnnotationIntrospector jai = new JaxbAnnotationIntrospector();
		objectMapper.getDeserializationConfig().setAnnotationIntrospector(jai);
		objectMapper.getSerializationConfig().setAnnotationIntrospector(jai);
	}

	@Override
	public String execute(Map<String, String> paramsMap, String body, ConversionContext conversionContext) throws MacroExecutionException, UnsupportedFeatureException {
		Parameters params = new Parameters(paramsMap, conversionContext);

		// create list definition
		AdhocList list = new AdhocList(params.name);
		list.setSortType(new SortType(params.sort));
		list.setLeftJustified(true);
		list.setStyle(params.cssClass);

		// Without a parent parameter, the list is scoped to the title of the page being rendered.
		if (!TextUtils.stringSet(params.filterParent)) {
			ContentEntityObject page = conversionContext.getPageContext().getEntity();
			params.filterParent = page.getTitle();
		}
		
		// start with core columns
		if (params.pageLink) {
			list.addColumn(new PageColumn(params.name, PageColumn.Type.VIEWLINK));
		}
		if (TextUtils.stringSet(params.excerptHeading)) {
			list.addColumn(new PageColumn(params.excerptHeading, PageColumn.Type.EXCERPT));
		}

		// add label selector or label chooser
		if (params.mutuallyExclusive) {
			SelectLabelColumn selectLabelColumn = new SelectLabelColumn("Label");
			for (String label : split(params.checkLabels)) {
				selectLabelColumn.addOption(label, label);
			}
			list.addColumn(selectLabelColumn);
		} else {
			for (String label : split(params.checkLabels)) {
				list.addColumn(new LabelColumn(label, label));
			}
		}

		// This is a null check, not stringSet, so an empty heading still adds the column.
		if (params.commentHeading != null) {
			list.addColumn(new WikiInputColumn(params.commentHeading, 50, 5));
		}

		// collect unsupported features
		StringBuffer errorMsg = new StringBuffer();
		if (params.childrenOnly) {
			errorMsg.append("'childrenonly' filter not supported in Comala Canvas <br>");
		}

		// errors from subordinate macros
		String columnError = (String) conversionContext.removeProperty("com.brineren.checklists:column-error");
		if (TextUtils.stringSet(columnError)) {
			errorMsg.append(columnError);
		}

		// display error message?
		if (errorMsg.length() > 0) {
			throw new UnsupportedFeatureException(errorMsg.toString());
		}
		
		// add columns defined by subordinate macro
		list.getColumns().addAll(removeAdhocCanvasColumnList(conversionContext));

		return renderChecklist(list, params.filterParent, params.filterLabel, params.space, params.depth, conversionContext, params.debug);
	}

	/**
	 * Parameter separators come from the counter: the first emitted parameter gets ":" and later
	 * ones "|". For example, parent "Home" with depth 2 gives "{adhoclist:parent=Home|depth=2}",
	 * the JSON body, then "{adhoclist}". A depth of 0 is left out.
	 */
	private String renderChecklist(AdhocList list, String filterParent, String filterLabel, String filterSpaceKey, int depth, ConversionContext conversionContext, boolean debug) throws MacroExecutionException {
		StringBuffer sb = new StringBuffer("{adhoclist");

		// add params
		int params = 0;
		if (TextUtils.stringSet(filterParent)) {
			sb.append(":parent=").append(filterParent);
			params++;
		}
		if (TextUtils.stringSet(filterLabel)) {
			sb.append(params++ > 0 ? "|" : ":");
			sb.append("labels=").append(filterLabel);
		}
		if (TextUtils.stringSet(filterSpaceKey)) {
			sb.append(params++ > 0 ? "|" : ":");
			sb.append("spacekey=").append(filterSpaceKey);
		}
		if (depth > 0) {
			sb.append(params++ > 0 ? "|" : ":");
			sb.append("depth=").append(depth);
		}

		// add list body in json
		String jsonList = toJson(list);
		sb.append("}\n").append(jsonList).append("\n{adhoclist}\n");

		String wiki;
		// Debug output shows the generated wiki source in a noformat block, followed by the
		// rendered list.
		if (debug) {
			// create wiki with noformat
			wiki = "{noformat}\n" + sb.toString() + "\n{noformat}\n" + sb.toString();
		} else {
			wiki = sb.toString();
		}

		String rendered = wikiStyleRenderer.convertWikiToXHtml(conversionContext.getPageContext(), wiki);

		// An error marker in the rendered XHTML becomes an exception carrying the JSON, except in
		// debug mode, where the output is returned as is.
		if (rendered.contains("class=\"error\"") && !debug) {
			throw new MacroExecutionException(jsonList);
		} else {
			return rendered;
		}
	}

	/**
	 * Any serialisation failure is wrapped so callers see only MacroExecutionException.
	 */
	private String toJson(AdhocList list) throws MacroExecutionException {
		StringWriter writer = new StringWriter();
		try {
			objectMapper.writeValue(writer, list);
		} catch (Exception ex) {
			throw new MacroExecutionException(ex);
		}
		return writer.toString();
	}

	class Parameters extends MacroParameters {
		String name;
		String filterParent;
		String filterLabel;
		String filterSpaceKey;
		String checkLabels;
		int depth;
		boolean childrenOnly;

		String space;
		String commentHeading;
		String excerptHeading;
		String sort;
		boolean mutuallyExclusive;
		String cssClass;
		boolean pageLink;
		boolean debug;

		public Parameters(Map<String, String> params, ConversionContext conversionContext) throws MacroExecutionException, UnsupportedFeatureException {
			super(params, conversionContext);

			// The title comes either from "name" or the positional parameter "0", and otherwise
			// from the entity being rendered.
			name = get("name", "0");
			if (name == null)
				name = getEntity().getTitle();

			filterParent = get("parent");
			filterLabel = get("label");
			checkLabels = get("checklabels");
			filterSpaceKey = get("space");
			// A missing or non-numeric depth becomes 0, which renderChecklist omits.
			depth = getInt(0, "depth");
			childrenOnly = getFlag("childrenonly");

			space = get("space");
			commentHeading = get("comment-heading");
			excerptHeading = get("excerpt-heading");
			sort = get("sort");
			mutuallyExclusive = getFlag("mutuallyexclusive");
			cssClass = get("class");
			// Unlike the other flags this defaults to true, so the page link column appears unless
			// the parameter is set to a non-true value. The wiki path reads the same "pagelink".
			pageLink = getFlag(true, "pagelink", "pageLink");

			debug = getFlag("debug");
		}
	}
}
