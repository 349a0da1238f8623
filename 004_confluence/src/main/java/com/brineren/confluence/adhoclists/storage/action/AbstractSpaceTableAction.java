/*
 * Base for actions that show one table of a space: it turns the request's type text into a Type,
 * keeps the requested table name, and works out whether the current user may administer.
 * Subclasses set the type and name before running, then read the permission flags while building
 * the view. NamedTable entries describe each table offered to the user and which one is selected.
 * Admin rights also depend on the injected license manager, so the licenseManager setter must run
 * first.
 */
package com.brineren.confluence.adhoclists.storage.action;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.license.PluginLicenseAware;

public abstract class AbstractSpaceTableAction extends AbstractSpaceAction implements SpaceAware, PluginLicenseAware
{
	public enum Type
	{
		POPULAR_LABELS("popularlabels"), PAGES("pages"), CUSTOM("custom"), NEW("new"), EDIT("edit");

		String name;

		private Type(String name)
		{
			this.name = name;
		}

		/**
		 * Matches case-insensitively against each constant's token. Anything unmatched, including
		 * null, gives POPULAR_LABELS. For example, "Custom" gives CUSTOM and "foo" gives
		 * POPULAR_LABELS.
		 */
		static Type parse(String name)
		{
			for (Type type : Type.values())
			{
				if (type.name.equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return Type.POPULAR_LABELS;
		}
	}

	public static class NamedTable
	{
		String name;
		Type type;
		boolean current;

                public NamedTable(String name, Type type, boolean current) 
                {
                    this.name = name;
                    this.type = type;
                    this.current = current;
                }
                
                public NamedTable(String spaceKey, String name, Type type, boolean current)
		{
			this.name = name;
			this.type = type;
			this.current = current;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Returns the lowercase token, such as "popularlabels", rather than the enum constant
		 * name.
		 */
		public String getType()
		{
			return type.name;
		}

		public boolean isCurrent()
		{
			return current;
		}

		/**
		 * Only custom tables can be edited. The popular-labels table and the other types are not.
		 */
		public boolean isEditable()
		{
			return type == Type.CUSTOM;
		}
	}
	
        protected AdhocLicenseManager licenseManager;
	protected Type type;
	protected NamedTable currentTable;
	protected String name;

	public boolean isCanAdmin()
	{
		// Needs a valid license and also either global administrator rights or ADMINISTER on the
		// current space. A user without a license is never an admin here.
		return licenseManager.isLicensed() && (permissionManager.isConfluenceAdministrator(getAuthenticatedUser()) || permissionManager.hasPermission(getAuthenticatedUser(),
			Permission.ADMINISTER, getSpace()));
	}

	@Override
	public boolean isSpaceRequired()
	{
		return true;
	}

	@Override
	public boolean isViewPermissionRequired()
	{
		return true;
	}

	/**
	 * Bound from the request, so an unknown value quietly becomes POPULAR_LABELS rather than
	 * failing.
	 */
	@ParameterSafe
	public void setType(String name)
	{
		this.type = Type.parse(name);
	}

	/**
	 * Returns the enum constant name, such as "POPULAR_LABELS", unlike NamedTable.getType, which
	 * returns the lowercase token.
	 */
	public String getType()
	{
		return this.type.toString();
	}

	public NamedTable getCurrentTable()
	{
		return currentTable;
	}

	@ParameterSafe
	public void setName(String name)
	{
		this.name = name;
	}

    /**
     * False only when the type is NEW, so a type that was never set counts as true.
     */
    public boolean isCanAdd() 
    {
        return type != Type.NEW; 
    }

    @Override
    public AdhocLicenseManager getLicenseManager()
    {
        return licenseManager;
    }    

	public void setLicenseManager(AdhocLicenseManager licenseManager) 
    {
        this.licenseManager = licenseManager;
    }

}
