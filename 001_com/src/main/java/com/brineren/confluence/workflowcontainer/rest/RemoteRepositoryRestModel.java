/*
 * Builds a JSON-ready snapshot of a remote workflow repository. Public fields hold the
 * repository's status text, its date as a UTC timestamp string and one Workflow per entry.
 * buildFrom copies each entry's identifiers, text and categories, and renders its body through
 * WorkflowContainerManager to list its states with their outgoing transitions. A rendering failure
 * for one workflow is logged and yields that workflow with null states rather than failing the
 * whole model.
 */
package com.brineren.confluence.workflowcontainer.rest;

import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The data object intended to provide as serialized JSON the overall list of workflows.
 */
public class RemoteRepositoryRestModel implements Serializable
{
    private static final Logger log = Logger.getLogger(RemoteRepositoryRestModel.class);

    public String status;
    /**
     * Set by buildFrom in the pattern yyyy-MM-dd'T'HH:mm:ss'Z' at UTC.
     */
    public String date;
    public List<Workflow> workflows;

    public static class Workflow implements Serializable
    {
        public String id;
        public String name;
        public String description;
        public String body;
        public int version;
        /**
         * Filled from the entry's workflow URL.
         */
        public String link;
        public List<Category> categories;
        /**
         * Null when the workflow body could not be rendered.
         */
        public List<State> states;

        /**
         * The empty constructor beside the full one lets the type be created blank and filled
         * field by field.
         */
        public Workflow() {}

        public Workflow(String id, String name, String description, String body, int version, String link, List<Category> categories, List<State> states)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.body = body;
            this.version = version;
            this.link = link;
            this.categories = categories;
            this.states = states;
        }
    }

    public static class State implements Serializable
    {
		public String name;
		public String description;
		public String colour;
        public Boolean hideFromPath;
		/**
		 * Maps an event name (approved, rejected, updated, completed, expired or submitted) to the
		 * target state's name; only events the state defines appear.
		 */
		public Map<String,String> transitions;
		        		
		public State(){}
		
		public State(String name, String description, String colour, Boolean hideFromPath, Map<String,String> transitions)
		{
			this.name = name;
			this.description = description;
			this.colour = colour;
            this.hideFromPath = hideFromPath;
			this.transitions = transitions;
		}
    }

    public static class Category implements Serializable
    {
        public String id;
        public String name;
        public String description;

        public Category() {}

        public Category(String id, String name, String description)
        {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Adds one entry per non-null target, so a state whose approved target is Active and rejected
     * target is Obsolete yields exactly two entries. The submitted entry takes its name from the
     * submit state object, not a stored name. HashMap keeps no key order.
     */
    private static Map<String,String> buildTransitionMapFromState(com.brineren.confluence.states.model.State s)
    {
        Map<String, String> transitions = new HashMap<String, String>();
        if(s.getApprovedStateName() != null)
            transitions.put("approved", s.getApprovedStateName());
        if(s.getRejectedStateName() != null)
            transitions.put("rejected", s.getRejectedStateName());
        if(s.getUpdatedStateName() != null)
            transitions.put("updated", s.getUpdatedStateName());
        if(s.getCompletedStateName() != null)
            transitions.put("completed", s.getCompletedStateName());
        if(s.getExpiredStateName() != null)
            transitions.put("expired", s.getExpiredStateName());
        if(s.getSubmitState() != null)
            transitions.put("submitted", s.getSubmitState().getName());
        return transitions;
    }

    public static RemoteRepositoryRestModel buildFrom(WorkflowContainerManager workflowContainerManager, RemoteWorkflowsRepository remoteRepository)
    {

        RemoteRepositoryRestModel model = new RemoteRepositoryRestModel();
        model.status = remoteRepository.getStatus();
        // The trailing Z is a quoted literal, not a zone pattern, so it is only accurate because
        // the next line fixes the zone to UTC; the formatter is local to this call.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        model.date = dateFormat.format(remoteRepository.getDate());

        model.workflows = remoteRepository
                .stream()
                .map(w -> {

                    // Categories are copied before rendering is attempted, so they survive a
                    // rendering failure.
                    List<Category> categories = w.getCategories().stream().map(c -> new Category(c.getId(),c.getName(),c.getDescription())).collect(Collectors.toList());

                    try
                    {
                        // Rendering the body is what yields the states; a WorkflowException raised
                        // anywhere in this chain lands in the catch below.
                        List<State> states = workflowContainerManager.renderWorkflow(w.getBody()).getStatesContainer().getStates()
                                .stream()
                                .map(s -> new State(s.getName(),s.getDescription(),s.getColour(),s.isHideFromPath(),buildTransitionMapFromState(s)))
                                .collect(Collectors.toList());

                        return new Workflow(w.getId(), w.getName(), w.getDescription(), w.getBody(), w.getVersion(), w.getWorkflowUrl(), categories, states);
                    }
                    catch (WorkflowException ex)
                    {
                        // The stack trace goes only to the log; the model's consumer sees just the
                        // null states.
                        log.error("Error fetching states", ex);
                        return new Workflow(w.getId(), w.getName(), w.getDescription(), w.getBody(), w.getVersion(), w.getWorkflowUrl(), categories,null);
                    }
                })
                
                .collect(Collectors.toList());

        return model;
    }
}
