/*
 * Holds the build-time configuration for one product variant and builds the ordered list of apps
 * shown to the user. Every per-product constant is an array literal with one slot per product,
 * indexed once at class initialisation by GW, so only the GW column takes effect in this build.
 * The injected instance keeps one list of Application objects: init fills it from the static
 * availability and license tables plus the apps stored in the UserProfile, addApp later inserts
 * report, voucher or questionaire apps at fixed positions, and getApps, getStartApps and
 * findItemForId read it. init must run before the readers, because the list stays null until then.
 */
package de.fentaro.gwx4;

import com.google.inject.Inject;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.provider.entity.details.Report;
import de.fentaro.gwx4.provider.entity.details.Voucher;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectExtra;

/**
 * Product specific configuration of this build and the list of apps it offers.
 * Every per-product array holds one value per product (GW, PIA, HV, CAMPUS, GW_X5)
 * and is indexed with the product of this build (GW).
 */
@ContextSingleton
public class Product {
	// product versions //
	static final int GW = 0, PIA = 1, HV = 2, CAMPUS = 3, GW_X5 = 4;
	/**
	 * Static, so it is shared by every instance; it only traces, at debug level, how init builds
	 * the app list.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(Product.class.getSimpleName());
//================== to be configured for each product ==================//
	public static final int PERMANENT_APPS_NUMBER = 9;
	public static final String GW_X3_PACKAGE = "de.fentaro.genesis";
	// the product of this build is GW
	public static final boolean IS_PIA = GW == PIA;
	public static final boolean IS_GW = GW == GW;
	public static final boolean IS_HV = GW == HV;
	public static final boolean IS_CAMPUS = GW == CAMPUS;
	public static final boolean IS_RUN_ON_PIA_SERVER = IS_PIA || IS_HV || IS_CAMPUS;
	public static final boolean IS_RUN_ON_GW_SERVER = IS_GW || GW == GW_X5;
	/**
	 * This and every following per-product array must keep its entries in the order GW, PIA, HV,
	 * CAMPUS, GW_X5 given by the constants above; the position is the only link to a product, so a
	 * value in the wrong slot silently configures a different product.
	 */
	public static final boolean TENANT_ON_SECOND = new boolean[] {
	    true,// GW
	    false,// PIA
	    false,// HV
            true,// CAMPUS
            true // GW_X5
	}[GW];
	public static final boolean HAS_PATH = new boolean[] { 
	    false, // GW
	    true, // PIA
	    true, // HV
            false, // CAMPUS
            false // GW_X5
	}[GW];
	public static final boolean HAS_WORKINGSTATUS = new boolean[] {
	    true, // GW
	    false, // PIA
	    false, // HV
            true, // CAMPUS
            true // GW_X5
	}[GW];
	public static final boolean NEED_CHECK_VERSION = new boolean[] { 
                true, // GW
                false, // PIA
                false, // HV
                true, // CAMPUS
                true // GW_X5
	}[GW];
	public static final boolean HAS_HOLIDAY = new boolean[] { 
	    true, // GW
	    false, // PIA
	    false, // HV
            false, // CAMPUS
            true // GW_X5
	}[GW];
	public static final boolean NEEDS_ETAG_FOR_IMAGE_UPLOAD = new boolean[] { 
	    false, // GW
	    true, // PIA
	    true, // HV
            false, // CAMPUS
            false // GW_X5
	}[GW];
        public static final boolean HAS_NOTES_FIELD = new boolean[] { 
            true,// GW
            false,// PIA
            false,// HV
            true,// CAMPUS
            true // GW_X5
        }[GW];
        public static final boolean HAS_APPOINTMENT_CATEGORY = new boolean[] { 
            true, // GW
            false, // PIA
            false, // HV
            false, // CAMPUS
            true // GW_X5
        }[GW];
	/**
	 * GW and GW_X5 carry the same value here, so both variants resolve to one folder name.
	 */
	public static final String FOLDER_NAME = new String[] { 
	    "CAS_xRM",// GW
	    "CAS_PIA",// PIA
	    "CAS_HV",// HV
            "CAS_CAMPUS", // CAMPUS
            "CAS_xRM" // GW_X5
	}[GW];
        /**
         * Each product has its own list of accepted server versions. The GW_X5 list repeats the
         * two GW entries after its own newest one.
         */
        public static final AppVersion[] supportedGWServers = new AppVersion[] {
            new AppVersion(14, 0, 0, 0, "de.fentaro.gwx4", "CAS genesisWorld X4"),
            new AppVersion(13, 0, 2, 0, "de.fentaro.gwx4", "CAS genesisWorld X3")
        };
        public static final AppVersion[] supportedPIAServers = new AppVersion[] { 
                new AppVersion(3, 2, 0, 20111117, "de.fentaro.pia", "CAS PIA")
        };
        public static final AppVersion[] supportedHVServers = new AppVersion[] { 
            new AppVersion(1, 1, 0, 19000101, "de.fentaro.pia", "CAS PIA")
        };
        public static final AppVersion[] supportedCAMPUSServers = new AppVersion[] { 
                new AppVersion(3, 2, 0, 20111117, "de.fentaro.pia", "CAS PIA")
        };
        public static final AppVersion[] supportedGWX5Servers = new AppVersion[] { 
            new AppVersion(15, 0, 0, 0, "de.fentaro.gwx5", "CAS genesisWorld X5"),
            new AppVersion(14, 0, 0, 0, "de.fentaro.gwx4", "CAS genesisWorld X4"),
            new AppVersion(13, 0, 2, 0, "de.fentaro.gwx4", "CAS genesisWorld X3")
        };
        /**
         * Picks a whole row, so SUPPORTED_SERVER_VERSIONS is the same array object as
         * supportedGWServers; its AppVersion fields are final, but its slots could still be
         * reassigned through either name.
         */
        public static final AppVersion[] SUPPORTED_SERVER_VERSIONS = new AppVersion[][] {
            supportedGWServers, supportedPIAServers, supportedHVServers, supportedCAMPUSServers, supportedGWX5Servers
        }[GW];
        
