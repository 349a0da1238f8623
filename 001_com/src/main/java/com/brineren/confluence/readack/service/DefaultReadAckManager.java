/*
 * Keeps the per-user read-acknowledgement records behind a page's read confirmation: it creates
 * pending records, marks them acknowledged, adds and removes readers, moves due dates and resets
 * the confirmation. Each public operation first loads the page's ReadAckConfig through the config
 * manager, then queries or changes records through the record accessor, filtered by page id and,
 * usually, the config's page state id. After a change it publishes an event and, depending on how
 * many pending records remain, may mark the config completed or reopen it. Most operations end by
 * calling the private getPageStatus, which builds a summary that counts each user once, using that
 * user's newest record.
 */
package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord.ReadAckAssignmentType;
import com.brineren.confluence.readack.events.ReadAckCreatedEventImpl;
import com.brineren.confluence.readack.events.ReadAckDueDateChangeEventImpl;
import com.brineren.confluence.readack.events.ReadAcknowledgedEventImpl;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.model.ReadAckRecordImpl;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckSearchFilter;
import com.brineren.confluence.readack.model.ReadAckStatusType.PageStatusType;
import com.brineren.confluence.readack.model.ReadAckStatusType.UserStatusType;
import com.brineren.confluence.readack.model.ReadAckUserStatus;
import com.brineren.confluence.readack.resources.ReadAckResource.UserUpdateCommand;
import com.brineren.confluence.workflow.DefaultWorkflowAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.workflow.WorkflowException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import static com.brineren.confluence.readack.model.ReadAckStatusType.UserStatusType.ACKNOWLEDGED;
import static com.brineren.confluence.readack.model.ReadAckStatusType.UserStatusType.DELETED;
import static com.brineren.confluence.readack.model.ReadAckStatusType.UserStatusType.PENDING;

/**
 * Spring bean whose collaborators come through the constructor, except the config manager, which
 * is fetched from the application context during initialisation.
 */
public class DefaultReadAckManager implements ReadAckManager, InitializingBean, ApplicationContextAware {

	private static final Logger log = Logger.getLogger(DefaultReadAckManager.class);
	/**
	 * Not final because it is assigned in afterPropertiesSet, not in the constructor; it stays
	 * null until then, so no manager method may run before initialisation.
	 */
	private ReadAckConfigManager readAckConfigManager;
	private final ReadAckRecordAccessor readAckRecordAccessor;
	private final EventPublisher eventPublisher;
	private final UserAccessor userAccessor;
	private final DarkFeatureManager darkFeatureManager;
	private final DefaultWorkflowAccessor defaultWorkflowAccessor;
	private ApplicationContext applicationContext;


