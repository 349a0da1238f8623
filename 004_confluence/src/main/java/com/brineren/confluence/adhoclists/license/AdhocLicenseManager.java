/*
 * Declares the licence queries: a licensed flag, a status enum with message keys, the detailed
 * plugin status, the current version, licensed user counts for the plugin and for Confluence, the
 * app key and a development-instance flag.
 */
package com.brineren.confluence.adhoclists.license;

public interface AdhocLicenseManager {
	public enum LicenseStatus {
		LICENSED(""),
		EVALUATION("adhoclists.license.evaluation"),
		NO_LICENSE("adhoclists.license.unlicensed"),
		EXPIRED("adhoclists.license.expired"),
		MAINTENANCE_EXPIRED("adhoclists.license.maintenanceexpired"),
		USER_MISMATCH("adhoclists.license.usermismatch"),
		NOT_AVAILABLE("plugin.license.storage.admin.plugin.unavailable");
		
		private String messageKey;
		
		LicenseStatus(String messageKey) {
			this.messageKey = messageKey;
		}
		
		public String getMessageKey() {
			return messageKey;
		}
		
		/**
		 * Both LICENSED and EVALUATION count as active; every other status, including
		 * NOT_AVAILABLE, does not.
		 */
		public boolean isActive() {
			return this == LICENSED || this == EVALUATION; 
		}
	};

	boolean isLicensed();

    DefaultAdhocLicenseManager.PluginLicenseStatus getPluginLicenseStatus();
    
    LicenseStatus getLicenseStatus();
    
    String getCurrentVersion();
    
    int getLicensedUsers();

	int getLicensedConfluenceUsers();

	String getAppKey();
	
	boolean isDevelopmentInstance();
	
}
