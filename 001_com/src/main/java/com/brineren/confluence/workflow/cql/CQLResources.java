/*
 * REST resource under /cql that feeds CQL autocomplete for three fields: workflow states, workflow
 * names and the has-workflow flag. The state and name endpoints fetch every value from the
 * workflow search service, sort them, and keep those containing the typed text. They return the
 * results as search results when text was typed, or as suggestions when it was blank. Anonymous
 * callers of those two endpoints get an empty suggestion list. The has-workflow endpoint always
 * offers a single localized "yes" item whose id is "true".
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.api.model.search.autocomplete.AutocompleteResult;
import com.atlassian.confluence.api.model.search.autocomplete.AutocompleteResultItem;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugins.rest.common.security.UnrestrictedAccess;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.service.WorkflowSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/cql")
@Produces(MediaType.APPLICATION_JSON)
public class CQLResources {

  protected final WorkflowSearchService workflowSearchService;
  protected final LocaleManager localeManager;
  protected final I18NBeanFactory i18NBeanFactory;

  /**
   * The no-argument constructor fetches the three collaborators from PluginContainerManager; the
   * constructor below receives them as arguments instead.
   */
  @Inject
  public CQLResources() {
    workflowSearchService =
        PluginContainerManager.getComponent(WorkflowSearchService.class);
    localeManager = PluginContainerManager.getComponent(LocaleManager.class);
    i18NBeanFactory = PluginContainerManager.getComponent(I18NBeanFactory.class);
  }

  @Autowired
  public CQLResources(
      final WorkflowSearchService workflowSearchService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18NBeanFactory) {
    this.workflowSearchService = workflowSearchService;
    this.localeManager = localeManager;
    this.i18NBeanFactory = i18NBeanFactory;
  }

  @GET
  @UnrestrictedAccess
  @com.atlassian.annotations.security.UnrestrictedAccess
  @Path("/workflowstate")
  public Response stateSearchAssist(@QueryParam("query") String query) {
    if (AuthenticatedUserThreadLocal.get() == null) {
      return Response.ok(
              AutocompleteResult.builder()
                  .suggestedResults(new ArrayList<AutocompleteResultItem>())
                  .build())
          .build();
    }
    // The returned list is sorted in place, so it must be modifiable, or Collections.sort throws
    // UnsupportedOperationException.
    final List<String> states = workflowSearchService.getSpaceStates(null);
    Collections.sort(states);
    final List<AutocompleteResultItem> resultItems = new ArrayList<>();
    AutocompleteResultItem item;
    for (final String state : states) {
      // The match is a case-sensitive substring test. With states Approved, Draft and In review
      // and the query "rev", only In review is kept, while "Rev" keeps nothing.
      if (StringUtils.isNotBlank(query) && !state.contains(query)) {
        continue;
      }
      item = AutocompleteResultItem.builder().text(state).id(state).build();
      resultItems.add(item);
    }
    AutocompleteResult result;
    // A blank or null query puts the whole sorted list under suggestedResults; any typed text puts
    // the filtered list under searchResults.
    if (!StringUtils.isNotBlank(query)) {
      result = AutocompleteResult.builder().suggestedResults(resultItems).build();
    } else {
      result = AutocompleteResult.builder().searchResults(resultItems).build();
    }
    return Response.ok(result).build();
  }

  @GET
  @UnrestrictedAccess
  @com.atlassian.annotations.security.UnrestrictedAccess
  @Path("/workflowname")
  public Response workflownameSearchAssist(@QueryParam("query") String query) {
    if (AuthenticatedUserThreadLocal.get() == null) {
      return Response.ok(
              AutocompleteResult.builder()
                  .suggestedResults(new ArrayList<AutocompleteResultItem>())
                  .build())
          .build();
    }
    // Same rules as the state endpoint: sorted in place, substring filter, blank query gives
    // suggestions. The names are stored lower-cased, so the query is lower-cased too.
    final List<String> names = workflowSearchService.getWorkflowNames();
    Collections.sort(names);
    final List<AutocompleteResultItem> resultItems = new ArrayList<>();
    AutocompleteResultItem item;
    for (final String name : names) {
      // Only the query is lower-cased here, so the typed text "Rel" becomes "rel" and matches a
      // name such as "release".
      if (StringUtils.isNotBlank(query) && !name.contains(query.toLowerCase())) {
        continue;
      }
      item = AutocompleteResultItem.builder().text(name).id(name).build();
      resultItems.add(item);
    }
    AutocompleteResult result;
    if (!StringUtils.isNotBlank(query)) {
      result = AutocompleteResult.builder().suggestedResults(resultItems).build();
    } else {
      result = AutocompleteResult.builder().searchResults(resultItems).build();
    }
    return Response.ok(result).build();
  }

  /**
   * Unlike the other two endpoints, this one has no anonymous-user check. The query text filters
   * nothing; it only decides between searchResults and suggestedResults.
   */
  @GET
  @UnrestrictedAccess
  @com.atlassian.annotations.security.UnrestrictedAccess
  @Path("/hasWorkflow")
  public Response booleanAssist(@QueryParam("query") String query) {
    // The label comes from the cql.field.has-workflow.yes key, in the locale that TimerUtils
    // resolves through the locale manager.
    I18NBean i18n = i18NBeanFactory.getI18NBean(TimerUtils.getLocale(localeManager));
    List<AutocompleteResultItem> resultItems =
        Collections.singletonList(
            AutocompleteResultItem.builder()
                .text(i18n.getText("cql.field.has-workflow.yes"))
                .id("true")
                .build());

    AutocompleteResult result =
        StringUtils.isNotBlank(query)
            ? AutocompleteResult.builder().searchResults(resultItems).build()
            : AutocompleteResult.builder().suggestedResults(resultItems).build();
    return Response.ok(result).build();
  }
}
