/*
 * Converts lists of page states to and from an XML text form, including their tasks, assignments,
 * completions, deletions, due-date records, timers and attachment versions. Reading is a SAX pass:
 * extractFromXml gives the string to a parser with this object as the handler. startElement builds
 * activities from attributes and pushes them on a stack, and endElement fills the top activity
 * from element text. On a closing tag, endElement pops a child and attaches it to the activity
 * beneath it. Finished pagestate elements collect in a list read through getPageStates, with the
 * last one in getPageState. Writing is static: StringBuilder helpers emit elements, and DaoHelper
 * turns users into names or keys through a per-call cache.
 */
package com.brineren.confluence.states.dao.sax;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.XMLUtils;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.dao.DaoHelper;
import com.brineren.confluence.workflow.model.DueDateRecordAware;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageStateConverter extends DefaultHandler {

	private static final Logger log = LoggerFactory.getLogger(PageStateConverter.class);

	private static final String PAGESTATE_QNAME = "pagestate";
	private static final String STATE_QNAME = "state";
	private static final String DATE_QNAME = "date";
	private static final String VERSION_QNAME = "version";
	private static final String USER_QNAME = "user";
	private static final String ATTACHMENT_QNAME = "attachment";
	private static final String ID_QNAME = "id";
	private static final String APPROVED_QNAME = "approved";
	private static final String COMMENT_QNAME = "comment";
	private static final String STATE_CHANGE_REASON_QNAME = "reason";
	private static final String STATE_DESCRIPTION_QNAME = "description";
	
	private static final String ASSIGNMENT_QNAME = "assignment";
	private static final String USERS_QNAME = "users";
	private static final String GROUPS_QNAME = "groups";
	private static final String TASK_QNAME = "task";
	private static final String TYPE_QNAME = "type";
	private static final String DELETED_TASKS_QNAME = "deletedTasks";
	private static final String DELETED_TASK_QNAME = "deletedTask";

	private static final String DUEDATE_QNAME = "duedate";

	private static final String TIMER_QNAME = "timer";
	private static final String NAME_QNAME = "name";
	private static final String TIMER_DUEDATE_QNAME = "duedate";
	private static final String TIMER_ACTIVE_QNAME = "active";
	private static final String TIMER_FIRED_QNAME = "fired";

	private static final String COMPLETION_QNAME = "completion";
	private static final String COMPLETION_APPROVALCHECKID = "approvalCheckId";
	private static final String COMPLETION_OUTCOME = "outcome";

	private static final String DELETION_QNAME = "deletion";

	private final UserAccessor userAccessor;
	private final SAXParserFactory saxParserFactory;

	/**
	 * Last attachment or page-state id and version read. While inAttachment is set, they are kept
	 * only here, for the closing attachment tag.
	 */
	private long id;
    private int version;
    private List<PageState> pageStates;
    private PageState pageState;
    private boolean inAttachment;
    /**
     * Reset on every opening tag but not on closing tags, so the text read at an element's end is
     * everything since the most recent opening tag, including the text of any child closed in
     * between.
     */
    private StringBuffer value;

    private static final String TAB2 = "  ";
    private static final String TAB4 = TAB2 + TAB2;
    private static final String TAB6 = TAB4 + TAB2;

    /**
     * Most recently started timer. Timers are never pushed on the stack, so endElement reaches the
     * timer through this field to set its note.
     */
    private PageStateTimer timer;

    /**
     * The top is the activity currently being filled. A PageState is pushed only when its state
     * element closes, so state must precede the page-state children that cast the top to
     * PageState.
     */
    private Stack<Activity> activityStack;

	/**
	 * Maps each raw user value to the resolved name. It is created once per converter, so lookups
	 * are cached across every extractFromXml call on the same instance.
	 */
	private final Map<String, String> userCache;

	public PageStateConverter(final UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
		this.userCache = new HashMap<String, String>();
		// Non-validating and not namespace-aware, so qName carries the plain tag name that every
		// comparison below uses.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		// keep external entities out of the parsed content
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (final ParserConfigurationException | SAXException e) {
			// If the parser lacks these features, the failure is only logged and the factory is
			// still used.
			log.warn("Could not disable external entities for the page state parser", e);
		}
		this.saxParserFactory = factory;
	}

    @Override
	public void startDocument() throws SAXException {
        // Clears all per-parse state so that a reused handler starts from an empty stack and list.
        this.value = new StringBuffer();
        this.inAttachment = false;
        this.pageStates = new ArrayList<PageState>();
		this.activityStack = new Stack<Activity>();
    }

    @Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        this.value = new StringBuffer();
		try {
			// Intentionally empty: the PageState object is created later, when the state element's
			// text is complete.
			if (PAGESTATE_QNAME.equals(qName)) {

			} else if (ATTACHMENT_QNAME.equals(qName)) {
				this.inAttachment = true;
			} else if (ASSIGNMENT_QNAME.equals(qName)) {
				// The assignee and groups are not attributes; they arrive later from the users and
				// groups child elements in endElement.
				activityStack.push(new Assignment(getUserName(attributes.getValue(USER_QNAME)), getDate(attributes.getValue(DATE_QNAME)),
						null,
						null,
						null,
						getDate(attributes.getValue(DUEDATE_QNAME))));
			} else if (TIMER_QNAME.equals(qName)) {
				final String name = attributes.getValue(NAME_QNAME);
				final String dueDate = attributes.getValue(TIMER_DUEDATE_QNAME);
				final boolean active = Boolean.parseBoolean(attributes.getValue(TIMER_ACTIVE_QNAME));
				final String fired = attributes.getValue(TIMER_FIRED_QNAME);

				// A timer without a name or due date aborts the whole parse through
				// extractFromXml's catch.
				if (name == null || dueDate == null) {
					throw new SAXException("timer parameter attributes missing");
				}

				// Only inactive timers keep the fired time; for an active timer any fired
				// attribute is ignored.
				if (!active) {
					timer = new PageStateTimer(name, TimerUtils.parseDate(dueDate), active, TimerUtils.parseDate(fired));
				} else {
					timer = new PageStateTimer(name, TimerUtils.parseDate(dueDate));
				}
				((PageState) activityStack.peek()).addTimer(timer);
			} else if (TASK_QNAME.equals(qName) || DELETED_TASK_QNAME.equals(qName)) {
				// Tasks and deleted tasks are built the same way; only endElement decides which
				// list receives them.
				final String name = attributes.getValue(NAME_QNAME);
				TaskType type = TaskType.parse(attributes.getValue(TYPE_QNAME));
				// An unknown or missing type is logged and replaced with DEFAULT instead of
				// failing.
				if (type == null) {
					log.warn("invalid type task type {}, setting to 'default' and continuing parsing", attributes.getValue(TYPE_QNAME));
					type = TaskType.DEFAULT;
				}
				final PageTask task = new PageTask(getUserName(attributes.getValue(USER_QNAME)),name,type,getDate(attributes.getValue(DATE_QNAME)));
				String id = attributes.getValue(ID_QNAME);
				// A blank id leaves the task id unset. A non-numeric id throws
				// NumberFormatException, which escapes this handler and is logged by the generic
				// catch in extractFromXml.
				if (StringUtils.isNotBlank(id)) {
					task.setId(Integer.parseInt(id));
				}
				activityStack.push(task);

			} else if (COMPLETION_QNAME.equals(qName)) {
				final TaskCompletion taskCompletion = new TaskCompletion(
						getUserName(attributes.getValue(USER_QNAME)),
						getDate(attributes.getValue(DATE_QNAME))
				);
				String approvalCheckId = attributes.getValue(COMPLETION_APPROVALCHECKID);
				if (StringUtils.isNotBlank(approvalCheckId)) {
					// Unlike a task id, a malformed approvalCheckId is wrapped in a SAXException.
					try {
						taskCompletion.setApprovalCheckId(Integer.parseInt(approvalCheckId));
					} catch (final NumberFormatException e) {
						throw new SAXException(e);
					}
				}
				String outcome = attributes.getValue(COMPLETION_OUTCOME);
				taskCompletion.setOutcome(outcome);
				activityStack.push(taskCompletion);

			} else if (DELETION_QNAME.equals(qName)) {
				DeletionActivity deletionActivity = new DeletionActivity(getUserName(attributes.getValue(USER_QNAME)),
						getDate(attributes.getValue(DATE_QNAME)));
				activityStack.push(deletionActivity);
			} else if ("currentDueDateRecord".equals(qName)
					|| "dueDateRecord".equals(qName)) {
				// Both tags build the same record; endElement decides whether it becomes the
				// current due date or a history entry.
				final DueDateRecord dueDateRecord = new DueDateRecord(getUserName(attributes.getValue(USER_QNAME)), getDate(attributes.getValue(DATE_QNAME)));
				activityStack.push(dueDateRecord);
			}
		} catch (final ParseException e) {
			// Only the message is kept, so the original ParseException is not attached as the
			// cause.
			throw new SAXException(e.getMessage());
		}
    }

	/**
	 * A null or blank value yields null instead of a parse error; other text goes to
	 * TimerUtils.parseDate, which may throw ParseException.
	 */
	private Date getDate(String value) throws ParseException {
		if (!StringUtils.isNotBlank(value)) {
            return null;
		}
		return TimerUtils.parseDate(value);
	}

	/**
	 * Tries the value as a user name first, then as a user key. If neither matches, the raw value
	 * is returned unchanged. Both hits and fallbacks are cached, so each distinct value is looked
	 * up once. Null or empty input gives null.
	 */
	private String getUserName(String userNameOrKey) {
		if (StringUtils.isNotEmpty(userNameOrKey)) {
			String returnUser = userCache.get(userNameOrKey);
			if (returnUser == null) {
				ConfluenceUser user = userAccessor.getUserByName(userNameOrKey);
				if (user == null) {
					user = userAccessor.getUserByKey(new UserKey(userNameOrKey));
				}
				returnUser = (user == null) ? userNameOrKey : user.getName();
				userCache.put(userNameOrKey, returnUser);
			}
			return returnUser;
		} else {
			return null;
		}
    }

    @Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		if (STATE_QNAME.equals(qName)) {
            // The text of the state element becomes the new PageState, which is then the target of
            // the page-level fields that follow.
            final PageState pageState = new PageState(getValue());
			activityStack.push(pageState);
		} else if (DATE_QNAME.equals(qName)) {
			try {
				// Applies to whichever activity is on top, so a date element can belong to a page
				// state, task or other activity.
				activityStack.peek().setDate(getDate(getValue()));
			} catch (final ParseException e) {
                throw new SAXException("error parsing date", e);
            }
		} else if (USER_QNAME.equals(qName)) {
			activityStack.peek().setUserName(getUserName(getValue()));
		} else if (STATE_DESCRIPTION_QNAME.equals(qName)) {
			((PageState) activityStack.peek()).setDescription(getValue());
        } else if (VERSION_QNAME.equals(qName)) {
            // Always parsed, so non-numeric text throws NumberFormatException. Inside an
            // attachment the value waits in the field for the closing attachment tag.
            this.version = Integer.parseInt(getValue());
			if (!this.inAttachment) {
				((PageState) activityStack.peek()).setVersion(this.version);
            }
        } else if (ID_QNAME.equals(qName)) {
            this.id = Long.parseLong(getValue());
			if (!this.inAttachment) {
				((PageState) this.activityStack.peek()).setId((int) this.id);
            }
        } else if (APPROVED_QNAME.equals(qName)) {
			((PageState) activityStack.peek()).setApproved(!getValue().equals(Boolean.FALSE.toString()));
		} else if (PAGESTATE_QNAME.equals(qName)) {
			// Every child activity must already have been popped, or the cast fails. The state is
			// kept both as the latest pageState and in the list.
			this.pageState = (PageState) activityStack.pop();
            this.pageStates.add(this.pageState);
		} else if ((ATTACHMENT_QNAME).equals(qName)) {
			((PageState) activityStack.peek()).addAttachment(this.id, this.version);
            this.inAttachment = false;
        } else if ((COMMENT_QNAME).equals(qName)) {
			// The comment is trimmed and attached to the top activity, whatever its kind.
			activityStack.peek().setComment(getValue().trim());
		} else if (USERS_QNAME.equals(qName)) {
			((Assignment) activityStack.peek()).setAssignee(getUserName(getValue()));
		} else if (GROUPS_QNAME.equals(qName)) {
			((Assignment) activityStack.peek()).setGroups(getValue());
		} else if (TIMER_QNAME.equals(qName)) {
			// The note is the text directly inside the timer element; blank text leaves the note
			// unchanged.
			String note = getValue();
			if (StringUtils.isNotBlank(note)) {
				timer.setNote(getValue());
		    }
        } else if (TASK_QNAME.equals(qName)) {
			// The parsed task is added without getting a new id, so the id read from the id
			// attribute is kept.
			PageTask task = (PageTask) activityStack.pop();
			((PageState) activityStack.peek()).getPageTasks().addWithoutSettingId(task);
		} else if (DELETED_TASK_QNAME.equals(qName)) {
			PageTask task = (PageTask) activityStack.pop();
			((PageState) activityStack.peek()).getPageTasks().addDeletedTask(task);
        } else if (ASSIGNMENT_QNAME.equals(qName)) {
			// The parent may be any Assignable, so the same tag serves page-level and task-level
			// assignments.
			Assignment assignment = (Assignment) activityStack.pop();
			((Assignable) activityStack.peek()).addAssignment(assignment);
        } else if (COMPLETION_QNAME.equals(qName)) {
			TaskCompletion taskCompletion = (TaskCompletion) activityStack.pop();
			((PageTask) activityStack.peek()).complete(taskCompletion);
		} else if (DELETION_QNAME.equals(qName)) {
			DeletionActivity deletionActivity = (DeletionActivity) activityStack.pop();
			((PageTask) activityStack.peek()).setDeletion(deletionActivity);
		} else if ("currentDueDateRecord".equals(qName)) {
			final DueDateRecord dueDateRecord = (DueDateRecord) activityStack.pop();
			((PageTask) activityStack.peek()).setCurrentDueDate(dueDateRecord);
		} else if ("dueDateRecord".equals(qName)) {
			// History records attach to any DueDateRecordAware parent, whereas a current record
			// attaches only to a PageTask.
			final DueDateRecord dueDateRecord = (DueDateRecord) activityStack.pop();
			((DueDateRecordAware) activityStack.peek()).addDueDateHistory(dueDateRecord);
		} else if ("expiryTriggered".equals(qName)) {
			((DueDateRecord) activityStack.peek()).setExpiryTriggered(Boolean.valueOf(getValue()));
		} else if (DUEDATE_QNAME.equals(qName)) {
			try {
				((DueDateRecord) activityStack.peek()).setDueDate(getDate(getValue()));
			} catch (final ParseException e) {
				throw new SAXException("error parsing date", e);
			}
		} else if (STATE_CHANGE_REASON_QNAME.equals(qName)) {
			// The stored text is a reason id, which is resolved back to a StateChangeReason.
			String reasonId = getValue();
			StateChangeReason reason = StateChangeReason.lookupById(reasonId);
			((PageState) activityStack.peek()).setStateChangeReason(reason);
		}
	}

    /**
     * A null or empty list gives null, not an empty pagestates wrapper. One user cache is shared
     * across all states in the call.
     */
    public static String convertToXml(final List<PageState> pageStates) {
        if (pageStates == null || pageStates.isEmpty()) {
            return null;
        }

		final Map<String, String> userNamesCache = new HashMap<String, String>();

        final StringBuilder sb = new StringBuilder("<pagestates>\n");
        if (pageStates != null) {
            for (final PageState pageState : pageStates) {
                appendPageState(sb, TAB2, pageState, userNamesCache);
            }
        }
        sb.append("</pagestates>\n");
        return sb.toString();
    }

	/**
	 * Writes a single state with no indentation and no pagestates wrapper, passing no user cache.
	 */
	public static String convertToXml(final PageState pageState) {
        if (pageState == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        appendPageState(sb, "", pageState, null);
        return sb.toString();
    }

    /**
     * Resets the results first, so null input leaves an empty list and a null pageState. Parse
     * failures are logged together with the full input and swallowed. Page states closed before
     * the failure stay in the list.
     */
    public void extractFromXml(final String xml) {
        this.pageStates = new ArrayList<PageState>();
        this.pageState = null;
        if (xml != null) {
            try {
				final SAXParser parser = saxParserFactory.newSAXParser();
				final InputSource input = new InputSource(new StringReader(xml));
                parser.parse(input, this);
            } catch (final SAXException e) {
                log.error("Error Parsing pageState: " + xml, e);
            } catch (final ParserConfigurationException e) {
                log.error("Error Parsing pageState: " + xml, e);
            } catch (final IOException e) {
                log.error("Error Parsing pageState: " + xml, e);
            } catch (final Exception e) {
                log.error("Runtime error Parsing pageState: " + xml, e);
            }
        }
    }

	/**
	 * The state element is written first because the reader creates the PageState only when state
	 * closes. The id, date and other fields that follow are applied to it.
	 */
	private static void appendPageState(final StringBuilder sb, final String indent, final PageState pageState, final Map<String, String> userNameCache) {
        sb.append(indent).append("<").append(PAGESTATE_QNAME).append(">\n");
        append(sb, indent + TAB2, STATE_QNAME, pageState.getState());
        append(sb, indent + TAB2, ID_QNAME, Integer.toString(pageState.getId()));
        append(sb, indent + TAB2, DATE_QNAME, TimerUtils.getFormatter().format(pageState.getDate()));
        append(sb, indent + TAB2, VERSION_QNAME, Integer.toString(pageState.getVersion()));
		append(sb, indent + TAB2, USER_QNAME, DaoHelper.getUserNameOrKey(pageState.getPerformer(), userNameCache));
        append(sb, indent + TAB2, STATE_DESCRIPTION_QNAME, pageState.getDescription());
        append(sb, indent + TAB2, APPROVED_QNAME, Boolean.toString(pageState.isApproved()));
        append(sb, indent + TAB2, COMMENT_QNAME, pageState.getComment());
		if (pageState.getStateChangeReason() != null) {
			append(sb, indent + TAB2, STATE_CHANGE_REASON_QNAME, pageState.getStateChangeReason().getId());
		}

        // The attachments wrapper is always written, even when the list is empty; the reader acts
        // only on the inner attachment tags.
        sb.append(indent + TAB2).append("<attachments>\n");
        for (final PageState.AttachmentVersion attachmentVersion : pageState.getAttachmentVersions()) {
            sb.append(indent + TAB2).append(TAB2).append("<").append(ATTACHMENT_QNAME).append(">\n");
			append(sb, indent + TAB6, ID_QNAME, Long.toString(attachmentVersion.getId()));
			append(sb, indent + TAB6, VERSION_QNAME, Integer.toString(attachmentVersion.getVersion()));
            sb.append(indent + TAB2).append(TAB2).append("</").append(ATTACHMENT_QNAME).append(">\n");
        }
        sb.append(indent + TAB2).append("</attachments>\n");

		for (Assignment assignment : pageState.getAssignments()) {
			appendSingleUserAssignment(sb, indent + TAB2, assignment, userNameCache);
		}

		for (PageTask pageTask : pageState.getPageTasks().get()) {
			appendTask(sb, indent + TAB2, pageTask, userNameCache);
		}

		appendDeletedTasks(sb, indent + TAB2, pageState, userNameCache);

        for (final PageStateTimer timer : pageState.getTimers()) {
            append(sb, indent + TAB2, timer);
        }

		DueDateConverterHelper.appendDueDateHistoryRecords(sb, TAB4, pageState.getDueDateHistory(), userNameCache);

		sb.append(indent).append("</").append(PAGESTATE_QNAME).append(">\n");
    }

	/**
	 * With no override, the opening tag name comes from the task's activity key.
	 */
	private static void appendTask(final StringBuilder sb, final String indent, PageTask task, final Map<String, String> userNamesCache) {
		sb.append(indent);
		appendOpeningActivity(sb, task, null, userNamesCache);
		appendTaskCommon(sb, indent, task, userNamesCache);
		sb.append(indent).append("</").append(TASK_QNAME).append(">\n");
	}

	/**
	 * The wrapper is written only when there are deleted tasks. Each one uses the deletedTask tag
	 * so the reader sends it to addDeletedTask.
	 */
	private static void appendDeletedTasks(final StringBuilder sb, final String indent, final PageState pageState, final Map<String, String> userNamesCache) {
		if (pageState.getPageTasks().getDeletedTasks() != null &&  pageState.getPageTasks().getDeletedTasks().size() > 0) {
			sb.append(indent).append("<").append(DELETED_TASKS_QNAME).append(">\n");
			for (final PageTask pageTask : pageState.getPageTasks().getDeletedTasks()) {
				sb.append(indent + TAB4);
				appendOpeningActivity(sb, pageTask, DELETED_TASK_QNAME, userNamesCache);
				appendTaskCommon(sb, indent + TAB4, pageTask, userNamesCache);
				sb.append(indent + TAB4).append("</").append(DELETED_TASK_QNAME).append(">\n");
			}
			sb.append(indent).append("</").append(DELETED_TASKS_QNAME).append(">\n");
		}
	}

	/**
	 * Writes a task's child elements in order: assignments, completions, the current due date,
	 * due-date history, comment and deletion.
	 */
	private static void appendTaskCommon(final StringBuilder sb, final String indent, PageTask task, final Map<String, String> userNamesCache) {
		for (Assignment assignment : task.getAssignments()) {
			appendSingleUserAssignment(sb, indent + TAB4, assignment, userNamesCache);
		}

		for (TaskCompletion completion : task.getCompletions()) {
			append(sb, indent + TAB4, completion, userNamesCache);
		}

		DueDateConverterHelper.appendDueDateRecord(sb, indent + TAB4, task.getCurrentDueDate(), "currentDueDateRecord", userNamesCache);

		DueDateConverterHelper.appendDueDateHistoryRecords(sb, indent + TAB4, task.getDueDateHistory(), userNamesCache);

		append(sb, indent + TAB4, COMMENT_QNAME, task.getComment());
		append(sb, indent + TAB4, task.getDeletion(), userNamesCache);
	}

	private static void appendSingleUserAssignment(final StringBuilder sb, final String indent, final Assignment assignment, final Map<String, String> userNamesCache) {
		sb.append(indent);
		appendOpeningActivity(sb, assignment, null, userNamesCache);
		append(sb, indent + TAB4, USERS_QNAME, DaoHelper.getUserNameOrKey(assignment.getAssignee(), userNamesCache));
		append(sb, indent + TAB4, GROUPS_QNAME, assignment.getGroups());
		append(sb, indent + TAB4, COMMENT_QNAME, assignment.getComment());
		sb.append(indent).append("</").append(ASSIGNMENT_QNAME).append(">\n");
	}

	private static void append(final StringBuilder sb, final String indent, final TaskCompletion completion, final Map<String, String> userNamesCache) {
		sb.append(indent);
		appendOpeningActivity(sb, completion, null, userNamesCache);
		append(sb, indent + TAB4, COMMENT_QNAME, completion.getComment());
		sb.append(indent).append("</").append(COMPLETION_QNAME).append(">\n");
	}

	private static void append(final StringBuilder sb, final String indent, final DeletionActivity deletionActivity, final Map<String, String> userNamesCache) {
		if (deletionActivity != null) {
			sb.append(indent + TAB4);
			appendOpeningActivity(sb, deletionActivity, null, userNamesCache);
			append(sb, indent + TAB4, COMMENT_QNAME, deletionActivity.getComment());
			sb.append(indent).append("</").append(DELETION_QNAME).append(">\n");
		}
	}

	/**
	 * Name, due date and active flag become attributes. When a fired time exists, the element gets
	 * a body containing the escaped note; otherwise it is self-closing, so the note is not
	 * written.
	 */
	private static StringBuilder append(final StringBuilder sb, final String indent, final PageStateTimer timer) {
        sb.append(indent).append("<").append(TIMER_QNAME).append(" ").append(NAME_QNAME)
                .append("=\"").append(XMLUtils.escape(timer.getName())).append("\" ").append(TIMER_DUEDATE_QNAME).append("=\"")
                .append(TimerUtils.getFormatter().format(timer.getDueDate())).append("\" ").append(TIMER_ACTIVE_QNAME).append("=\"")
                .append(timer.isActive()).append("\"");
        if (timer.getFired() != null) {
            sb.append(" ").append(TIMER_FIRED_QNAME).append("=\"").append(TimerUtils.getFormatter().format(timer.getFired())).append("\">");
			if (StringUtils.isNotBlank(timer.getNote())) {
				sb.append(XMLUtils.escape(timer.getNote()));
            }
            sb.append("</").append(TIMER_QNAME).append(">\n");
        } else {
            sb.append("/>\n");
        }
        return sb;
    }

	/**
	 * Writes only the opening tag, with no indentation; callers append the indent first.
	 * Attributes with null values are skipped, and user and date are added only when set. For
	 * example, a completion with a performer and a date yields the activity key followed by user
	 * and date attributes.
	 */
	private static StringBuilder appendOpeningActivity(StringBuilder sb, Activity activity, String activityKeyOverride, final Map<String, String> userNamesCache) {
		sb.append("<");
		if (StringUtils.isNotBlank(activityKeyOverride)) {
			sb.append(activityKeyOverride);
		} else {
			sb.append(activity.getActivityKey());
		}
		if (activity.getAttributes() != null) {
			for (Map.Entry<String, String> attribute : activity.getAttributes().entrySet()) {
				if (attribute.getValue() != null) {
					sb.append(" ").append(attribute.getKey()).append("=\"").append(XMLUtils.escape(attribute.getValue())).append("\"");
				}
			}
		}
		if (activity.getPerformer() != null) {
			sb.append(" ").append(USER_QNAME).append("=\"").append(XMLUtils.escape(DaoHelper.getUserNameOrKey(activity.getPerformer(), userNamesCache))).append("\"");
		}
		if (activity.getDate() != null) {
			sb.append(" ").append(DATE_QNAME).append("=\"").append(TimerUtils.getFormatter().format(activity.getDate())).append("\"");
		}
		sb.append(">\n");
		return sb;
	}

	/**
	 * A null or blank value writes nothing at all, so on reading the field keeps its default. Text
	 * is XML-escaped before it is written.
	 */
	private static StringBuilder append(final StringBuilder sb, final String indent, final String element, String value) {
		if (StringUtils.isNotBlank(value)) {
			value = XMLUtils.escape(value);
			sb.append(indent).append('<').append(element).append('>').append(value).append("</").append(element).append(">\n");
		}
		return sb;
	}

	public List<PageState> getPageStates() {
        return this.pageStates;
    }

    public PageState getPageState() {
        return this.pageState;
    }

    /**
     * Returns the text gathered since the most recent opening tag.
     */
    public String getValue() {
        return this.value.toString();
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // SAX may deliver one text node in several calls, so chunks are appended rather than
        // replaced.
        this.value.append(ch, start, length);
    }

}
