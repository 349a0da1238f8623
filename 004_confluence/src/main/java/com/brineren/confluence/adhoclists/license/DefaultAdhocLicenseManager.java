/*
 * Works out the plugin's licence state from the plugin license manager and turns it into a status
 * enum, an HTML status message and a few licence figures. getLicenseStatus maps the current
 * licence and its error to a LicenseStatus. isLicensed and getPluginLicenseStatus go through
 * getCachedLicenseStatus, which keeps an active status for CACHE_TTL_MS and queries again on every
 * call while the status is inactive. PluginLicenseStatus builds its message at construction
 * through makeLicenseStatusMessage, using localized texts and a link to the plugin management
 * page. Development mode is fixed once in the constructor from two system properties and the
 * Confluence licence type.
 */
package com.brineren.confluence.adhoclists.license;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.license.LicenseType;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAdhocLicenseManager implements AdhocLicenseManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultAdhocLicenseManager.class);

	/**
	 * Five days in milliseconds (5*24*3600*1000 = 432,000,000, within int range before widening to
	 * long); an evaluation licence expiring inside this window gets the about-to-expire message.
	 */
	public static long ABOUT_TO_EXPIRE_OFFSET_MS = 5*24*3600*1000;
	
	// License status cache period 1 hour
	private int CACHE_TTL_MS = 3600*1000;
	
	protected final PluginLicenseManager licenseManager;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;
    /**
     * Set only in the constructor, so later changes to the system properties or the Confluence
     * licence are not seen.
     */
    private final boolean developmentInstance;

    // cache only active licenses in order to rapidly become aware of changed licensing
    private CachedLicenseStatus cachedLicenseStatus = null;
    
    public DefaultAdhocLicenseManager(PluginLicenseManager licenseManager, ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
        this.licenseManager = licenseManager;
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.developmentInstance = checkDevelopmentMode();
    }

	@Override
	public boolean isDevelopmentInstance() {
		return developmentInstance;
	}

	@SuppressWarnings("deprecation")
	private boolean checkDevelopmentMode() {
        boolean isDevelopmentMode = false;
        
		// Boolean.parseBoolean accepts only "true", ignoring case, so an unset property or any
		// other value counts as false; all three checks must hold for development mode.
		boolean isAtlassianDevMode = Boolean.parseBoolean(System.getProperty("atlassian.dev.mode", "false"));
		boolean isBrinerenDevMode = Boolean.parseBoolean(System.getProperty("brineren.dev", "false"));
		boolean isConfluenceDevLicence = checkConfluenceDevLicence();
		
		if (isAtlassianDevMode && isBrinerenDevMode && isConfluenceDevLicence) {
			isDevelopmentMode = true;
		}
        
		return isDevelopmentMode;
    }

	@SuppressWarnings("deprecation")
	private boolean checkConfluenceDevLicence() {
		boolean isConfluenceDevLicence = false;
		// Reads the Confluence product licence through the legacy static license manager; a
		// missing licence or licence type leaves the result false.
		License confluenceLicense = LicenseManager.getInstance().getLicense("CONF");
		if (confluenceLicense != null) {
			LicenseType licenseType = confluenceLicense.getLicenseType();
			if (licenseType != null) {
				com.atlassian.extras.api.LicenseType type = com.atlassian.extras.api.LicenseType.valueOf(licenseType.getNewLicenseTypeName());
				// Only the DEVELOPER and TESTING licence types count as development licences.
				if (com.atlassian.extras.api.LicenseType.DEVELOPER.equals(type) || com.atlassian.extras.api.LicenseType.TESTING.equals(type)) {
					isConfluenceDevLicence = true;
				}
			}
		}
		return isConfluenceDevLicence;
	}

	public Option<PluginLicense> getLicense()
    {
        return licenseManager.getLicense();
    }
    
    public URI getPluginManagementUri()
    {    	
        final String pluginKey = licenseManager.getPluginKey();
        // Appends the plugin management servlet path with the plugin key as its manage fragment to
        // the base URL; normalize() collapses redundant path segments.
        return URI.create(applicationProperties.getBaseUrl(UrlMode.AUTO) + "/plugins/servlet/upm?fragment=manage/" + pluginKey).normalize();
    }

    /**
     * Check is the plugin currently licensed.
     */
	@Override
    public boolean isLicensed() {
    	// Uses the cached status, so an active result can be up to CACHE_TTL_MS old, and an
    	// evaluation licence counts as licensed here.
    	return getCachedLicenseStatus().isActive();
    }

    @Override
    public PluginLicenseStatus getPluginLicenseStatus() {
    	// The wrapper builds its HTML message on construction, so each call renders the message
    	// anew.
    	return new PluginLicenseStatus(getCachedLicenseStatus());
    }
    
	@Override
    public LicenseStatus getLicenseStatus() {
		try {
			if (getLicense().isDefined()) {
				PluginLicense pluginLicense = getLicense().get();
				// A licence error takes precedence over the evaluation and validity flags: expired
				// and any unlisted error map to EXPIRED, version mismatch to MAINTENANCE_EXPIRED
				// and user mismatch to USER_MISMATCH.
				if (pluginLicense.getError().isDefined()) {
					LicenseError licenseError = pluginLicense.getError().get();
					if (licenseError == LicenseError.EXPIRED) {
						return LicenseStatus.EXPIRED;
					} else if (licenseError == LicenseError.VERSION_MISMATCH) {
						return LicenseStatus.MAINTENANCE_EXPIRED;
					} else if (licenseError == LicenseError.USER_MISMATCH) {
						return LicenseStatus.USER_MISMATCH;
					} else {
						return LicenseStatus.EXPIRED;
					}
				} else {
					// Evaluation is checked before validity, so an error-free evaluation licence
					// reports EVALUATION even when it is valid.
					if (pluginLicense.isEvaluation()) {
						return LicenseStatus.EVALUATION;
					}
					if (pluginLicense.isValid()) {
						return LicenseStatus.LICENSED;
					} else {
						return LicenseStatus.NO_LICENSE;
					}
				}
			} else {
				return LicenseStatus.NO_LICENSE;
			}
		} catch (Exception ex) {
			// Any exception while reading the licence yields NOT_AVAILABLE instead of propagating.
			log.error("", ex);
			return LicenseStatus.NOT_AVAILABLE;
		}
    }
    
    
    public int getDaysLeft(PluginLicense license) {
    	long msLeft = license.getExpiryDate().get().getMillis() - now().getTime();
    	// Divides by CACHE_TTL_MS*24, which with the default one-hour TTL is one day; integer
    	// division truncates toward zero, e.g. 3.5 days left gives 3, and an expiry already passed
    	// gives zero or less.
    	return (int) (msLeft / (CACHE_TTL_MS * 24));
    }
    
    /**
     * @return currently installed (running) plugin version.
     */
    @Override
    public String getCurrentVersion() {
    	// Looks the plugin up by the licence manager's plugin key and returns its running version.
    	return pluginAccessor.getPlugin(licenseManager.getPluginKey()).getPluginInformation().getVersion();
    }

    @Override
    public String getAppKey() {
    	return licenseManager.getPluginKey();
    }

	@Override
	public int getLicensedUsers() {
		if (licenseManager.getLicense().isDefined()) {
			// Returns the licence's edition value as the user count; without a licence the count
			// is 0.
			return licenseManager.getLicense().get().getEdition().get();
		} else {
			return 0;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getLicensedConfluenceUsers() {
		License license = LicenseManager.getInstance().getLicense("CONF");
		// Reads the user count from the Confluence product licence through the legacy static
		// manager.
		return license.getUsers();
	}

	/**
	 * Lets subclasses change the cache lifetime; the new value applies to cache entries created
	 * afterwards and also to getDaysLeft's divisor.
	 */
	protected void setCACHE_TTL_MS(int cACHE_TTL_MS) {
		CACHE_TTL_MS = cACHE_TTL_MS;
	}

	private void checkLicenseStatusCacheExpiry() {
		if (cachedLicenseStatus != null) {
	        // An entry is dropped once its expiry is strictly before the current time, which
	        // forces a fresh lookup.
	        if( cachedLicenseStatus.licenseStatusCacheExpiry.before(now()) ) {
	            cachedLicenseStatus = null;
	        } 
		}
	}

    /**
     * Check if the License is about to expire.
     * The comparison is made with {@link #ABOUT_TO_EXPIRE_OFFSET_MS}
     *  
     * @return TRUE if the license is about to expire.
     */
	private boolean isAboutToExpire(PluginLicense license) {
		// True when the expiry minus five days is at or before now; e.g. an expiry three days away
		// gives true, a past expiry also gives true, and a null licence gives false.
		return (license != null) && (license.getExpiryDate().get().getMillis() - ABOUT_TO_EXPIRE_OFFSET_MS <= now().getTime()); 
	}
	
	private LicenseStatus getCachedLicenseStatus() {
		// Expiry is checked first so that a stale active entry is refreshed. A missing entry is
		// refilled for a full TTL, while an inactive entry is queried again on every call and
		// stored with an expiry of now, so it never outlives the next check.
		checkLicenseStatusCacheExpiry();
        if (cachedLicenseStatus == null) {
            cachedLicenseStatus = new CachedLicenseStatus(getLicenseStatus());
        } else if (!cachedLicenseStatus.licenseStatus.isActive()) {
            cachedLicenseStatus= new CachedLicenseStatus(getLicenseStatus(), now());
        }
        return cachedLicenseStatus.licenseStatus;
    }
    
	/**
	 * Single source of the current time for the expiry and day calculations.
	 */
	private Date now() {
		return new Date();
	}
	
    /**
     * LICENSED gives no message; NO_LICENSE and EXPIRED get their key with the management link;
     * EVALUATION gets a message only inside the about-to-expire window, using the day count when
     * positive and the zero-day key otherwise; MAINTENANCE_EXPIRED adds the running version and
     * USER_MISMATCH adds both user counts. Other statuses, and any exception, fall through to the
     * NOT_AVAILABLE text.
     */
    private String makeLicenseStatusMessage(LicenseStatus status) {
		try {
			if (status == LicenseStatus.LICENSED) {
				return ""; //Nothing to say
			} else {
				String upmUrl = getPluginManagementUri().toString();
				if (status == LicenseStatus.NO_LICENSE || status == LicenseStatus.EXPIRED) {
					return getText(status.getMessageKey(), upmUrl);
				} else if (status == LicenseStatus.EVALUATION) {
					if (licenseManager.getLicense().isDefined()) {
						PluginLicense license = licenseManager.getLicense().get();
						if (isAboutToExpire(license)) {
							int days = getDaysLeft(license);
							if (days > 0) {
								return getText("adhoclists.license.abouttoexpire", Integer.toString(days), upmUrl);
							} else {
								return getText("adhoclists.license.abouttoexpire.0", upmUrl);
							}
						} else {
							return "";
						}
					} else {
						return "";
					}
				} else if (status == LicenseStatus.MAINTENANCE_EXPIRED) {
					return getText(status.getMessageKey(), getCurrentVersion(), upmUrl);
				} else if (status == LicenseStatus.USER_MISMATCH) {
					return getText(status.getMessageKey(), Integer.toString(getLicensedUsers()), Integer.toString(getLicensedConfluenceUsers()), upmUrl);
				}
			}
		} catch (Exception ex) {
			log.error("", ex);
	    }
		return getText(LicenseStatus.NOT_AVAILABLE.getMessageKey());
    }
    
	/**
	 * Looks up the localized text for the key through Confluence's static action text lookup, with
	 * params filling its placeholders.
	 */
	private String getText(String key, String... params) {
		return ConfluenceActionSupport.getTextStatic(key, params);
	}
	
	/**
	 * Inner class, so it reads the outer CACHE_TTL_MS and now(); the one-argument constructor sets
	 * the expiry to now plus the TTL, and the two-argument one takes the expiry given.
	 */
	public class CachedLicenseStatus {
		private LicenseStatus licenseStatus = null;
	    private Date licenseStatusCacheExpiry;

		public CachedLicenseStatus(LicenseStatus licenseStatus) {
			super();
			this.licenseStatus = licenseStatus;
			licenseStatusCacheExpiry = new Date(now().getTime() + CACHE_TTL_MS);
		}
		
		public CachedLicenseStatus(LicenseStatus licenseStatus, Date licenseStatusCacheExpiry) {
			super();
			this.licenseStatus = licenseStatus;
			this.licenseStatusCacheExpiry = licenseStatusCacheExpiry;
		}
	}

    public class PluginLicenseStatus {
    	LicenseStatus licenseStatus;
    	String statusMessageHtml;
    	
    	public PluginLicenseStatus(LicenseStatus licenseStatus) {
			super();
			this.licenseStatus = licenseStatus;
			statusMessageHtml = makeLicenseStatusMessage(licenseStatus);
		}
    	
		/**
		 * True only for LICENSED, unlike the outer isLicensed, which also accepts EVALUATION.
		 */
		public boolean isLicensed() {
			return licenseStatus == LicenseStatus.LICENSED;
		}

		public LicenseStatus getLicenseStatus() {
			return licenseStatus;
		}
		
		public String getStatusMessageHtml() {
			return statusMessageHtml;
		}
    }
	
}