	public DefaultReadAckManager(ReadAckRecordAccessor readAckRecordAccessor,
								 EventPublisher eventPublisher,
								 UserAccessor userAccessor,
								 DarkFeatureManager darkFeatureManager,
								 DefaultWorkflowAccessor defaultWorkflowAccessor) {
		this.readAckRecordAccessor = readAckRecordAccessor;
		this.eventPublisher = eventPublisher;
		this.userAccessor = userAccessor;
		this.darkFeatureManager = darkFeatureManager;
		this.defaultWorkflowAccessor = defaultWorkflowAccessor;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls setApplicationContext before afterPropertiesSet, so applicationContext is
		// set here; the bean is looked up by the name "readAckConfigManager" and must be of type
		// ReadAckConfigManager.
		readAckConfigManager = applicationContext.getBean("readAckConfigManager", ReadAckConfigManager.class);
	}
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	@Override
	public ReadAckPageStatus getPageStatus(AbstractPage page, boolean canViewWorkflows, boolean expand) throws ReadAckException {
		// The extra true argument is passed only on this path; the other operations call the
		// single-argument loadReadAckConfig.
		ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page, true);
		return getPageStatus(readAckConfig, canViewWorkflows, expand);
	}

	/**
	 * Returns null when there is no config. Otherwise it counts pending and acknowledged users
	 * and, if canViewWorkflows and expand are both true, lists each user with name, picture and
	 * status.
	 */
	private ReadAckPageStatus getPageStatus(ReadAckConfig readAckConfig, boolean canViewWorkflows, boolean expand) {
		ReadAckPageStatus readAckStatus = null;
		if (readAckConfig != null) {
			// The current user decides which record sets the caller's own due date and user status
			// on the summary.
			ConfluenceUser user = AuthenticatedUserThreadLocal.get();
			ConfluenceUser recordUser = null;
			readAckStatus = new ReadAckPageStatus(readAckConfig.pageId, readAckConfig.pageStateId, canViewWorkflows, readAckConfig.dueDate);
			int pendingUsers = 0;
			int ackedUsers = 0;

			List<UserKey> userKeys = new ArrayList<>();
			ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
			criteria.setPageId(readAckConfig.pageId);
			criteria.setPageStateId(readAckConfig.pageStateId);
			criteria.setStatusTypes(Arrays.asList(UserStatusType.PENDING, UserStatusType.ACKNOWLEDGED));
			LinkedHashMap<String,String> orderBy = new LinkedHashMap<>();
			orderBy.put("CREATION_TIMESTAMP", "DESC");
			// Newest records come first, so the first record seen for a user is that user's latest
			// one in this page state.
			List<BaseReadAckRecord> records = readAckRecordAccessor.search(criteria, new ReadAckSearchFilter(-1, 0, orderBy));
			for(BaseReadAckRecord record: records) {
				UserKey userKey = new UserKey(record.getUserKey());
				// Later (older) records for a user already seen are skipped. For example, with A
				// ACKNOWLEDGED, then A PENDING, then B PENDING, the result is ackUsers 1 and
				// pendingUsers 1.
				if( userKeys.contains( userKey) ) {
					continue;
				}
				userKeys.add( userKey );
				if(record.getStatus().equals(UserStatusType.PENDING)) {
					pendingUsers++;
				} else if(record.getStatus().equals(UserStatusType.ACKNOWLEDGED)) {
					ackedUsers++;
				}
				// The current user is matched first, so their details come from the session user
				// and not from a lookup; other users are looked up only when they will be listed.
				if(user.getKey().equals(userKey)) {
					recordUser = user;
					readAckStatus.setDueDate(record.getDueDateTimestamp());
					readAckStatus.setUserStatus(record.getStatus());
				} else if(canViewWorkflows && expand) {
					recordUser = userAccessor.getUserByKey(userKey);
				}
				// Add ConfluenceUser details only if the current user can view the workflows
				if(canViewWorkflows && expand && recordUser != null) { // If the current user doesn't have permission to see workflows or the expand param
					// is not given avoid fill up the users details
					ProfilePictureInfo picture = userAccessor.getUserProfilePicture(recordUser);
					String picUrl = null;
					if(picture != null) {
						// Users without a profile picture are listed with a null picture URL.
						picUrl = picture.getUriReference();
					}
					readAckStatus.getUsers().add(new ReadAckPageStatus.ReadAckUser(recordUser.getName(), recordUser.getFullName(),
							picUrl, record.getStatus(), record.getAcknowledgedTimestamp(), record.getPageVersion()));
				}
			}
			readAckStatus.setAckUsers(ackedUsers);
			readAckStatus.setPendingUsers(pendingUsers);
			// The page-level status is exposed only to callers who may view workflows; otherwise
			// it keeps the value set by the constructor.
			if(canViewWorkflows) {
				readAckStatus.setPageStatus(readAckConfig.status);
			}
		}
		return readAckStatus;
	}


	@Override
	public ReadAckUserStatus getUserStatus(AbstractPage page) throws ReadAckException {
		ReadAckUserStatus readAckUserStatus = null;
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// Returns null when the page has no config; otherwise the status holds the page id and
		// current state id, and is filled from the user's record.
		ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
		if (readAckConfig != null) {
			readAckUserStatus = new ReadAckUserStatus(page.getId(), readAckConfig.pageStateId.intValue());
			ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
			criteria.setPageId(readAckConfig.pageId);
			criteria.setPageStateId(readAckConfig.pageStateId);
			// No status filter here, so the user's record in the current state is found whatever
			// its status.
			criteria.setUserKey(user.getKey().toString());

			List<BaseReadAckRecord> records = readAckRecordAccessor.search(criteria);
			// The user status and timestamp are copied only when exactly one record matches; with
			// zero or several the object keeps its constructor defaults.
			if (records.size() == 1) {
				BaseReadAckRecord record = records.get(0);
				readAckUserStatus.setUserStatus(record.getStatus());
				readAckUserStatus.setAckTimestamp(record.getAcknowledgedTimestamp());
			}
		}
		return readAckUserStatus;
	}

	@Override
	public ReadAckPageStatus acknowledge(AbstractPage page, boolean canViewWorkflows) throws ReadAckException {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
		// An already acknowledged confirmation is left unchanged and only its status is returned;
		// a missing config makes the final getPageStatus return null.
		if(readAckConfig != null && !readAckConfig.status.equals(PageStatusType.ACKNOWLEDGED)) {
			ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
			criteria.setUserKey(user.getKey().getStringValue());
			criteria.setPageId(page.getId());
			criteria.setPageStateId(readAckConfig.pageStateId);
			criteria.setStatus(PENDING);

			List<BaseReadAckRecord> readAckRecords = readAckRecordAccessor.search(criteria);
			// Exactly one pending record of the current user in the current state is required;
			// none (for example already acknowledged or not assigned) or several both end in the
			// exception at 209.
			if(readAckRecords.size() == 1) {
				BaseReadAckRecord record = readAckRecords.get(0);
				record.setStatus(ACKNOWLEDGED);
				record.setAcknowledgedTimestamp(DateTime.now().getMillis());
				try {
					// The stored page version depends on the workflow setup: standalone
					// confirmations record the live page version, others defer to
					// getReadAckVersionWithStates.
					PageWorkflows pageWorkflows = defaultWorkflowAccessor.getWorkflows(page, null);
					if(pageWorkflows.isStandAloneReadAck()) {
						record.setPageVersion(page.getVersion());
					} else {
						record.setPageVersion(getReadAckVersionWithStates(pageWorkflows, page, readAckConfig));
					}
				} catch (WorkflowException e) {
					throw new ReadAckException("There was an error while trying to acknowledge the read of page: \"" +
							page.getId() + "\" by user \"" + user.getName() + "\"");
				}
				// The record is saved before the pending count below, so the count no longer
				// includes this user; calling them the other way round would never complete the
				// last acknowledgement.
				readAckRecordAccessor.save(record);
				// Send an event to inform about the fact that the user acknowledged the page
				eventPublisher.publish(new ReadAcknowledgedEventImpl(this, page));

				// If there are not more pending records then the ReadAck should be set as completed
				if (!hasPendingRecords(readAckConfig)) {
					// The completion time is the timestamp of the acknowledgement that emptied the
					// pending list.
					readAckConfigManager.setReadAckAsCompleted(page, readAckConfig, record.getAcknowledgedTimestamp());
				}
			} else {
				throw new ReadAckException("There was an error while trying to acknowledge the read of page: \"" +
						page.getId() + "\" by user \"" + user.getName() + "\"");
			}
		}
		// expand is false, so the returned summary carries counts but no per-user list.
		return getPageStatus(readAckConfig, canViewWorkflows, false);
	}

	@Override
	public void setupUsersReadAck(List<Map.Entry<ConfluenceUser, ReadAckAssignmentType>> usersSet,
								  ReadAckConfig readAckConfig) {
		// Builds one PENDING record per entry and saves them in one call; a user listed twice in
		// usersSet gets two records.
		List<BaseReadAckRecord> records = usersSet.stream()
				.map(pair -> createRecord(readAckConfig, pair.getKey().getKey().getStringValue(), pair.getValue()))
				.collect(Collectors.toList());
		readAckRecordAccessor.save(records);
	}

	private BaseReadAckRecord createRecord(ReadAckConfig readAckConfig, String userKey,
			ReadAckAssignmentType assignmentType) {
		// Due date and creation date come from the config, so all records created for the same
		// config share them.
		return new ReadAckRecordImpl(userKey, readAckConfig.pageId, null, readAckConfig.pageStateId, PENDING,
				readAckConfig.dueDate, readAckConfig.creationDate, assignmentType);
	}

	@Override
	public void closePendingReadAcks(ReadAckConfig readAckConfig) {
		// Delegates to the accessor with the current state id and a single-element page id list.
		readAckRecordAccessor.close(readAckConfig.pageStateId, Collections.singletonList(readAckConfig.pageId));
	}

	@Override
	public void removeReadAckUserRecords(AbstractPage page) {
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		// Only the page id is set, so records of every state and status for the page are deleted.
		criteria.setPageId(page.getId());
		readAckRecordAccessor.delete(criteria);
	}

	@Override
	public ReadAckPageStatus updateReadAckReaders(AbstractPage page,
												  Map<UserUpdateCommand, List<String>> users, boolean canViewWorkflows) throws ReadAckException {
		ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
		if(readAckConfig != null) {
			// Read before any change so the completion and reopen decisions below compare the old
			// status with the new record set.
			boolean isAcknowledged = readAckConfig.status.equals(PageStatusType.ACKNOWLEDGED);
			List<BaseReadAckRecord> usersToAdd = createUserRecordsToAdd(users, readAckConfig);
			List<BaseReadAckRecord> usersToDelete = createUserRecordsToBeDeleted(readAckConfig, users);
			// Removal is refused before anything is written, so a rejected request leaves the
			// records untouched.
			if(usersToDelete.size() > 0 && isAcknowledged) {
				throw new ReadAckException("The Read Confirmation in page " + page.getId() +
						" can't be updated since in the Acknowledged state users can't be manually removed");
			}
			readAckRecordAccessor.updateReadAckUsers(usersToDelete, usersToAdd);
			if(usersToAdd.size() > 0) {
				// Keys are turned back into users for the event; a set collapses repeats.
				Set<ConfluenceUser> confluenceUsers = usersToAdd.stream().map(p -> userAccessor.getUserByKey(new UserKey(p.getUserKey()))).collect(Collectors.toSet());
				eventPublisher.publish(new ReadAckCreatedEventImpl(this, page, confluenceUsers));
			}
			// In case that the current status is for example ACKNOWLEDGED but with the new list of users there are still PENDING users then we need
			// to reopen the ReadAck so the PENDING users can finish with the ACK.
			boolean hasPendingRecords = hasPendingRecords(readAckConfig);
			// Completion needs no pending records and at least one acknowledged one, so removing
			// every reader does not complete an empty confirmation.
			if(!isAcknowledged && !hasPendingRecords && hasAcknowledgedRecords(readAckConfig)) {
				readAckConfigManager.setReadAckAsCompleted(page, readAckConfig, DateTime.now().getMillis());
			} else if (isAcknowledged && hasPendingRecords) {
				readAckConfigManager.reopenReadAck(page, readAckConfig);
			}
			return getPageStatus(readAckConfig, canViewWorkflows, true);
		} else {
			// A missing config is the only case that reaches this exception.
			throw new ReadAckException("There is no Read Confirmation in page " + page.getId() +
					", or it has already been completed, additional users can't be added");
		}
	}

	private List<BaseReadAckRecord> createUserRecordsToAdd(Map<UserUpdateCommand, List<String>> users,
														   ReadAckConfig readAckConfig) {
		// Only the ADDED_USERS list is used; a missing or empty list yields no records.
		if(users.containsKey(UserUpdateCommand.ADDED_USERS) && CollectionUtils.isNotEmpty(users.get(UserUpdateCommand.ADDED_USERS))) {

			Set<String> userKeys = getUserKeysFromNameAsString(users.get(UserUpdateCommand.ADDED_USERS));
			// The criteria filter on page id, user keys and PENDING but not on state, so a user
			// pending in any state of the page is not added again.
			ReadAckSearchCriteria userAssignedCriteria = createUserAssignedCriteria(readAckConfig.pageId, userKeys);
			Set<String> finalUserKeys = removePendingReadAckUsers(userAssignedCriteria, userKeys);
			return finalUserKeys.stream()
					.map(userKey -> createRecord(readAckConfig, userKey, ReadAckAssignmentType.MANUAL))
					.collect(Collectors.toList());

		}
		return new ArrayList<>();
	}

	private List<BaseReadAckRecord> createUserRecordsToBeDeleted(ReadAckConfig readAckConfig,
																 Map<UserUpdateCommand, List<String>> users) {
		// Matching records are only marked DELETED here; updateReadAckUsers stores the change.
		if(users.containsKey(UserUpdateCommand.REMOVED_USERS) && CollectionUtils.isNotEmpty(users.get(UserUpdateCommand.REMOVED_USERS))) {
			// As with additions, the search is not limited to the current state, so removed users'
			// records in every state of the page get the DELETED status.
			ReadAckSearchCriteria usersToDeleteCriteria = createUserDeleteCriteria(readAckConfig.pageId, users);
			List<BaseReadAckRecord> usersToBeDeleted = readAckRecordAccessor.search(usersToDeleteCriteria);
			usersToBeDeleted.forEach(ackRecord -> ackRecord.setStatus(DELETED));
			return usersToBeDeleted;
		}
		return new ArrayList<>();
	}

	private Set<String> removePendingReadAckUsers(ReadAckSearchCriteria criteria, Set<String> userKeys) {
		List<BaseReadAckRecord> pendingUsers = null;
		// A null criteria, from an empty key set, means nothing is looked up and the keys are
		// returned as they are.
		if(criteria != null) {
			pendingUsers = readAckRecordAccessor.search(criteria);
		} else {
			pendingUsers = new ArrayList<>();
		}

		if(pendingUsers.size() > 0) {
			Set<String> pendingKeys = pendingUsers.stream()
					.map(BaseReadAckRecord::getUserKey)
					.collect(Collectors.toSet());
			// For example, keys {a, b} with a pending record for a leave {b}.
			return userKeys.stream()
					.filter(newUserKey -> !pendingKeys.contains(newUserKey))
					.collect(Collectors.toSet());
		}
		return userKeys;
	}

	private ReadAckSearchCriteria createUserAssignedCriteria(Long pageId, Set<String> userKeys) {
		ReadAckSearchCriteria criteria = null;
		// Returns null for an empty key set, which removePendingReadAckUsers treats as no pending
		// users.
		if(CollectionUtils.isNotEmpty(userKeys)) {
			criteria = new ReadAckSearchCriteria();
			criteria.setPageId(pageId);
			criteria.setUserKeys(userKeys);
			criteria.setStatus(PENDING);
		}
		return criteria;
	}

	private ReadAckSearchCriteria createUserDeleteCriteria(Long pageId,
														   Map<UserUpdateCommand, List<String>> users) {
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		criteria.setPageId(pageId);
		criteria.setUserKeys(getUserKeysFromNameAsString(users.get(UserUpdateCommand.REMOVED_USERS)));
		return criteria;
	}

	private Set<String> getUserKeysFromNameAsString(List<String> userNames) {
		// Names with no matching user are dropped and duplicate names collapse into one key.
		return userNames
				.stream()
				.map(username -> userAccessor.getUserByName(username))
				.filter(Objects::nonNull)
				.map(ConfluenceUser::getKey)
				.map(UserKey::getStringValue)
				.collect(Collectors.toSet());
	}

	/**
	 * Sets the due date of the read confirmation and of its pending readers; without a config
	 * there is nothing to change.
	 */
	@Override
	public ReadAckPageStatus createOrUpdateReadAckDueDate(AbstractPage page, Long dueDate, boolean canViewWorkflows) throws ReadAckException {
		ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
		if (readAckConfig == null) {
			throw new ReadAckException("There is no Read Confirmation in page " + page.getId());
		}
		// The config is saved with the new date before the records, so the page-level date changes
		// even if the record save fails.
		readAckConfig.dueDate = dueDate;
		readAckConfigManager.updateReadAckConfig(page, readAckConfig);
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		criteria.setPageId(readAckConfig.pageId);
		criteria.setPageStateId(readAckConfig.pageStateId);
		// Only records still pending in the current state get the new date; acknowledged records
		// keep the date they were given.
		criteria.setStatus(PENDING);
		List<BaseReadAckRecord> pending = readAckRecordAccessor.search(criteria);
		pending.forEach(record -> record.setDueDateTimestamp(dueDate));
		readAckRecordAccessor.save(pending);
		eventPublisher.publish(new ReadAckDueDateChangeEventImpl(this, page));
		return getPageStatus(readAckConfig, canViewWorkflows, false);
	}

	@Override
	public ReadAckPageStatus resetReadConfirmation(AbstractPage page) throws ReadAckException {
		// Get the current ReadAck configuration
		ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
		if(readAckConfig == null) {
			throw new ReadAckException("ReadAckConfig not found");
		}
		// Copy the current list of ACK users so we can create a new ACK page and apply the same users to this new one
		// keeping the same assignment type.
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		criteria.setPageId(page.getId());
		criteria.setPageStateId(readAckConfig.pageStateId);
		// PENDING records are fetched too so that a user's newest record decides: a user whose
		// latest record is pending is marked processed and not copied.
		criteria.setStatusTypes(Arrays.asList(ACKNOWLEDGED, PENDING));
		LinkedHashMap<String,String> orderBy = new LinkedHashMap<>();
		orderBy.put("CREATION_TIMESTAMP", "DESC");
		List<BaseReadAckRecord> readAckRecords = readAckRecordAccessor.search(criteria,
				new ReadAckSearchFilter(-1, 0, orderBy));
		List<String> usersProcessed = new ArrayList<>();
		List<Map.Entry<ConfluenceUser, ReadAckAssignmentType>> usersSet = new ArrayList<>();
		for(BaseReadAckRecord record: readAckRecords) {
			// Make sure that we add users only once. We previously sort by creation time descending so we
			// filter out the previous records for the same user in oder to only copy the users
			if(!usersProcessed.contains(record.getUserKey()) && record.getStatus().equals(ACKNOWLEDGED)) {
				// Users that no longer exist are not copied but still count as processed, so their
				// older records are ignored too.
				ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(record.getUserKey()));
				if(user != null) {
					usersSet.add(new AbstractMap.SimpleEntry<ConfluenceUser, ReadAckAssignmentType>(user,
							ReadAckAssignmentType.fromString(record.getAssignmentType())){});
				}
			}
			usersProcessed.add(record.getUserKey());
		}

		// Now reset the current ACK Configuration.
		readAckConfig = readAckConfigManager.resetReadAckConfig(page, readAckConfig);

		// Now that we already have a ACK page in blank state we can attach the same users as they were in
		// the current version of the ACK page.
		setupUsersReadAck(usersSet, readAckConfig);

		// Publish an event for the new ACK page so users can be informed about it
		eventPublisher.publish(new ReadAckCreatedEventImpl(this, page, usersSet.stream().map(u -> u.getKey()).collect(Collectors.toSet())));

		// Returns the full summary with per-user details, whatever the caller's permissions.
		return getPageStatus(readAckConfig, true, true);
	}

	@Override
	public void appendManualUsers(ReadAckConfig readAckConfig, List<Map.Entry<ConfluenceUser, ReadAckAssignmentType>> usersSet) {
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		criteria.setPageId(readAckConfig.pageId);
		criteria.setPageStateId(readAckConfig.pageStateId);
		criteria.setStatusTypes(Arrays.asList(PENDING, ACKNOWLEDGED));
		criteria.setAssignmentType(ReadAckAssignmentType.MANUAL.toString());
		LinkedHashMap<String,String> orderBy = new LinkedHashMap<>();
		orderBy.put("CREATION_TIMESTAMP", "DESC");
		// Newest first, so the assignment type used for each user comes from their latest manual
		// record.
		List<BaseReadAckRecord> records = readAckRecordAccessor.search(criteria, new ReadAckSearchFilter(-1, 0, orderBy));

		// Create a Set with all the users already copied to this ACK page
		Set<String> userKeys = new HashSet<>();
		usersSet.stream().forEach(pair -> {
			userKeys.add(pair.getKey().getKey().getStringValue());
		});

		// Add only the manual users that are not yet included in the current ACK list.
		for (BaseReadAckRecord record : records) {
			if(!userKeys.contains(record.getUserKey())) {
				ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(record.getUserKey()));
				if (user != null) {
					usersSet.add(new AbstractMap.SimpleEntry<ConfluenceUser, ReadAckAssignmentType>(user,
							ReadAckAssignmentType.fromString(record.getAssignmentType())) {});
				}
			}
			// Added even when the user was skipped or no longer exists, so older records of that
			// user never add them later.
			userKeys.add(record.getUserKey());
		}
	}

	private boolean hasPendingRecords(ReadAckConfig readAckConfig) {
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		criteria.setPageId(readAckConfig.pageId);
		criteria.setPageStateId(readAckConfig.pageStateId);
		criteria.setStatus(PENDING);
		// Limited to the current state; records of earlier states do not count.
		return readAckRecordAccessor.count(criteria) > 0;
	}

	private boolean hasAcknowledgedRecords(ReadAckConfig readAckConfig) {
		ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
		criteria.setPageId(readAckConfig.pageId);
		criteria.setPageStateId(readAckConfig.pageStateId);
		criteria.setStatus(ACKNOWLEDGED);
		return readAckRecordAccessor.count(criteria) > 0;
	}

	/**
	 * If the current state is the final one for this ACK page then we save the version of the page itself,
	 * otherwise we use the page version stored in the ReadAck configuration.
	 */
	private int getReadAckVersionWithStates(PageWorkflows pageWorkflows, AbstractPage page, ReadAckConfig readAckConfig) {
		// If I am not in the final state then I take the current version of the particular state
		String finalState = pageWorkflows.getStatesContainer().getFinalState().getName();
		// States are compared by name; only when the page sits in the workflow's final state is
		// its live version stored.
		String currentState = pageWorkflows.getValueStore().getPageState().getState();
		if(finalState.equals(currentState)) {
			return page.getVersion();
		}
		// Otherwise the version stored in the config is recorded, not the page's current version.
		return readAckConfig.pageVersion;
	}
}
