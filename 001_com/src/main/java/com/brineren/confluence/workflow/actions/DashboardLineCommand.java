/*
 * Renders the dashboard workflow report as a command action. The framework gets the command from
 * createCommand, and when that command executes it renders the report macro through the action's
 * helper and swaps in a bean holding the output. Views read the result through getBean.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.service.AbstractServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.pages.actions.AbstractCommandAction;

public class DashboardLineCommand extends AbstractCommandAction {
	/**
	 * Until the command executes, this default bean has include false and a null body.
	 */
	private DashboardLineBean dashboardLineBean = new DashboardLineBean();


	@Override
	protected ServiceCommand createCommand() {
		return new DashboardLineServiceCommand();
	}

	
	public Object getBean() {
		return dashboardLineBean;
	}
	
	
	public class DashboardLineBean {
		boolean include;
		String body;
		
		public DashboardLineBean() {
		}
		
		public DashboardLineBean(String body) {
			this.include = true;
			this.body = body;
		}


		public boolean isInclude() {
			return include;
		}
		public String getBody() {
			return body;
		}
	}
	
	
	public class DashboardLineServiceCommand extends AbstractServiceCommand {

		protected void validateInternal(ServiceCommandValidator validator) {
		}
		/**
		 * Returns true unconditionally, so no permission check gates the render.
		 */
		protected boolean isAuthorizedInternal() {
			return true;
		}
	
		protected void executeInternal() {
			String value = DashboardLineCommand.this.getHelper().renderConfluenceMacro("{workflowreport:type=dashboard}");
			dashboardLineBean = new DashboardLineBean(value);
		}
	}

}
