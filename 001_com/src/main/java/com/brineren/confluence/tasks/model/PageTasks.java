/*
 * Holds a page's tasks in an ordered list, plus a separate list of deleted tasks. Tasks can be
 * looked up by id or name, added with generated ids, updated in place or removed. Callers also get
 * derived views from it: active and completed copies, open and total counts, a tab title, and
 * which attribute columns hold data. get and getTasks hand out the live list, so changes made
 * through them show up in every later call.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.brineren.confluence.states.model.Assignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PageTasks
{
    private static final List<TaskType> TASK_TYPES = Arrays.asList(TaskType.values());
    /**
     * New ids come from the last element of this list, so list order decides which id add assigns.
     */
    private List<PageTask> tasks = new ArrayList<PageTask>();
    private List<PageTask> deletedTasks = new ArrayList<PageTask>();

    public List<PageTask> get()
    {
        // Returns the live list, not a copy.
        return tasks;
    }

    /** The same list as {@link #get()}. */
    public List<PageTask> getTasks()
    {
        return tasks;
    }

    public List<PageTask> getActiveTasks()
    {
        // Builds a new list on each call and keeps task order; with no tasks it returns an empty
        // list.
        List<PageTask> activeTasks = new ArrayList<PageTask>();
        for (PageTask task : tasks)
        {
            if (!task.isCompleted())
            {
                activeTasks.add(task);
            }
        }
        return activeTasks;
    }

    public List<PageTask> getCompletedTasks()
    {
        List<PageTask> completedTasks = new ArrayList<PageTask>();
        for (PageTask task : tasks)
        {
            if (task.isCompleted())
            {
                completedTasks.add(task);
            }
        }
        return completedTasks;
    }

    public List<PageTask> getDeletedTasks()
    {
        return deletedTasks;
    }

    /**
     * Linear scan that returns the first task with a matching id, or null when none matches;
     * update relies on that null.
     */
    public PageTask getById(int taskId)
    {
        for (PageTask task : tasks)
        {
            if (task.getId() == taskId)
            {
                return task;
            }
        }
        return null;
    }

    public PageTask getByName(String name)
    {
        for (PageTask task : tasks)
        {
            if (task.getName().equals(name))
            {
                return task;
            }
        }
        return null;
    }

    public void add(PageTask task)
    {
        // An id of 0 means the task has no id yet. The new id is the last element's id plus one,
        // not the largest id: with ids [1, 2, 5] in that order the new task gets 6.
        if (task.getId() == 0)
        {
            if (tasks.size() > 0)
            {
                task.setId(tasks.get(tasks.size() - 1).getId() + 1);
            }
            else
            {
                // The first task on an empty list gets id 1.
                task.setId(1);
            }
        }
        // A task that already has a nonzero id is appended unchanged, with no duplicate check.
        tasks.add(task);
    }

    public void addDeletedTask(PageTask task)
    {
        deletedTasks.add(task);
    }

    /**
     * For tasks whose ids are already set; they are appended as they are.
     */
    public void addWithoutSettingId(PageTask task)
    {
        tasks.add(task);
    }

    public void update(PageTask task)
    {
        // Copies the incoming fields onto the stored object instead of replacing it, so other
        // references to that task see the changes. When no task has the id, nothing happens.
        PageTask pageTask = getById(task.getId());
        if (pageTask != null)
        {
            pageTask.setCompletions(task.getCompletions());
            pageTask.setAssignments(task.getAssignments());
            pageTask.setName(task.getName());
            pageTask.setComment(task.getComment());
            pageTask.setCurrentDueDate(task.getCurrentDueDate());
            pageTask.setDueDateHistory(task.getDueDateHistory());
        }
    }

    public void remove(int taskId)
    {
        // Removing through the iterator avoids a ConcurrentModificationException, and break stops
        // after the first match, so with duplicate ids only one task is removed.
        Iterator<PageTask> iterator = tasks.iterator();
        while (iterator.hasNext())
        {
            PageTask task = iterator.next();
            if (task.getId() == taskId)
            {
                iterator.remove();
                break;
            }
        }
    }

    private Set<TaskAttribute> getActiveAttributes()
    {
        Set<TaskAttribute> set = new HashSet<TaskAttribute>();
        // TASK is always included because that column is mandatory.
        set.add(TaskAttribute.TASK);

        for (PageTask task : tasks)
        {
            // Only the current assignment of each task counts, not earlier ones.
            Assignment assignment = task.getCurrentAssignment();
            if (assignment != null)
            {
                if (assignment.hasAssignees())
                {
                    set.add(TaskAttribute.ASSIGNEE);
                }
                if (assignment.getDueDate() != null)
                {
                    set.add(TaskAttribute.DUEDATE);
                }
            }
        }
        return set;
    }

    public List<TaskAttributeColumn> getActiveAttributesColumns()
    {
        Set<TaskAttribute> activeAttributes = getActiveAttributes();
        List<TaskAttributeColumn> columns = new ArrayList<TaskAttributeColumn>();
        // Columns follow enum declaration order, so the result is TASK then ASSIGNEE. Each column
        // is enabled only if some task's current assignment uses that attribute.
        for (TaskAttribute taskAttribute : TaskAttribute.values())
        {
            if (taskAttribute != TaskAttribute.DUEDATE) //removal of duedate column
                columns.add(new TaskAttributeColumn(taskAttribute, activeAttributes.contains(taskAttribute)));
        }
        return columns;
    }

    public int size()
    {
        return tasks.size();
    }

    public String getTabTitle()
    {
        Stats stats = getStats();
        // With three open tasks the result is the localized label followed by " (3)"; with none
        // open, only the label.
        StringBuffer title = new StringBuffer(ConfluenceActionSupport.getTextStatic("brineren.awp.tasks.tasks.name"));
        if (stats.getOpen() > 0)
        {
            title.append(" (").append(stats.getOpen()).append(")");
        }
        return title.toString();
    }

    public Stats getStats()
    {
        // One pass over the tasks, so total always equals open plus completed.
        Stats stats = new Stats();
        for (PageTask task : tasks)
        {
            stats.total++;
            if (task.isCompleted())
            {
                stats.completed++;
            }
            else
            {
                stats.open++;
            }
        }
        return stats;
    }

    public boolean hasPendingTasks()
    {
        // Returns at the first open task; an empty list gives false.
        for (PageTask task : tasks)
        {
            if (!task.isCompleted())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An inner class, so each column holds a reference to the PageTasks that created it.
     */
    public class TaskAttributeColumn
    {
        TaskAttribute attribute;
        boolean enabled;

        public TaskAttributeColumn(TaskAttribute attribute, boolean enabled)
        {
            this.attribute = attribute;
            this.enabled = enabled;
        }

        public String getKey()
        {
            return attribute.getKey();
        }

        public String getCaption()
        {
            return attribute.getCaption();
        }

        public boolean isMandatory()
        {
            return attribute.isMandatory();
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }

    /**
     * The counters are package-private so that getStats can increment them directly.
     */
    public class Stats
    {
        int total = 0;
        int open = 0;
        int completed = 0;

        public int getTotal()
        {
            return total;
        }

        public int getOpen()
        {
            return open;
        }

        public int getCompleted()
        {
            return completed;
        }
    }

    public boolean isCompleted()
    {
        // allMatch is true for an empty list, so a page with no tasks counts as completed.
        return tasks.stream().allMatch(task ->  task.isCompleted());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PageTasks pageTasks = (PageTasks) o;

        // Both lists are compared element by element in order, using PageTask.equals.
        if (tasks != null ? !tasks.equals(pageTasks.tasks) : pageTasks.tasks != null)
            return false;
        if (deletedTasks != null ? !deletedTasks.equals(pageTasks.deletedTasks) : pageTasks.deletedTasks != null)
            return false;

        return true;
    }

    public void addInvolvedUsers(Set<String> userNames)
    {
        for (PageTask task : tasks)
        {
            // Covers every assignment of every task, not only the current one, and adds names into
            // the caller's set.
            for (Assignment assignment: task.getAssignments())
            {
                assignment.addInvolvedUsers(userNames);
            }
        }
    }

    @Override
    public int hashCode()
    {
        // Uses only tasks; objects that are equal have equal task lists, so their hash codes still
        // agree.
        return tasks != null ? tasks.hashCode() : 0;
    }

    @Override
    public String toString()
    {
       return "Tasks: " + tasks.toString() + "    Deleted Tasks: " + deletedTasks.toString();
    }

}
