/*
 * Publishes local Confluence pages, with their global labels and attachments, to a remote
 * Confluence space over XML-RPC. Each public operation wraps its remote calls in an Action and
 * runs it through wrappedDoRemotely. That method delegates to the inherited doRemotely and turns
 * XmlRpcException into RemoteException. Remote pages are located by the credentials' space key
 * plus the local page title. Reply maps are converted into RemotePageManifest or
 * RemoteAttachmentManifest objects. addPage and updatePage store the page first and then run
 * synchroniseLabels, which makes two further remote actions against the stored page id.
 */
package com.brineren.confluence.remotepublishing.confluence;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.rpc.RemoteException;
import com.brineren.confluence.remotepublishing.RemotePublisher;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.rpc.Credentials;
import com.brineren.confluence.rpc.XmlRpcCommandManager;
import com.brineren.confluence.rpc.XmlRpcException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Remote requests go through the inherited call method inside Action callbacks, and the inherited
 * credentials field supplies the remote space key and user name placed in request structs.
 */
public class ConfluenceRemotePublisher extends XmlRpcCommandManager implements RemotePublisher {


	private static final Logger log = Logger.getLogger(ConfluenceRemotePublisher.class);

	public ConfluenceRemotePublisher(Credentials credentials) {
		super(credentials);
	}

	/**
	 * Passes true to the superclass check and rethrows any XmlRpcException as RemoteException,
	 * keeping its message and throwable.
	 */
	@Override
	public void loginAndCheckCredentials() throws RemoteException {
		try {
			super.loginAndCheckCredentials(true);
		} catch (XmlRpcException ex) {
			throw new RemoteException(ex.getMessage(), ex.getThrowable());
		}
	}

	@Override
	public void logout() throws RemoteException {
		try {
			super.logout();
		} catch (XmlRpcException ex) {
			throw new RemoteException(ex.getMessage(), ex.getThrowable());
		}
	}

