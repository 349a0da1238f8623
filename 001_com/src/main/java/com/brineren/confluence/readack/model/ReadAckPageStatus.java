/*
 * JAXB view of a page's read-acknowledgement status as seen by one viewer. It holds identifiers,
 * the due date, counts of acknowledged and pending users, the viewer's own status, the overall
 * page status and a list of per-user entries. The public constructor fixes identity, viewing
 * permission and due date, and setters fill everything else afterwards. Fields are marshalled
 * directly through field access.
 */
package com.brineren.confluence.readack.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "readAckPageStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckPageStatus {

	private Long pageId;

	private int pageStateId;

	@XmlJavaTypeAdapter(ReadAckStatusType.UserStatusTypeAdapter.class)
	private ReadAckStatusType.UserStatusType userStatus;

	private Long dueDate;

	private Boolean changeDueDate;

	/**
	 * The counts are primitives, so they read 0 until set. changeDueDate, userStatus and
	 * pageStatus stay null until their setters run.
	 */
	private int ackUsers;

	private int pendingUsers;

	/**
	 * canViewWorkflow has no setter, so it keeps the value given at construction.
	 */
	private boolean canViewWorkflow;

	private boolean approverRequestOption;

	@XmlJavaTypeAdapter(ReadAckStatusType.PageStatusTypeAdapter.class)
	private ReadAckStatusType.PageStatusType pageStatus;

	private List<ReadAckUser> users;

	/**
	 * One user's row in the users list. Its fields are set only by the public constructor and are
	 * read-only afterwards. The private no-argument constructor lets JAXB create an instance
	 * before filling its fields.
	 */
	@XmlRootElement(name = "users")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ReadAckUser {
		private String userName;
		private String displayName;
		private String avatarUrl;
		@XmlJavaTypeAdapter(ReadAckStatusType.UserStatusTypeAdapter.class)
		private ReadAckStatusType.UserStatusType userStatus;
		private Long ackDate;
		private Integer version;

		private ReadAckUser() {
		}

		public ReadAckUser(String userName, String displayName, String avatarUrl, ReadAckStatusType.UserStatusType userStatus, Long ackDate
				, Integer version) {
			this.userName = userName;
			this.displayName = displayName;
			this.avatarUrl = avatarUrl;
			this.userStatus = userStatus;
			this.ackDate = ackDate;
			this.version = version;
		}

		public String getUserName() {
			return userName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public ReadAckStatusType.UserStatusType getUserStatus() {
			return userStatus;
		}

		public Long getAckDate() {
			return ackDate;
		}

		public Integer getVersion() {
			return version;
		}
	}


	/**
	 * Used by JAXB when unmarshalling. It starts with an empty users list, so a document with no
	 * users still yields an empty list rather than null.
	 */
	private ReadAckPageStatus() {
		this.users = new ArrayList<>();
	}

	public ReadAckPageStatus(final Long pageId, final int pageStateId ,final boolean canViewWorkflow, final Long dueDate) {
		this.pageId = pageId;
		this.pageStateId = pageStateId;
		this.canViewWorkflow = canViewWorkflow;
		this.users = new ArrayList<>();
		this.dueDate = dueDate;
	}

	public Long getPageId() {
		return pageId;
	}

	public int getPageStateId() { return pageStateId; }

	public ReadAckStatusType.UserStatusType getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(ReadAckStatusType.UserStatusType userStatus) {
		this.userStatus = userStatus;
	}

	public Long getDueDate() {
		return dueDate;
	}

	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}

	public int getAckUsers() {
		return ackUsers;
	}

	public void setAckUsers(int ackUsers) {
		this.ackUsers = ackUsers;
	}

	public int getPendingUsers() {
		return pendingUsers;
	}

	public void setPendingUsers(int pendingUsers) {
		this.pendingUsers = pendingUsers;
	}

	public boolean isCanViewWorkflow() {
		return canViewWorkflow;
	}

	public ReadAckStatusType.PageStatusType getPageStatus() {
		return pageStatus;
	}

	public void setPageStatus(ReadAckStatusType.PageStatusType pageStatus) {
		this.pageStatus = pageStatus;
	}

	/**
	 * Returns the live list, so callers can add entries in place. setUsers stores the given list
	 * as is, including null.
	 */
	public List<ReadAckUser> getUsers() {
		return users;
	}

	public void setUsers(List<ReadAckUser> users) {
		this.users = users;
	}

	public Boolean getChangeDueDate() { return changeDueDate; }

	public void setChangeDueDate(final Boolean changeDueDate) { this.changeDueDate = changeDueDate; }

	public boolean isApproverRequestOption() {
		return approverRequestOption;
	}

	public void setApproverRequestOption(boolean approverRequestOption) {
		this.approverRequestOption = approverRequestOption;
	}
}
