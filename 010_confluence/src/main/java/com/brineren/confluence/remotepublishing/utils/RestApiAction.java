/*
 * Lists the relative URL paths used for calls to a remote Confluence, each meant to be appended to
 * the base URL. Each path is a template with numbered placeholders such as {0} and {1}, which
 * callers fill in after reading it through getUrl. Several constants share the same path, so the
 * HTTP method must come from the caller.
 */
package com.brineren.confluence.remotepublishing.utils;

public enum RestApiAction {	  
	LOGIN("/login.action"),
	LOGOUT("/logout.action"),
	CREATE_CONTENT("/rest/api/content/"),
	UPDATE_CONTENT("/rest/api/content/{0}"),
	
	CONTENT_EXIST("/rest/api/content?spaceKey={0}&title={1}"),
	CONTENT_INFO("/rest/api/content/{0}"),
	CONTENT_ANCESTORS("/rest/api/content/{0}?expand=ancestors"),
	HOME_PAGE("/rest/api/content?spaceKey={0}&expand=homepage"),
	CONTENT_VERSION("/rest/api/content?spaceKey={0}&title={1}&expand=version"),
	DELETE_CONTENT("/rest/api/content/{0}"),
	REMOVE_FROM_TRASH("/rest/api/content/{0}?status=trashed"),
	ADD_LABEL("/rest/api/content/{0}/label"),
	GET_LABEL("/rest/api/content/{0}/label"),
	REMOVE_LABEL("/rest/api/content/{0}/label/{1}"),
	CREATE_ATTACHMENT("/rest/api/content/{0}/child/attachment"),
	UPDATE_ATTACHMENT_PROPERTIES("/rest/api/content/{0}/child/attachment/{1}"),
	UPDATE_ATTACHMENT_DATA("/rest/api/content/{0}/child/attachment/{1}/data"),
	/**
	 * A paged listing: {1} is the start offset and {2} the page size.
	 */
	CONTENT_ATTACHMENTS("/rest/api/content/{0}/child/attachment?start={1}&limit={2}"),
	ATTACHMENT_VERSION("/rest/api/content/{0}/child/attachment?filename={1}&expand=version"),
	/**
	 * A page display path rather than a REST resource.
	 */
	CHECK_SPACE("/display/{0}"),
	/**
	 * The template ends at "atl_token=" with no value after it.
	 */
	MOVE_PAGE("/pages/movepage.action?pageId={0}&position={1}&targetId={2}&atl_token=");
	
	private final String url;
	
	RestApiAction(final String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
