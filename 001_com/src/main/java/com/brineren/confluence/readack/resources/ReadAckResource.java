/*
 * Exposes REST endpoints under /readack that work on a single page. They return its
 * acknowledgement status, acknowledge a read, change its readers, and request confirmation again.
 * Each endpoint builds an anonymous `RestReadAckCommand`, whose `validate` applies the
 * annotation-based permission checks. Its `doExecute` then calls `ReadAckManager` with the
 * validated page and maps the result to an HTTP status. Three calls also pass the
 * `canViewWorkflows` flag. A `ReadAckException` is logged and becomes a 400 response. Successful
 * acknowledgements and reader updates also record a timestamp statistic through the information
 * gatherer.
 */
package com.brineren.confluence.readack.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.workflow.analytics.ReadAckInformationGatherer;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

import java.time.Clock;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.opensymphony.util.TextUtils.stringSet;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/readack")
public class ReadAckResource extends AbstractRestReadAckResource {

	private static final Logger log = LoggerFactory.getLogger(ReadAckResource.class);

	private final ReadAckManager readAckManager;
	private final ReadAckInformationGatherer readAckInformationGatherer;

	/**
	 * Keys of the JSON body accepted by `updateReadAckReaders`; `toString` gives the JSON name of
	 * each key.
	 */
	public enum UserUpdateCommand {
		REMOVED_USERS("removedUsers"), ADDED_USERS("addedUsers");

		private String value;

		UserUpdateCommand(String aValue) {
			this.value = aValue;
		}

		@Override
		public String toString(){
			return this.value;
		}

		/**
		 * Jackson builds map keys through this method. The match is exact and case-sensitive, so
		 * "addedUsers" gives `ADDED_USERS`, while "AddedUsers" or null throws
		 * `IllegalArgumentException`.
		 */
		@JsonCreator
		public static UserUpdateCommand fromString(String string)
				throws IllegalArgumentException {

			for(UserUpdateCommand inst : UserUpdateCommand.values()){
				if( inst.toString().equals( string )){
					return inst;
				}
			}
			throw new IllegalArgumentException("invalid string value passed: " + string);
		}
	}

	public ReadAckResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
						   WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, ReadAckManager readAckManager,
						   WorkflowPermissionManager workflowPermissionManager, ReadAckInformationGatherer readAckInformationGatherer,
						   ComalaI18nBean comalaI18nBean) {
		super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, workflowPermissionManager, comalaI18nBean);
		this.readAckManager = readAckManager;
		this.readAckInformationGatherer = readAckInformationGatherer;
	}

	@GET
	@ViewPagePermissionRequired
	@Path("/{pageId}")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getReadAckStatus(@PathParam("pageId") Long pageId, @QueryParam("expand") final String expandStr) {
		return new RestReadAckCommand(pageId) {
			@Override
			public Response doExecute() throws ReadAckException {
				// `stringSet` guards the comparison, so an absent parameter yields false instead
				// of failing. "TRUE" gives true, while "yes" gives false.
				boolean expand = stringSet(expandStr) && expandStr.equalsIgnoreCase("true");
				try {
					ReadAckPageStatus readAckStatus = readAckManager.getPageStatus(page, canViewWorkflows, expand);
					// A null status means there is nothing to report for this page, answered with
					// 204 rather than an error.
					if (readAckStatus == null)
						return Response.status(Response.Status.NO_CONTENT).build();
					return Response.ok().entity(readAckStatus).type(APPLICATION_JSON).build();
				} catch (ReadAckException e) {
					// Logs with the page title, which is set because validation ran; the response
					// is a bare 400 with no body.
					log.error("Can't get ReadAck status for page " + page.getTitle(), e);
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
			}
		}.execute();
	}
	
	@PUT
	@ViewPagePermissionRequired
	@Path("/{pageId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response acknowledge(@PathParam("pageId") Long pageId) {
		return new RestReadAckCommand(pageId) {
			@Override
			public Response doExecute() {
				try {
					ReadAckPageStatus readAckStatus = readAckManager.acknowledge(page, canViewWorkflows);
					// Unlike the GET endpoint, a null result here is treated as a client error and
					// gets 400.
					if (readAckStatus == null)
						return Response.status(Response.Status.BAD_REQUEST).build();
					// Stamped only after a non-null acknowledgement, under the key
					// "latestReadConfirmation"; failed or rejected acknowledgements leave it
					// unchanged.
					readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), "latestReadConfirmation");
					return Response.ok().entity(readAckStatus).type(APPLICATION_JSON).build();
				} catch (ReadAckException e) {
					log.error("There was an error when acknowledging the read of page " + pageId, e);
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
			}
		}.execute();
	}

	/**
	 * Needs edit permission. Among the endpoints shown, only this one also carries
	 * `ReadOnlyAccessBlocked`.
	 */
	@POST
	@EditPagePermissionRequired
	@ReadOnlyAccessBlocked
	@Path("/{pageId}/readers/update")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateReadAckReaders(@PathParam("pageId") Long pageId, final Map<UserUpdateCommand, List<String>> users) {
		return new RestReadAckCommand(pageId) {
			@Override
			public Response doExecute() {
				try {
					ReadAckPageStatus readAckPageStatus = readAckManager.updateReadAckReaders(page, users, canViewWorkflows);
					// Recorded under "latestReadersModified" only when the manager call returns
					// without throwing.
					readAckInformationGatherer.setReadAckTimeStampStat(Clock.systemDefaultZone(), "latestReadersModified");
					// Answers 202 Accepted with the updated status, instead of the 200 used by the
					// other endpoints.
					return Response.status(Response.Status.ACCEPTED).entity(readAckPageStatus).type(APPLICATION_JSON).build();
				} catch (ReadAckException e) {
					log.error("There was an error when updating users, parameter {}", users, e);
					// Unlike the other endpoints, the exception message is returned as the body so
					// the caller can see why the update failed.
					return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
				}
			}
		}.execute();
	}
	
	/**
	 * Needs edit permission. The path ends in /readers/request, but the handler resets the page's
	 * read confirmation.
	 */
	@POST
	@EditPagePermissionRequired
	@Path("/{pageId}/readers/request")
	@Produces(MediaType.APPLICATION_JSON)
	public Response reset(@PathParam("pageId") Long pageId) {
		return new RestReadAckCommand(pageId) {
			@Override
			public Response doExecute() {
				try {
					// Unlike the other calls, the reset does not receive `canViewWorkflows`.
					ReadAckPageStatus readAckPageStatus = readAckManager.resetReadConfirmation(page);
					if (readAckPageStatus == null)
						return Response.status(Response.Status.NO_CONTENT).build();
					return Response.ok().entity(readAckPageStatus).type(APPLICATION_JSON).build();
				} catch (ReadAckException e) {
					log.error("There was an error resetting the read confirmation in the page " + pageId, e);
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
			}
		}.execute();
	}
	
}