	/**
	 * Both the page lookup and the attachment listing run inside one action. The result is null
	 * when no current remote page has this title in the configured space.
	 */
	@Override
	public RemotePageManifest getRemotePageManifest(final Page page) throws RemoteException {
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				Map remotePage = getRemotePage(page);
				if (remotePage == null) {
					return null;
				}
				RemotePageManifest remotePageManifest = makePageManifest(remotePage);
				RemoteAttachmentManifest[] remoteAttachments = getRemoteAttachmentManifests(remotePageManifest.getPageId());
				remotePageManifest.setAttachments(remoteAttachments);
				return remotePageManifest;
			}
		};
		return (RemotePageManifest) wrappedDoRemotely(action);
	}

	/**
	 * Returns true only when the map fetched by id has a "current" entry equal to the string
	 * "true". Any exception, including a RemoteException from the wrapper, is logged at debug
	 * level and reported as false, so a failed call looks the same as a missing page.
	 */
	@Override
	public Boolean remotePageExists(Long remotePageId) {
		try {
			Action action = new Action() {
				@Override
				public Object doInAction() throws Exception {
					// The id is concatenated with an empty string so it is sent as a string
					// parameter; a null id is sent as "null".
					Map remotePage = (Map) call("confluence2.getPage", new Object[] { remotePageId + "" });
					if (remotePage != null && Boolean.TRUE.toString().equals(remotePage.get("current"))) {
						return true;
					} else {
						return false;
					}
				}
			};
			return (Boolean) wrappedDoRemotely(action);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Getting remote page from ID: " + remotePageId, e);
			}
			return false;
		}
	}

	/**
	 * The returned manifest is built from the storePage reply, so its page id is the one the
	 * remote side assigned.
	 */
	@Override
	public RemotePageManifest addPage(final Page page) throws RemoteException {
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				Hashtable<String, String> pageStruct = new Hashtable<String, String>();
				pageStruct.put("space", credentials.getRemoteSpaceKey());
				pageStruct.put("title", page.getTitle());
				pageStruct.put("content", page.getBodyAsString());
				// This may make its own remote lookups. It yields null when the local page has no
				// parent. When the parent has no remote copy, it yields the remote space's
				// homepage entry instead.
				String id = getRemoteParentId(page);
				if (id != null) {
					pageStruct.put("parentId", id);
				}
				pageStruct.put("creator", credentials.getRemoteUserName());
				Map remotePage = (Map) call("confluence2.storePage", new Object[] { pageStruct });
				return makePageManifest(remotePage);
			}
		};
		RemotePageManifest pageManifest =  (RemotePageManifest) wrappedDoRemotely(action);
		// Labels can only be synchronised after the store, because they are addressed by the
		// remote page id taken from the reply.
		synchroniseLabels(page, pageManifest);
		return pageManifest;
	}

	/**
	 * Re-reads the remote page by title before storing. If its version differs from the recorded
	 * one, the mismatch is logged and remote edits are overwritten. For example, with a recorded
	 * version of 3 and a current remote version of 5, version 5 is sent.
	 */
	@Override
	public RemotePageManifest updatePage(final Page page, final RemotePageManifest remotePage) throws RemoteException {
		final RemotePageManifest currentRemotePage = getRemotePageManifest(page);
		if (currentRemotePage != null && !currentRemotePage.getVersion().equals(remotePage.getVersion())) {
			log.info("publishing page: " + page.getTitle() + " " + page.getIdAsString()
					+ " previous published version: " + remotePage.getVersion()
					+ " does not match current remote version: " + currentRemotePage.getVersion()
					+ " changes in remote page will be overwritten");
		}
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				Hashtable<String, String> pageStruct = new Hashtable<String, String>();
				pageStruct.put("id", remotePage.getPageId());
				if (remotePage.getParentId() != null) {
					pageStruct.put("parentId", remotePage.getParentId());
				}
				pageStruct.put("space", credentials.getRemoteSpaceKey());
				pageStruct.put("title", page.getTitle());
				pageStruct.put("content", page.getBodyAsString());
				pageStruct.put("modifier", credentials.getRemoteUserName());
				String version;
				// The current remote version is preferred. The recorded version is used only when
				// the title lookup found no current page.
				if (currentRemotePage != null) {
					version = currentRemotePage.getVersion();
				} else {
					version = remotePage.getVersion();
				}
				pageStruct.put("version", version);
				// The storePage reply is ignored here.
				call("confluence2.storePage", new Object[] { pageStruct });
				// read the page again so the returned manifest reflects the stored page
				return getRemotePageManifest(page);
			}
		};
		RemotePageManifest pageManifest =  (RemotePageManifest) wrappedDoRemotely(action);
		synchroniseLabels(page, pageManifest);
		return pageManifest;
	}

	/**
	 * Compares only global-namespace labels. For example, with local [a, b] and remote [b, c], "a"
	 * is added and "c" is removed. All additions go in one call as a comma-and-space separated
	 * string, while each removal is a separate call.
	 */
	protected void synchroniseLabels(final Page page, final RemotePageManifest remotePage) throws RemoteException {
		final List<Label> currentLabels = page.getLabels();
		List remoteLabelMaps = (List) wrappedDoRemotely(new Action() {

			@Override
			public Object doInAction() throws Exception {
				return call("confluence2.getLabelsById", new Object[] { remotePage.getPageId() });
			}
		});
		final List<String> remoteLabels = getGlobalLabelsFromRemoteList(remoteLabelMaps);
		final List<String> localLabels = getGlobalLabelsFromLocalList(currentLabels);

		final List<String> labelsToAdd = ListUtils.subtract(localLabels, remoteLabels);
		final List<String> labelsToRemove = ListUtils.subtract(remoteLabels, localLabels);
		wrappedDoRemotely(new Action() {

			@Override
			public Object doInAction() throws Exception {
				// The add call is skipped when nothing needs adding, so an empty name string is
				// never sent.
				if (!labelsToAdd.isEmpty())
					call("confluence2.addLabelByName", new Object[] { StringUtils.join(labelsToAdd, ", "), remotePage.getPageId() });
				for (String labelToRemove : labelsToRemove) {
					call("confluence2.removeLabelByName", new Object[] { labelToRemove, remotePage.getPageId()});
				}
				return null;
			}
		});
	}

	/**
	 * The page is removed first, and only then purged from trash by space key and id. Both steps
	 * share one action, so a failure in the purge still surfaces as RemoteException after the
	 * removal has happened.
	 */
	@Override
	public void removePage(final String spaceKey, final String pageId, final boolean purgeFromTrash) throws RemoteException {
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				call("confluence1.removePage", new Object[] { pageId });
				if (purgeFromTrash) {
					call("confluence2.purgeFromTrash", new Object[] { spaceKey, pageId });
				}
				return new Object();
			}
		};
		wrappedDoRemotely(action);
	}

	@Override
	public RemoteAttachmentManifest addAttachment(final String pageId, final Attachment attachment, final byte[] data)
			throws RemoteException {
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				Hashtable<String, String> attachmentStruct = new Hashtable<String, String>();
				attachmentStruct.put("fileName", attachment.getFileName());
				attachmentStruct.put("contentType", attachment.getContentType());
				// Every upload is sent with an empty comment.
				attachmentStruct.put("comment", "");
				Map remoteAttachment = (Map) call("confluence2.addAttachment", new Object[] { pageId, attachmentStruct, data });
				return makeAttachmentManifest(remoteAttachment);
			}
		};
		return (RemoteAttachmentManifest) wrappedDoRemotely(action);
	}

	/**
	 * The attachment id is ignored. An update is sent as another addAttachment call carrying the
	 * same file name and new data.
	 */
	@Override
	public RemoteAttachmentManifest updateAttachment(String pageId, Attachment attachment, String attachmentId, byte[] data)
			throws RemoteException {
		return addAttachment(pageId, attachment, data);
	}

	@Override
	public void deleteAttachment(final String pageId, final String filename) throws RemoteException {
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				call("confluence1.removeAttachment", new Object[] { pageId, filename });
				return null;
			}
		};
		wrappedDoRemotely(action);
	}

	/**
	 * A missing remote parent falls back to the remote space's "homepage" entry. The result may
	 * still be null if the space map has no such entry.
	 */
	private String getRemoteParentId(final Page page) throws RemoteException {
		if (page.getParent() == null) {
			return null;
		}
		String parentId = getRemotePageId(page.getParent());
		if (parentId != null) {
			return parentId;
		}
		Action action = new Action() {
			@Override
			public Object doInAction() throws Exception {
				Map space = (Map) call("confluence2.getSpace", new Object[] { credentials.getRemoteSpaceKey() });
				return space.get("homepage");
			}
		};
		return (String) wrappedDoRemotely(action);
	}

	/**
	 * Returns null for a null page or when no current remote page matches its title; otherwise
	 * returns the manifest's page id.
	 */
	private String getRemotePageId(Page page) throws RemoteException {
		if (page == null) {
			return null;
		}
		RemotePageManifest remotePage = getRemotePageManifest(page);
		if (remotePage == null) {
			return null;
		}
		return remotePage.getPageId();
	}

	/**
	 * Each reply value is cast to String. Missing keys leave the corresponding manifest fields
	 * null.
	 */
	private RemotePageManifest makePageManifest(final Map remotePage) {
		String title = (String) remotePage.get("title");
		String pageid = (String) remotePage.get("id");
		String url = (String) remotePage.get("url");
		String spaceKey = (String) remotePage.get("space");
		String parentId = (String) remotePage.get("parentId");
		String version = (String) remotePage.get("version");

		RemotePageManifest manifest = new RemotePageManifest(title, version);
		manifest.setPageId(pageid);
		manifest.setParentId(parentId);
		manifest.setUrl(url);
		manifest.setSpaceKey(spaceKey);

		return manifest;
	}

	/**
	 * Each map is expected to carry a "namespace" entry. Only entries whose namespace equals
	 * "global" contribute their "name" value.
	 */
	private List<String> getGlobalLabelsFromRemoteList(List<Map<String, String>> remoteList) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (Map<String, String> rm : remoteList) {
			if (rm.get("namespace").equals("global")) {
				returnList.add((String) rm.get("name"));
			}
		}
		return returnList;
	}

	/**
	 * Filters local labels with Namespace.isGlobal so they match the remote list, which also keeps
	 * only the global namespace.
	 */
	private List<String> getGlobalLabelsFromLocalList(List<Label> localLabels) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (Label label : localLabels) {
			if (Namespace.isGlobal(label)) {
				returnList.add(label.getName());
			}
		}
		return returnList;
	}

	/**
	 * An XML-RPC fault while listing is treated as "no attachments" and yields an empty array.
	 * Otherwise one manifest is built per returned map, in reply order.
	 */
	private RemoteAttachmentManifest[] getRemoteAttachmentManifests(String remotePageId) throws Exception {
		Vector remoteAttachments;
		try {
			remoteAttachments = (Vector) call("confluence1.getAttachments", new Object[] { remotePageId });
		} catch (org.apache.xmlrpc.XmlRpcException e) {
			if (log.isDebugEnabled()) {
				log.debug("Getting attachments for pageid (probably there are no attachments)" + remotePageId, e);
			}
			return new RemoteAttachmentManifest[0];
		}
		RemoteAttachmentManifest[] manifests = new RemoteAttachmentManifest[remoteAttachments.size()];
		int i = 0;
		for (Iterator iterator = remoteAttachments.iterator(); iterator.hasNext();) {
			Map remoteAttachment = (Map) iterator.next();
			manifests[i] = makeAttachmentManifest(remoteAttachment);
			i++;
		}
		return manifests;
	}

	/**
	 * The reply's "id" entry is passed as the first constructor argument and 0 as the third. The
	 * "fileSize" string must parse as an int.
	 */
	private RemoteAttachmentManifest makeAttachmentManifest(Map remoteAttachment) throws IOException {
		String pageid = (String) remoteAttachment.get("id");
		String filename = (String) remoteAttachment.get("fileName");
		String fileSize = (String) remoteAttachment.get("fileSize");
		return new RemoteAttachmentManifest(pageid, filename, 0, parseInt(fileSize));
	}

	/**
	 * Any parse failure, including a null value, becomes an IOException naming the value; for
	 * example "12a" gives "error parsing '12a' as int". The original exception is not attached.
	 */
	private int parseInt(final String value) throws IOException {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			throw new IOException("error parsing '" + value + "' as int");
		}
	}

	/**
	 * This is the single point where XmlRpcException from the action becomes RemoteException for
	 * the public methods.
	 */
	protected Object wrappedDoRemotely(Action action) throws RemoteException {
		try {
			return super.doRemotely(action);
		} catch (XmlRpcException ex) {
			throw new RemoteException(ex.getMessage(), ex.getThrowable());
		}

	}

	/**
	 * Get the remote page, null if it doesn't exist
	 */
	private Map getRemotePage(final Page localPage) throws Exception {
		// A page whose "current" entry is not "true" is reported as absent. An XML-RPC fault, such
		// as the one raised for an unknown title, is logged at debug level and also gives null.
		try {
			Map remotePage = (Map) call("confluence2.getPage", new Object[] { credentials.getRemoteSpaceKey(), localPage.getTitle() });
			if (remotePage == null || Boolean.TRUE.toString().equals(remotePage.get("current"))) {
				return remotePage;
			} else {
				return null;
			}
		} catch (org.apache.xmlrpc.XmlRpcException ex) {
			if (log.isDebugEnabled()) {
				log.debug("getting page (probably it doesn't exist)", ex);
			}
			return null;
		}
	}
}