        public static final String DEF_USER_NAME = new String[] { 
            "Jane Doe", // GW 
            "Jane Doe", // PIA 
            "",       // HV 
            "123456", // CAMPUS 
            "Jane Doe" // GW_X5
        }[GW];
        public static final String DEF_PASSWORD = new String[] { 
            "",         // GW 
            "", // PIA 
            "",         // HV 
            "PLACEHOLDER_PASSWORD",   // CAMPUS
            ""          // GW_X5
   
        }[GW];        
        public static final String DEF_SERVER = new String[] { 
            "demo.host.example",         // GW 
            "login.host-b.example",   // PIA 
            "login.host-c.example",     // HV 
            "mobile.host-d.example", // CAMPUS
            "demo.host.example"           // GW_X5
        }[GW];
        public static final String DEF_PATH = new String[] { 
        	"", // GW
        	"pia", // PIA
        	"hv", // HV
            "",// CAMPUS
            ""// GW_X5
        }[GW];
        public static final String DEF_CLIENT = new String[] { 
                "", // GW 
                "sandbox124", // PIA
                "", // HV 
                "CAMPUSOFFICEV4DEMO_133_MOBIL", // CAMPUS
                ""           // GW_X5
                
        }[GW];
        /**
         * The port is kept as a string; for GW it is "80", paired with DEF_SSL false below.
         */
        public static final String DEF_PORT = new String[] { 
                "80",  // GW 
                "443", // PIA 
                "443", // HV 
                "8080", // CAMPUS
                "80" // GW_X5
        }[GW];
        public static final boolean DEF_SSL = new boolean[] { 
                false, // GW 
                true, // PIA 
                true, // HV 
                false, // CAMPUS
                false // GW_X5
        }[GW];

