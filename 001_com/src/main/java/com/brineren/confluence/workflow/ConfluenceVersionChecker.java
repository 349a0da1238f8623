/*
 * Tells whether the running Confluence build is at or past a given release by parsing the build
 * number reported by the bootstrap manager and comparing it with fixed build constants. Each isPre
 * method is the plain negation of its OrLater partner. The bootstrap manager is looked up lazily
 * and cached in a static field shared by every check.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.setup.BootstrapManager;
import com.brineren.confluence.util.PluginContainerManager;

public class ConfluenceVersionChecker
{

	public static final int CONFLUENCE_BUILD_6_10 = 7702;
	public static final int CONFLUENCE_BUILD_6_8 = 7701;
	public static final int CONFLUENCE_BUILD_6_6 = 7502;
	public static final int CONFLUENCE_BUILD_6_2 = 7111;
	public static final int CONFLUENCE_BUILD_6_0 = 7101;
	public static final int CONFLUENCE_BUILD_5_10 = 6441;

	private static BootstrapManager bootstrapManager;

	public static boolean isConfluence610OrLater()
	{
		// parseInt throws NumberFormatException if the build string is not an integer; for build
		// "7701" this returns false, while isConfluence68OrLater returns true.
		return Integer.parseInt(getBootstrapManager().getBuildNumber()) >= CONFLUENCE_BUILD_6_10;
	}

	public static boolean isPreConfluence610()
	{
		return !isConfluence610OrLater();
	}

	public static boolean isConfluence68OrLater()
	{
		return Integer.parseInt(getBootstrapManager().getBuildNumber()) >= CONFLUENCE_BUILD_6_8;
	}

	public static boolean isPreConfluence68()
	{
		return !isConfluence68OrLater();
	}

	public static boolean isConfluence66OrLater()
	{
		return Integer.parseInt(getBootstrapManager().getBuildNumber()) >= CONFLUENCE_BUILD_6_6;
	}

	public static boolean isPreConfluence66()
	{
		return !isConfluence66OrLater();
	}

	public static boolean isConfluence62OrLater()
	{
		return Integer.parseInt(getBootstrapManager().getBuildNumber()) >= CONFLUENCE_BUILD_6_2;
	}

	public static boolean isPreConfluence62()
	{
		return !isConfluence62OrLater();
	}

	public static boolean isConfluence60OrLater()
	{
		return Integer.parseInt(getBootstrapManager().getBuildNumber()) >= CONFLUENCE_BUILD_6_0;
	}

	public static boolean isPreConfluence60()
	{
		return !isConfluence60OrLater();
	}

	public static BootstrapManager getBootstrapManager()
	{
		// The lookup runs again on a later call only while the cached value is still null.
		if (bootstrapManager == null)
		{
			bootstrapManager = PluginContainerManager.getComponent("bootstrapManager", BootstrapManager.class);
		}
		return bootstrapManager;
	}
}
