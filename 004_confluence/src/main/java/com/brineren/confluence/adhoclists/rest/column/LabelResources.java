/*
 * Adds, removes and swaps labels on one page through three POST endpoints, each needing view and
 * edit rights. Each endpoint wraps its work in an anonymous PageRestCommand run with the page id.
 * Its doInCommand receives the page and changes labels through the inherited labelManager. All
 * label names pass through makeLabel, which parses them for the current user and throws on a null
 * or unparseable name, so an invalid name ends the command before the current label is changed.
 */
package com.brineren.confluence.adhoclists.rest.column;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.exceptions.InvalidLabelException;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.rest.AbstractChecklistResources;
import com.brineren.confluence.adhoclists.rest.PermissionRequired;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistSerializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class contains REST methods for adding, removing and toggling page labels
 *
 */
@Path("/lists/label")
public class LabelResources extends AbstractChecklistResources {

	/**
	 * Hands every service to the superclass unchanged; the serializer is picked by the
	 * "checklistJsonSerializer" qualifier.
	 */
	public LabelResources(PageManager pageManager, 
			SpaceManager spaceManager, PermissionManager permissionManager, 
			LabelManager labelManager, FilterManager filterManager, 
			@Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
			AdhocTemplateManager adhocTemplateManager,
			PageTemplateManager pageTemplateManager,
			I18nResolver i18nResolver, RestCondition restCondition, 
			BoardValidator boardValidator, 
			@Qualifier("checklistJsonSerializer") ChecklistSerializer checklistSerializer) {
		super(pageManager, spaceManager, permissionManager, labelManager, filterManager,  contentEntityManager,
				adhocTemplateManager, pageTemplateManager, i18nResolver, restCondition, boardValidator, checklistSerializer);
	}

	/**
	 * A null name raises AdhocListsException. A name that LabelParser rejects raises
	 * InvalidLabelException, which carries the offending name. Parsing uses the authenticated user
	 * from the thread, so the resulting Label depends on the caller.
	 */
	private Label makeLabel(String labelName) throws AdhocListsException {
		if (labelName == null) {
			throw new AdhocListsException("Not label name set");
		}

		ParsedLabelName parsedLabel = LabelParser.parse(labelName, AuthenticatedUserThreadLocal.get());

		if (parsedLabel == null) {
			throw new InvalidLabelException("Invalid label name " + labelName, labelName);
		}

		return parsedLabel.toLabel();
	}

	@PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT})
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{pageid}/add")
	public Response addLabel(@PathParam("pageid") final long pageId, @QueryParam("label") final String labelName) {
		// Adding a label the page already has is a no-op that still returns 200.
		return new PageRestCommand() {

		    @Override
		    protected Response doInCommand(AbstractPage page) throws AdhocListsException {
	            List<Label> existingLabels = page.getLabels();
	            Label addLabel = makeLabel(labelName);
	            if (!existingLabels.contains(addLabel)) {
	                labelManager.addLabel(page, makeLabel(labelName));
	            }
	            return Response.ok().build();
	        }
		}.execute(pageId);
	}

	@PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT})
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{pageid}/remove")
	public Response removeLabel(@PathParam("pageid") final long pageId, @QueryParam("label") final String labelName) {
		// Removes the label parsed from the name and returns 200.
		return new PageRestCommand() {

		    @Override
		    protected Response doInCommand(AbstractPage page) throws AdhocListsException {
		        labelManager.removeLabel(page, makeLabel(labelName));
	            return Response.ok().build();
	        }
		}.execute(pageId);
	}

	/**
	 * Removes every label named in the comma-style "labels" list, then adds "label" if it is not
	 * blank.
	 */
	@PermissionRequired(permissionTypes = {PermissionRequired.Type.VIEW, PermissionRequired.Type.EDIT})
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{pageid}/toggle")
	public Response toggle(@PathParam("pageid") final long pageId, @QueryParam("label") final String labelName,  @QueryParam("labels") final String otherLabels) {
		return new PageRestCommand() {

		    @Override
		    protected Response doInCommand(AbstractPage page) throws AdhocListsException {
		        List<Label> existingLabels = page.getLabels();
		        
		        // Each removal passes the page's own Label instance, found through indexOf on an
		        // equal label. Names not on the page are skipped.
		        for (String otherLabelName : AdhocListsUtils.splitAndTrim(otherLabels)) {
                    Label labelToRemove = makeLabel(otherLabelName);
                    if (existingLabels.contains(labelToRemove)) {
                        int index = existingLabels.indexOf(labelToRemove);
                        labelManager.removeLabel(page, existingLabels.get(index));
                    }
                }
		        existingLabels = page.getLabels(); // refetch labels after the removals
		        // A blank label makes the call remove labels only.
		        if (StringUtils.isNotBlank(labelName)) {
		            Label label = makeLabel(labelName);
		            if (!existingLabels.contains(label)) {
		                labelManager.addLabel(page, label);
		            }
		        }

	            return Response.ok().build();
		    }
		}.execute(pageId);
	}
}