	// apps that are used by customers(False means unused), the index is the appId
	// each row: GW, PIA, HV, CAMPUS, GW_X5
	public static boolean[] HAS_APPLICATION = new boolean[] {
	    new boolean[] { true, true, true, true, true }[GW], // 0
	    new boolean[] { true, true, true, false, true }[GW], // 1
	    new boolean[] { true, true, true, true, true }[GW], // 2
	    new boolean[] { true, true, true, false, true }[GW], // 3
	    new boolean[] { true, true, true, false, true }[GW], // 4
	    new boolean[] { true, true, true, true, true }[GW], // 5
	    new boolean[] { true, true, false, false, true }[GW], // 6
	    new boolean[] { true, false, false, false, true }[GW], // 7
	    new boolean[] { true, true, true, false, true }[GW], // 8
	    new boolean[] { true, false, false, false, true }[GW], // 9
	    new boolean[] { true, false, false, false, true }[GW], // 10
	    new boolean[] { true, false, false, false, true }[GW], // 11
	    new boolean[] { false, false, false, true, false }[GW], // 12
	    new boolean[] { false, false, false, true, false }[GW], // 13
	    new boolean[] { false, false, false, true, false }[GW], // 14
	    new boolean[] { false, false, false, true, false }[GW], // 15
	    new boolean[] { false, false, false, true, false }[GW], // 16
	    new boolean[] { true, true, true, true, true }[GW], // 17
	};
	// licensed apps, the index is the appId
	// each row: GW, PIA, HV, CAMPUS, GW_X5
	public static boolean[] HAS_APP_LICENSE = new boolean[] {
	    new boolean[] { true, true, true, true, true }[GW], // 0
	    new boolean[] { true, true, true, true, true }[GW], // 1
	    new boolean[] { true, true, true, true, true }[GW], // 2
	    new boolean[] { true, true, true, true, true }[GW], // 3
	    new boolean[] { true, true, true, true, true }[GW], // 4
	    new boolean[] { true, true, true, true, true }[GW], // 5
	    new boolean[] { true, true, true, true, true }[GW], // 6
	    new boolean[] { true, true, true, true, true }[GW], // 7
	    new boolean[] { true, true, true, true, true }[GW], // 8
	    new boolean[] { false, true, true, true, false }[GW], // 9
	    new boolean[] { false, true, true, true, false }[GW], // 10
	    new boolean[] { false, true, true, true, false }[GW], // 11
	    new boolean[] { true, true, true, true, true }[GW], // 12
	    new boolean[] { true, true, true, true, true }[GW], // 13
	    new boolean[] { true, true, true, true, true }[GW], // 14
	    new boolean[] { true, true, true, true, true }[GW], // 15
	    new boolean[] { true, true, true, true, true }[GW], // 16
	    new boolean[] { true, true, true, true, true }[GW], // 17
	};

//========================================================================//
	@InjectExtra("IS_PHONE")
	private boolean isPhone;
	/**
	 * init reads the user's own apps from it, and addApp both queries it with hasApp and extends
	 * it.
	 */
	@Inject
	private UserProfile userProfile;
	/**
	 * Null until init runs; addApp does nothing while it is null, and the reading methods expect
	 * it to be set.
	 */
	private List<Application> apps;

	
	public void init(){
		logger.d("Product.init()");
		// A fresh list is built on every call, so calling init again drops apps that addApp
		// inserted but the profile does not return.
		apps = new ArrayList<Application>();
		// HAS_APP_LICENSE is indexed up to HAS_APPLICATION's length, so it must be at least as
		// long. For GW, ids 0 to 8 and 17 pass both checks (9 to 11 are unlicensed, 12 to 16
		// unavailable), giving ten apps with 17 last.
		for (int i = 0; i < HAS_APPLICATION.length; i++) {
		    logger.d("add APP: " + i + " = " + HAS_APPLICATION[i] + "," + HAS_APP_LICENSE[i]);
			if (HAS_APPLICATION[i] && HAS_APP_LICENSE[i]) {
				Application a = new Application(i);
				apps.add(a);
			}
		}

		if(userProfile.getApps() != null){
			ArrayList<Application> userApps = userProfile.getApps();
			for (Application app : userApps) {
				// Inserting at size-1 puts each user app just before the current last app, so app
				// 17 stays at the end; this needs the list to be non-empty.
				apps.add(apps.size()-1, app);
			}
			// move the user added apps 9, 10 and 11 in front of the last app
			int first = apps.size() - 1 - userApps.size();
			int has9 = userProfile.hasApp(9) ? 1 : 0;
			int has10 = userProfile.hasApp(10) ? 1 : 0;
			// Each of 9, 10 and 11 is swapped to first plus the number of lower ids present.
			// Continuing the example, has9 and has10 are 1; at i = 9 app 10 swaps with index 10,
			// giving ...8, 9, 10, 17, and at i = 10 app 10 swaps with itself.
			for (int i=0; i<apps.size(); i++){
                switch (apps.get(i).getAppId()){
				case 9:
					Collections.swap(apps, i, first);
					break;
                case 10:
                    Collections.swap(apps, i, first + has9);
                    break;
				case 11:
					Collections.swap(apps, i, first + has9 + has10);
					break;
                }
			}		
		}

	}
	/**
	 * Adds the app matching the given entity (Report, Voucher or Questionaire) to apps
	 * and to the user profile, if it is licensed.
	 * @param isLisencedApp
	 * @param e
	 */
	public void addApp(boolean isLisencedApp, BaseDetailsEntity e){
	    if(apps != null){
	        // The loop acts only at i = 9, 10 and 11, each at most once, so it amounts to choosing
	        // by entity type; any other entity type, or an unlicensed app, adds nothing.
	        for (int i = 0; i < HAS_APPLICATION.length; i++) {
	            if(i == 9 && e instanceof Report && isLisencedApp){
	                Application app = new Application(i);
	                // Index 9 is the slot right after apps 0 to 8 from init, so a report app
	                // always lands ahead of any voucher or questionaire app.
	                apps.add(9, app);
	                userProfile.addApp(app);
	            }
	            else if(i == 10 && e instanceof Voucher && isLisencedApp){
	                Application app = new Application(i);
	                // hasApp is asked before userProfile.addApp, so it reflects only earlier
	                // additions; the voucher goes right after the report app when one exists,
	                // otherwise into slot 9.
	                if(userProfile.hasApp(9)) {
	                    apps.add(10, app);
	                }
	                else {
	                    apps.add(9, app);
	                }
	                userProfile.addApp(app);
	            }
	            else if(i == 11 && e instanceof Questionaire && isLisencedApp){
	                Application app = new Application(i);
	                // The questionaire app goes after both report and voucher (11), after
	                // whichever one of them exists (10), or into slot 9 when neither exists.
	                if(userProfile.hasApp(9) && userProfile.hasApp(10)) apps.add(11, app);
	                else if(!userProfile.hasApp(9) && !userProfile.hasApp(10)) apps.add(9, app);
	                else apps.add(10, app);
	                userProfile.addApp(app);
	            }
	        }
	    }
    }

