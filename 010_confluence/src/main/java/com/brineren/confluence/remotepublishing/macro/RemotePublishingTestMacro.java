/*
 * Checks that the remote publishing credentials on the render context work, and renders a
 * wiki-markup tip on success or a warning carrying the error message on failure. The credentials
 * come from a map held under a fixed render-context parameter. They are wrapped in UserCredentials
 * and passed to the manager's credential check together with the local page's space key. The
 * manager and sub-renderer are injected through setters and must be set before rendering.
 */
package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.RemotePublishingManager;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
import com.opensymphony.util.TextUtils;

import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class RemotePublishingTestMacro extends AbstractRemotePublishingNoBodyBaseMacro {

	private static final Logger 	log = Logger.getLogger(RemotePublishingTestMacro.class);
	private RemotePublishingManager remotePublishingManager;
	private SubRenderer subRenderer;
	
	public String doExecute(Map parameters, RenderContext renderContext) throws MacroException {
		// Other code must put this map on the render context before the macro runs. Without it the
		// macro throws instead of rendering a warning.
		final Map credMap = (Map) renderContext.getParam("com.brineren.workflow.properties.publishing");
		if(credMap == null)
			throw new MacroException("need to define remote publishing credentials");
		final UserCredentials cred = new UserCredentials(credMap);
		try {
			// The cast assumes rendering happens within a page context, so any other RenderContext
			// raises ClassCastException.
			remotePublishingManager.checkCredentials(new RemotePublishingConfiguration("", cred), ((PageContext) renderContext).getSpaceKey());
			// The remote-user clause appears only when a remote user name is set. For example, a
			// null or empty remote user leaves out "and that user ... exists".
			return subRenderer.render(
					"{tip:title=success!}" +
					"logged into " + 
					cred.getUrl() + 
					" as {{" + 
					cred.getLoginUserName() + 
					"}}, confirmed that the user can write into space _" + 
					cred.getRemoteSpaceKey() + 
					"_" +
					(TextUtils.stringSet(cred.getRemoteUserName()) ?
					" and that user {{" + 
					cred.getRemoteUserName() +
					"}} exists ": "") + 
					"{tip}",
					renderContext);
		} catch (final RemotePublishingException e) {
			// Only RemotePublishingException becomes a warning box. Any other exception propagates
			// to the renderer.
			return subRenderer.render("{warning}" + e.getMessage() + "{warning}",renderContext);
		}
	}
	
	@Override
	protected Logger getLogger() {
		return log;
	}

	public void setRemotePublishingManager(final RemotePublishingManager remotePublishingManager) {
		this.remotePublishingManager = remotePublishingManager;
	}

	@Override
	public void setSubRenderer(final SubRenderer subRenderer) {
		this.subRenderer = subRenderer;
	}
	
}
