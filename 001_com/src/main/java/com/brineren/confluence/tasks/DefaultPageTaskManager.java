/*
 * Coordinates the workflow tasks of a Confluence page or blog post: it reads the task set of the
 * latest page state through StateAccessor, flags which tasks the current user may complete, and
 * writes task changes through StateManager. Updates, assignments and completions are persisted
 * first and then announced on the EventPublisher, with a page or blog-post event chosen by the
 * content's runtime type. Completing a question task whose recorded user differs from the
 * completer first hands it back to that user through assignTask. A one-entry session cache keyed
 * by page id lets callers keep a task set between requests.
 */
package com.brineren.confluence.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.tasks.event.blogpost.AllBlogPostTasksCompleteEvent;
import com.brineren.confluence.tasks.event.page.AllPageTasksCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.xwork.ActionContext;

import java.util.List;

import org.apache.log4j.Logger;

public class DefaultPageTaskManager implements PageTaskManager
{
    private final static Logger log = Logger.getLogger(DefaultPageTaskManager.class);

    /**
     * Session attribute key shared by setTasksInSession and getTasksFromSession; it holds a
     * TasksContainer for at most one page at a time.
     */
    public static final String TASKS_KEY = "com.brineren.awp.tasks";

    private final StateManager stateManager;
    private final StateAccessor stateAccessor;
    private final PermissionManager permissionManager;
    private final EventPublisher eventPublisher;

    public DefaultPageTaskManager(StateManager stateManager, StateAccessor stateAccessor,
                                  PermissionManager permissionManager, EventPublisher eventPublisher)
    {
        this.stateManager = stateManager;
        this.stateAccessor = stateAccessor;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
    }