	public List<Application> getApps() {	
		return apps;
	}
	public List<Application> getStartApps(){
		// A new list is returned on each call, so changing it does not touch apps.
		List<Application> startApps = new ArrayList<Application>();
		for (Application app : apps) {
			// Ids 0, 1, 5 and 6 are kept in the order they have in apps, not in numeric order.
			if (app.getAppId()==0 ||
                app.getAppId()==1 ||
				app.getAppId()==6 ||
                app.getAppId()==5) {
				startApps.add(app);
			}
			}			
		return startApps;
	}

	/**
	 * Static and fixed; 0 is also the first app init adds for GW.
	 */
	public static int getDefaultAppId() {
		return 0;
	}

	/**
	 * Gets the item for a given id
	 * 
	 * @param selectedAppId
	 *            The id to find.
	 * @return The Application if found; null otherwise.
	 */
	public Application findItemForId(int selectedAppId) {
		Application application = null;
		// A linear scan that returns the first app with the id, so any later duplicate is never
		// found; it relies on init having built the list.
		for (int i = 0; i < getApps().size(); i++) {
			application = getApps().get(i);
			if (application.getAppId() == selectedAppId)
				return application;
		}
		// Reached when nothing matches, including an empty list, so the result is null.
		return application = null;
	}

    /**
     * An immutable minimum server version plus the package and display name tied to it; every
     * field is final and set once in the constructor, in argument order.
     */
    public static class AppVersion{

        public final int minProductVersion;
        public final int minMajor;
        public final int minMinor;
        public final int minBuildDateint;
        public final String packageName;
        public final String appName;

        public AppVersion(int minProductVersion, int minMajor, int minMinor, int minBuildDateint, String packageName, String appName) {
            this.minProductVersion = minProductVersion;
            this.minMajor = minMajor;
            this.minMinor = minMinor;
            this.minBuildDateint = minBuildDateint;
            this.packageName = packageName;
            this.appName = appName;
        }

    }

}
