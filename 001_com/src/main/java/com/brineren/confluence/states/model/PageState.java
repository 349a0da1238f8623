/*
 * Records one workflow state as applied to a Confluence page: the state name and colour, the page
 * version and approval flag, the attachment versions at that moment, the tasks created for the
 * state, named timers with at most one tracked active timer, a due-date history and an optional
 * read-acknowledgement page. The main constructor takes a snapshot of the latest page version and
 * its attachments, then builds tasks, timers, the read-ack page and the description from the
 * workflow State definition, in that order. The due date is kept in two places: a timer named "Due
 * date" and the last entry of dueDateHistory. updateExpirationDate updates both together.
 * Transient fields are outside equality and hashing and are filled through setters or by the main
 * constructor.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.readack.model.ReadAckPage;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.ParameterResolver;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Rejection;
import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class PageState extends AssignableActivity implements com.brineren.workflow.model.State, DueDateRecordAware
{
    /**
     * Stays 0 until setId is called; getActivityId and getAttributes expose it as a string.
     */
    private int id;
    private String state;
    /**
     * Page version the state was recorded against; 0 makes getPageVersionID return null.
     */
    private int version;
    private boolean approved;

    private List<AttachmentVersion> attachmentVersions;
    /**
     * Timers are looked up by name: getTimer and replaceTimer take the first match, and
     * removeTimer drops every match.
     */
    private List<PageStateTimer> timers = new ArrayList<>();
    /**
     * The last timer added while active; it is cleared when a lookup finds it inactive, when it
     * fires, or when its name is removed.
     */
    private PageStateTimer activeTimer;

    /**
     * Annotated for both Jackson 1 and Jackson 2, so either mapper uses the same "pageTasks" key.
     */
    @JsonProperty("pageTasks")
    @com.fasterxml.jackson.annotation.JsonProperty("pageTasks")
    private PageTasks tasks = new PageTasks();

    private ReadAckPage readAckPage;
    /**
     * Append-only in this class; the last element is treated as the current due date.
     */
    private List<DueDateRecord> dueDateHistory;
    private StateChangeReason stateChangeReason;
    private String colour;

    private transient List<Approval> approvals;
    private transient List<Rejection> rejections;
    private transient AbstractPage page;
    private transient boolean published;
    private transient boolean taskable;
    private transient boolean assignable;
    private transient boolean changeDueDate;
    private transient String stateDescription;
    private transient StateMode stateMode;
    private transient boolean versionsCompleted;

    public PageState()
    {
        this.attachmentVersions = new ArrayList<>();
        this.dueDateHistory = new ArrayList<>();
    }

    /**
     * super receives the current time, so every public constructor starts with "now" as the date
     * unless it overrides it.
     */
    private PageState(String state, String user)
    {
        super(user, new Date());
        this.state = state;
        this.attachmentVersions = new ArrayList<>();
        this.dueDateHistory = new ArrayList<>();
    }

    public PageState(String state)
    {
        this(state, null);
    }

    /**
     * Replaces the constructor's "now" with the given date, for rebuilding a stored state.
     */
    public PageState(String state, Date date, int version, String user, boolean approved)
    {
        this(state, user);
        setDate(date);
        this.version = version;
        this.approved = approved;
    }

    public PageState(ParameterResolver resolver, UserAccessor userAccessor, AbstractPage abstractPage, State state, ReadAck readAck, ConfluenceUser user, boolean approved, AttachmentManager attachmentManager)
    {
        this(state.getName(), user != null ? user.getName() : null);

        // Only the latest version is accepted, because the attachment snapshot below always reads
        // the latest attachment versions.
        if (!abstractPage.isLatestVersion()) {
            throw new RuntimeException("can only create a state on the latest version of " + abstractPage);
        }

        this.state = state.getName();
        this.colour = state.getColour();
        this.version = abstractPage.getVersion();
        this.approved = approved;

        // The list is presized to the attachment count, and null entries are skipped.
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(abstractPage);
        this.attachmentVersions = new ArrayList<>(attachments.size());
        for (Attachment attachment : attachments) {
            if (attachment != null) {
                attachmentVersions.add(new AttachmentVersion(attachment));
            }
        }

        // Both flags come from the definition. They are transient, so a state rebuilt through the
        // other constructors keeps them false until the setters are called.
        published = state.isFinalState();
        versionsCompleted = state.isVersionsCompleted();
        // Tasks are built first. createReadAck passes this to ReadAckPage, so at that point tasks
        // and timers exist but stateDescription is still null.
        createTasks(userAccessor, abstractPage, resolver, state);
        createTimers(resolver, abstractPage, state);
        createReadAck(abstractPage, state, readAck);
        resolveStateDescription(resolver, abstractPage, state);
    }

    private void resolveStateDescription(ParameterResolver resolver, AbstractPage abstractPage, State state)
    {
        // Every "@" is stripped and the remainder is used as a parameter name, e.g. "@reviewDate"
        // asks the resolver for "reviewDate". A description without "@" is used as is, and null
        // stays null.
        if (state.getDescription() != null && state.getDescription().contains("@")) {
            stateDescription = resolver.getParameterValue(abstractPage, state.getDescription().replaceAll("@", ""));
        } else {
            stateDescription = state.getDescription();
        }
    }

    private void createTimers(ParameterResolver resolver, AbstractPage abstractPage, State state)
    {
        // Each timer's due date is resolved against the page; addTimer then makes it the active
        // timer if it reports active.
        for (Timer timer : state.getTimers()) {
            PageStateTimer pageStateTimer = new PageStateTimer(timer.getName(), timer.getDueDate(resolver, abstractPage));
            addTimer(pageStateTimer);
        }
    }

    private void createTasks(UserAccessor userAccessor, AbstractPage abstractPage, ParameterResolver resolver, State state)
    {
        // A task with an assignee expression produces one PageTask per resolved user. If the
        // resolver returns an empty list, that task definition yields no PageTask at all.
        for (Task task : state.getTasks()) {
            if (task.getAssignee() != null) {
                List<ConfluenceUser> assignees = resolver.getValueAsUsers(abstractPage, task.getAssignee());

                for (ConfluenceUser assignee : assignees) {
                    PageTask pageTask = new PageTask(this.getPerformer(), task, getDate());

                    // Deactivated users still get a task, but it is left without an assignment.
                    if (!userAccessor.isDeactivated(assignee)) {
                        pageTask.assign(new Assignment(this.getPerformer(), this.getDate(), assignee.getName(), null, null, null));
                    }
                    tasks.add(pageTask);
                }
            } else {
                // A task with no assignee gets a single unassigned PageTask.
                tasks.add(new PageTask(this.getPerformer(), task, getDate()));
            }
        }
    }

    private void createReadAck(AbstractPage abstractPage, State state, ReadAck readAck)
    {
        // A read-ack page is only made for a final state that has a non-null ReadAck.
        if (state.isFinalState() && readAck != null) {
            this.readAckPage = new ReadAckPage(abstractPage, this, readAck);
        }
    }

    public void addAttachment(long id, int version)
    {
        this.attachmentVersions.add(new AttachmentVersion(id, version));
    }

    public void addTimer(String name, Date dueDate)
    {
        addTimer(new PageStateTimer(name, dueDate));
    }

    /**
     * The list is rebuilt without every timer of that name, and the active timer is dropped if it
     * matches.
     */
    private void removeTimer(String name)
    {
        this.timers = timers.stream()
                .filter(timer -> !timer.getName().equals(name))
                .collect(Collectors.toList());

        if (activeTimer != null && activeTimer.getName().equals(name)) {
            activeTimer = null;
        }
    }

    @Override
    public String getName()
    {
        return state;
    }

    /**
     * Null is ignored and duplicate names are allowed; a later active timer overwrites
     * activeTimer.
     */
    public void addTimer(PageStateTimer timer)
    {
        if (timer != null) {
            this.timers.add(timer);

            if (timer.isActive()) {
                this.activeTimer = timer;
            }
        }
    }

    /**
     * Replaces the first timer with the same name, or appends it when none matches. If the active
     * timer had that name, it becomes the new timer when the new timer is active, and null
     * otherwise. An active timer with a different name is left unchanged.
     */
    public void replaceTimer(PageStateTimer timer)
    {
        boolean found = false;
        for (int i = 0; i < timers.size(); i++) {
            if (timers.get(i).getName().equals(timer.getName())) {
                timers.set(i, timer);
                found = true;
                break;
            }
        }

        if (!found) {
            addTimer(timer);
        } else if (activeTimer != null && activeTimer.getName().equals(timer.getName())) {
            activeTimer = timer.isActive() ? timer : null;
        }
    }

    public List<PageStateTimer> getTimers()
    {
        return timers;
    }

    /**
     * A stale active timer is cleared first. An active timer with a matching name wins over the
     * list, and otherwise the first timer with that name in the list is returned.
     */
    public PageStateTimer getTimer(String name)
    {
        if (activeTimer != null) {
            if (!activeTimer.isActive()) {
                activeTimer = null;
            } else if (activeTimer.getName().equals(name)) {
                return activeTimer;
            }
        }

        for (PageStateTimer timer : timers) {
            if (timer.getName().equals(name)) {
                return timer;
            }
        }
        return null;
    }

    /**
     * Only the active timer is marked fired. A null note keeps any existing note, and activeTimer
     * is cleared even when nothing fired.
     */
    public void fireTimer(Date date, String note)
    {
        if (activeTimer != null) {
            activeTimer.setFired(date);

            if (note != null) {
                activeTimer.setNote(note);
            }
        }

        this.activeTimer = null;
    }

    /**
     * Two states match when they have the same name and similar last assignments; two null last
     * assignments also count as a match.
     */
    public boolean matchesState(PageState pageState)
    {
        if (!this.state.equals(pageState.getState())) {
            return false;
        }

        if (this.getLastAssignment() == null) {
            return pageState.getLastAssignment() == null;
        }

        return this.getLastAssignment().isSimilar(pageState.getLastAssignment());
    }

    /**
     * The set removes duplicates across the state's own last assignee and the last assignees of
     * incomplete tasks. Order in the returned list is not defined.
     */
    public List<String> getAllAssignees()
    {
        Set<String> all = new HashSet<>();

        addAssignee(all, getLastAssignment());

        for (PageTask task : tasks.get()) {
            if (!task.isCompleted()) {
                addAssignee(all, task.getLastAssignment());
            }
        }

        return new ArrayList<>(all);
    }

    private void addAssignee(Set<String> all, Assignment assignment)
    {
        if (assignment != null && assignment.getAssignee() != null) {
            all.add(assignment.getAssignee());
        }
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String getActivityId()
    {
        return Long.toString(id);
    }

    @Override
    public int getContentVersion()
    {
        return getVersion();
    }

    /**
     * page is transient and must be set with setPage first. The stored version number is resolved
     * through PageManager to the id of that historical page version; the result is null for
     * version 0 or when no such version is found.
     */
    public String getPageVersionID()
    {
        if (getVersion() != 0) {
            PageManager pageManager = ComponentLocator.getComponent(PageManager.class);
            AbstractPage pageByVersion = pageManager.getPageByVersion(page, this.version);
            if (pageByVersion == null) {
                return null;
            }

            return pageByVersion.getIdAsString();
        } else {
            return null;
        }
    }

    /**
     * Only active tasks are returned here, and JsonIgnore keeps JSON output to the full
     * "pageTasks" object.
     */
    @Override
    @JsonIgnore
    public List<PageTask> getTasks()
    {
        return tasks.getActiveTasks();
    }

    public ReadAckPage getReadAckPage()
    {
        return readAckPage;
    }

    @Override
    public List<PageTask> getAllTasks()
    {
        return tasks.get();
    }

    @JsonIgnore
    public String getAssignee()
    {
        Assignment assignment = getLastAssignment();
        if (assignment != null) {
            return assignment.getAssignee();
        }

        return null;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    @Override
    @JsonIgnore
    public DueDateRecord getCurrentDueDate()
    {
        // A null or empty history gives null rather than an exception.
        if(dueDateHistory == null || dueDateHistory.isEmpty())
            return null;

        return dueDateHistory.get(dueDateHistory.size()-1);
    }

    @Override
    public void setDueDateHistory(List<DueDateRecord> dueDateHistory)
    {
        this.dueDateHistory = dueDateHistory;
    }

    @Override
    public List<DueDateRecord> getDueDateHistory()
    {
        return this.dueDateHistory;
    }

    /**
     * A null record removes the due-date timer and appends a history entry with a null date and
     * performer. The new entry's timestamp is the current time, not any date held in the passed
     * record.
     */
    @Override
    @JsonIgnore
    public void setCurrentDueDate(DueDateRecord dueDateRecord)
    {
        updateExpirationDate(dueDateRecord == null ? null : dueDateRecord.getDueDate(), dueDateRecord == null ? null : dueDateRecord.getPerformer());
    }

    /**
     * Example: a date D by user u replaces or adds the "Due date" timer and appends (D, u, now). A
     * null date removes the timer and appends (null, u, now), so getCurrentDueDate then returns a
     * record whose due date is null.
     */
    public void updateExpirationDate(Date expirationDate, String userName)
    {
        if (expirationDate != null) {
            PageStateTimer newTimerDate = new PageStateTimer("Due date", expirationDate);
            replaceTimer(newTimerDate);
        } else {
            removeTimer("Due date");
        }

        DueDateRecord dueDateRecord = new DueDateRecord(expirationDate, userName, new Date());
        addDueDateHistory(dueDateRecord);
    }

    @Override
    public PageState addDueDateHistory(DueDateRecord dueDateRecord)
    {
        // Null records are ignored. Returning this allows chained calls.
        if (dueDateRecord != null) {
            this.dueDateHistory.add(dueDateRecord);
        }

        return this;
    }

    @Override
    public Date getExpirationDate()
    {
        // The expiration date is read from the timer, not from dueDateHistory, so the two can only
        // differ if a timer is changed without updateExpirationDate.
        PageStateTimer expirationTimer = getTimer("Due date");
        if (expirationTimer != null) {
            return expirationTimer.getDueDate();
        }

        return null;
    }

    @Override
    @Deprecated
    public List<Approval> getApprovals()
    {
        return approvals;
    }

    @Override
    @Deprecated
    public List<Rejection> getRejections()
    {
        return this.rejections;
    }

    @JsonGetter("pageTasks")
    public PageTasks getPageTasks()
    {
        return tasks;
    }

    public void setPageTasks(PageTasks tasks)
    {
        this.tasks = tasks;
    }

    @Deprecated
    public void setApprovals(List<Approval> approvals)
    {
        this.approvals = approvals;
    }

    @Deprecated
    public void setRejections(List<Rejection> rejections)
    {
        this.rejections = rejections;
    }

    /**
     * Identifies an attachment by id and version; equals and hashCode use both fields.
     */
    public static class AttachmentVersion implements com.brineren.workflow.model.AttachmentVersion
    {
        long id;
        int version;

        public AttachmentVersion()
        {
        }

        public AttachmentVersion(long id, int version)
        {
            this.id = id;
            this.version = version;
        }

        public AttachmentVersion(Attachment attachment)
        {
            this.id = attachment.getId();
            this.version = attachment.getVersion();
        }

        public long getId()
        {
            return id;
        }

        @Override
        public String getAttachmentId()
        {
            return Long.toString(id);
        }

        @Override
        public int getVersion()
        {
            return version;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AttachmentVersion that = (AttachmentVersion) o;

            if (id != that.id) return false;
            return version == that.version;
        }

        @Override
        public int hashCode()
        {
            // Folds the long id into an int the same way Long.hashCode does.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + version;
            return result;
        }

        @Override
        public String toString()
        {
            return "AttachmentVersion{" +
                    "id=" + id +
                    ", version=" + version +
                    '}';
        }
    }

    public boolean isApproved()
    {
        return this.approved;
    }

    public void setApproved(boolean approved)
    {
        this.approved = approved;
    }

    public String getState()
    {
        return this.state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getFinalStatus()
    {
        // Gives "final" or "notfinal" depending on the transient published flag.
        if (isPublished()) {
            return StateMode.FINAL.toString();
        }
        return StateMode.NOT_FINAL.toString();
    }

    public int getVersion()
    {
        return this.version;
    }

    @Override
    public List<AttachmentVersion> getAttachmentVersions()
    {
        return this.attachmentVersions;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    @Override
    public boolean isPublished()
    {
        return this.published;
    }

    public void setPublished(boolean published)
    {
        this.published = published;
    }

    @Override
    public boolean isVersionsCompleted()
    {
        return versionsCompleted;
    }

    public void setVersionsCompleted(boolean versionsCompleted)
    {
        this.versionsCompleted = versionsCompleted;
    }

    /**
     * Adds id, change reason, date and comment on top of equalsIgnoreChangeReason. hashCode folds
     * in id and super.hashCode, so it is consistent with this method but not with
     * equalsIgnoreChangeReason.
     */
    @Override
    public boolean equals(Object o)
    {
        // equalsIgnoreChangeReason checks for the same reference, null and class first, so the
        // cast below cannot throw.
        if (!equalsIgnoreChangeReason(o)) return false;
        if (!super.equals(o)) return false;

        PageState pageState = (PageState) o;

        if (id != pageState.id) return false;
        return Objects.equals(stateChangeReason, pageState.stateChangeReason);
    }

    /**
     * Compares everything except id, stateChangeReason, date and comment. colour, readAckPage and
     * all transient fields are never compared.
     */
    public boolean equalsIgnoreChangeReason(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equalsIgnoreDateAndComment(o)) return false;

        PageState pageState = (PageState) o;

        if (approved != pageState.approved) return false;
        if (version != pageState.version) return false;
        if (getAssignments() != null ? !getAssignments().equals(pageState.getAssignments()) :
                pageState.getAssignments() != null)
            return false;
        if (!Objects.equals(attachmentVersions, pageState.attachmentVersions)) return false;
        if (!Objects.equals(state, pageState.state)) return false;
        if (!Objects.equals(tasks, pageState.tasks)) return false;
        // activeTimer is compared here but is left out of hashCode. Equal objects still hash
        // alike, because every field that is hashed is also compared.
        if (!Objects.equals(activeTimer, pageState.activeTimer)) return false;
        if (!Objects.equals(timers, pageState.timers)) return false;
        return Objects.equals(dueDateHistory, pageState.dueDateHistory);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + id;
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + version;
        result = 31 * result + (approved ? 1 : 0);
        result = 31 * result + (attachmentVersions != null ? attachmentVersions.hashCode() : 0);
        result = 31 * result + (getAssignments() != null ? getAssignments().hashCode() : 0);
        result = 31 * result + (timers != null ? timers.hashCode() : 0);
        result = 31 * result + (tasks != null ? tasks.hashCode() : 0);
        result = 31 * result + (dueDateHistory != null ? dueDateHistory.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "PageState{" +
                "id=" + id +
                ", state='" + state + '\'' +
                ", date=" + getDate() +
                ", version=" + version +
                ", user='" + getPerformer() + '\'' +
                ", attachmentVersions=" + attachmentVersions +
                ", assignment=" + getAssignments() +
                ", tasks=" + tasks +
                ", dueDateHistories= " + dueDateHistory +
                '}';
    }

    @Override
    public Map<String, String> getAttributes()
    {
        // Only name, id, version and approved are exposed, all as strings.
        Map<String, String> map = new HashMap<>();

        map.put("name", state);
        map.put("id", Integer.toString(id));
        map.put("version", Integer.toString(version));
        map.put("approved", Boolean.toString(approved));

        return map;
    }

    @Override
    public String getActivityKey()
    {
        return "state";
    }

    public AbstractPage getPage()
    {
        return page;
    }

    public void setPage(AbstractPage page)
    {
        this.page = page;
    }

    @Override
    public boolean isTaskable()
    {
        return taskable;
    }

    public void setTaskable(boolean taskable)
    {
        this.taskable = taskable;
    }

    @Override
    public boolean isAssignable()
    {
        return assignable;
    }

    public void setAssignable(boolean assignable)
    {
        this.assignable = assignable;
    }

    @Override
    public String getDescription()
    {
        return stateDescription;
    }

    public void setDescription(String stateDescription)
    {
        this.stateDescription = stateDescription;
    }

    /**
     * toString gives the lowercase label, e.g. FINAL prints as "final"; getFinalStatus relies on
     * this.
     */
    public static enum StateMode
    {
        DEFAULT(""),
        NOT_FINAL("notfinal"),
        FINAL("final");

        private final String name;

        StateMode(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public StateMode getStateMode()
    {
        return stateMode;
    }

    public void setStateMode(StateMode stateMode)
    {
        this.stateMode = stateMode;
    }

    public boolean isChangeDueDate() { return changeDueDate; }

    public void setChangeDueDate(boolean changeDueDate) { this.changeDueDate = changeDueDate; }

    public StateChangeReason getStateChangeReason() { return stateChangeReason; }

    public void setStateChangeReason(StateChangeReason stateChangeReason) { this.stateChangeReason = stateChangeReason; }

    @Override
    public String getColour()
    {
        return colour;
    }

    public void setColour(String colour)
    {
        this.colour = colour;
    }

    public PageStateTimer getActiveTimer()
    {
        // A timer that is no longer active is dropped here, so callers never receive a stale
        // active timer.
        if(activeTimer != null && !activeTimer.isActive())
            activeTimer = null;

        return activeTimer;
    }

    public void setReadAckPage(ReadAckPage readAckPage)
    {
        this.readAckPage = readAckPage;
    }
}