    /**
     * A null result means only "not cached for this page": a missing action context or session,
     * nothing stored, or a value of another type all raise exceptions that the catch turns into
     * null.
     */
    public PageTasks getTasksFromSession(AbstractPage page)
    {
        ActionContext actionContext = ActionContext.getContext();

        try {
            TasksContainer tasks = (TasksContainer)actionContext.getSession().get(TASKS_KEY);
            // Rejects a cache left by another page, e.g. tasks stored for page 7 are not returned
            // when page 42 asks.
            if(tasks.pageId!= page.getId()) return null;
            return tasks.tasks;
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Overwrites whatever was cached for any previous page; unlike the getter, exceptions here are
     * not caught.
     */
    public void setTasksInSession(AbstractPage page, PageTasks tasks)
    {
        ActionContext actionContext = ActionContext.getContext();
        actionContext.getSession().put(TASKS_KEY, new TasksContainer(page.getId(),tasks));
    }

    /**
     * Returns null when the page has no state yet; otherwise returns the latest state's own
     * PageTasks object, which determineTaskAvailability then changes in place.
     */
    public PageTasks getPageTasks(AbstractPage page, boolean determineTaskAvailability, boolean strictTasks, boolean workflowAdminUser)
    {
        PageState state = stateAccessor.getLatestState(page);

        if(state == null)
            return null;

        PageTasks tasks = state.getPageTasks();

        if(determineTaskAvailability)
            determineTaskAvailability(page, tasks, strictTasks, workflowAdminUser);

        return tasks;
    }

    /**
     * Looks up the thread's user and its EDIT permission once, then sets every task's transient
     * canComplete flag; a workflow admin gets true for all tasks whatever their assignment.
     */
    public void determineTaskAvailability(AbstractPage page, PageTasks tasks, boolean strictTasks, boolean workflowAdminUser)
    {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // EDIT permission is what reaches canComplete as canViewWorkflow, so without it no task
        // can be completed unless workflowAdminUser is set.
        final boolean canEdit = permissionManager.hasPermission(user, Permission.EDIT, page);

        for(PageTask task : tasks.get())
        {
            task.setCanComplete(workflowAdminUser || canComplete(task, user, canEdit, strictTasks));
        }
    }

    /**
     * Checks in order: no user or no view right gives false; no current assignment (including any
     * completed task, since PageTask returns null then) or non-strict mode gives true; otherwise
     * only the task's own user name, the assignment's user name or a name in its user list gives
     * true. Example in strict mode: task user ann, assignment user bob, list [carl]: ann, bob and
     * carl may complete it, dave may not.
     */
    public boolean canComplete(PageTask task, ConfluenceUser user, boolean canViewWorkflow, boolean strictTasks)
    {
        if(user == null) return false; // you have to be logged in to complete tasks
        if(!canViewWorkflow) return false; // you can only complete the task if you can view the task

        Assignment assignment = task.getCurrentAssignment();

        if(assignment == null || !strictTasks) return true;

        //First check the 'Assigned By' is not the user i.e. allow task to be completed by the user who assigned it.
        if(task.getUserName() != null && task.getUserName().equals(user.getName())) return true;

        //Next check if the user is directly assigned the task
        if(assignment.getUserName().equals(user.getName())) return true;

        //Next check if the user is in a list of assignee usernames.
        List<String> userNames = assignment.getUserNames();

        // Names are matched with case-sensitive String.equals.
        for (String userName : userNames)
        {
            if (userName.equals(user.getName()))
                return true;

        }

        return false;
    }

    /**
     * Only persists; no event is published and state is not used.
     */
    public void addPageTask(AbstractPage page, PageState state, final PageTask task)
    {
        stateManager.addTask(page, task);
    }

    /**
     * The performer is taken from the user bound to the current thread.
     */
    public void updateTask(AbstractPage page, PageState state, PageTask task, final PageTask oldTask)
    {
        updateTask(page, state, task, oldTask, AuthenticatedUserThreadLocal.getUsername());
    }

    /**
     * Persists before publishing; any content that is not a Page is cast to BlogPost, so only
     * those two types are accepted.
     */
    public void updateTask(AbstractPage page, PageState state, PageTask task, final PageTask oldTask, String performer)
    {
        stateManager.updateTask(page, task);

        if (page instanceof Page)
            eventPublisher.publish(new PageTaskUpdatedEvent(this, (Page) page, state, task, oldTask, performer));
        else
            eventPublisher.publish(new BlogPostTaskUpdatedEvent(this, (BlogPost) page, state, task, oldTask, performer));
    }

    /**
     * Delegates with the deletion comment; no event is published.
     */
    public void removeTask(AbstractPage page, PageTask task, String deletionComment)
    {
        stateManager.removeTask(page, task, deletionComment);
    }

    /**
     * The task is saved as the caller passed it; the assignment object goes only into the
     * published event.
     */
    public void assignTask(AbstractPage page, PageState state, PageTask task, Assignment assignment)
    {
        stateManager.updateTask(page, task);

        if(page instanceof Page)
            eventPublisher.publish(new PageTaskAssignEvent(this, (Page)page, state, task, assignment, false));
        else
            eventPublisher.publish(new BlogPostTaskAssignEvent(this, (BlogPost)page, state, task, assignment, false));
    }

    /**
     * Steps run in a fixed order: record the completion, hand back a question, persist, publish
     * the completion event, then test whether the whole task set is done.
     */
    public void completeTask(AbstractPage page, ConfluenceUser user, PageState state, PageTask task, TaskCompletion completion)
        throws WorkflowException
    {

        task.complete(completion);
        
        // reassignQuestion itself persists and publishes an assign event, so listeners see the
        // assignment before the completion event.
        if(task.getType() == TaskType.QUESTION)
        {
            reassignQuestion(page, state, task, completion);
        }

        stateManager.updateTask(page, task);

        if (page instanceof Page)
            eventPublisher.publish(new PageTaskCompleteEvent(this, (Page) page, state, task, completion));
        else
            eventPublisher.publish(new BlogPostTaskCompleteEvent(this, (BlogPost) page, state, task, completion));

        // The state is read again so the all-complete event fires only when the caller's state is
        // still the latest; completing a task against an older state never triggers it.
        PageState currentState = stateAccessor.getLatestState(page);

        if (state.getId() == currentState.getId() && currentState.getPageTasks().isCompleted())
        {
            if(page instanceof Page)
            {
                eventPublisher.publish(new AllPageTasksCompleteEvent(this, (Page)page, currentState));
            }
            else
            {
                eventPublisher.publish(new AllBlogPostTasksCompleteEvent(this, (BlogPost)page, currentState));
            }
        }
    }

    /**
     * Does nothing when either user name is missing or the completer is the task's own user.
     * Example: task user ann, completed by bob, gives Assignment(bob, completion date, ann, null,
     * null, null) with the completion's comment, passed to assignTask.
     */
    private void reassignQuestion(AbstractPage page, PageState state, PageTask task, TaskCompletion completion)
    {
        if(task.getUserName() == null || completion.getUserName() == null
            || task.getUserName().equals(completion.getUserName())) return;

        PageTask questionTask = task;

        Assignment assignment = new Assignment(
            completion.getUserName(),
            completion.getDate(), 
            task.getUserName(),
            null,
            null,
            null);

        assignment.setComment(completion.getComment());

        assignTask(page, state, questionTask, assignment);
    }

    /**
     * Pairs the cached tasks with the id of the page they came from so the getter can reject them
     * for another page.
     */
    private class TasksContainer
    {
        long pageId;
        PageTasks tasks;

        private TasksContainer(long pageId, PageTasks tasks)
        {
            this.pageId = pageId;
            this.tasks = tasks;
        }
    }
}
