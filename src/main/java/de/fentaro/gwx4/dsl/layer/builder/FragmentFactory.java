/*
 * Static factory methods that capture the arguments for each screen fragment in a builder command
 * and create the fragment only when build() is called. Each method makes an anonymous subclass of
 * one builder syntax type and stores its arguments in that builder's Bundle under the private keys
 * below. build() reads them back to call the fragment's newInstance or init. Methods that depend
 * on the kind of object delegate to the static gwObjectTypeForFragmentFactory, which must be
 * assigned before they run, and some builders also copy that object into their Bundle when
 * created.
 */
package de.fentaro.gwx4.dsl.layer.builder;

import android.content.Context;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.FragmentBuilderCommand;
import de.fentaro.gwx4.dsl.layer.syntax.CalendarFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.CockpitFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.DashboardFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.DossierFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.EditFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NoDossierFragmentBuilder;
import de.fentaro.gwx4.fragment.CalendarListFragment;
import de.fentaro.gwx4.fragment.CalendarPagerFragment;
import de.fentaro.gwx4.fragment.CockpitFragment;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.DashboardFragment;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.EmptyFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.categories.BaseCategoriesFragment;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx4.fragment.details.CampusModuleDetailsFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.util.UniqueStringFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FragmentFactory {

    /**
     * The ObjectType that creates the builders for the delegating factory
     * methods of this class.
     */
    public static ObjectType gwObjectTypeForFragmentFactory;
	
    /**
     * All keys come from this one factory in declaration order. Builders rely on them being
     * distinct, because every argument of a builder shares one Bundle.
     */
    private static final UniqueStringFactory uniqueStrings = new UniqueStringFactory();

    private static final String KEY_OBJECTTYPE = uniqueStrings.next();
    private static final String KEY_LAYERNAME = uniqueStrings.next();
    private static final String KEY_SELECTEDPOS = uniqueStrings.next();
    private static final String KEY_VIEWID = uniqueStrings.next();
    private static final String KEY_DATE = uniqueStrings.next();
    private static final String KEY_FIRST = uniqueStrings.next();
    private static final String KEY_GGUID = uniqueStrings.next();
    private static final String KEY_PARENTGGUID = uniqueStrings.next();
    private static final String KEY_VISIBLEPAGE = uniqueStrings.next();
    private static final String KEY_PARENTTYPE = uniqueStrings.next();
    private static final String KEY_SEARCHEXP = uniqueStrings.next();
    private static final String KEY_VIEWNAME = uniqueStrings.next();
    private static final String KEY_VISIBLEPAGE2 = uniqueStrings.next();
    private static final String KEY_ISHOLIDAY = uniqueStrings.next();
    private static final String KEY_HINTTEXT = uniqueStrings.next();
    private static final String KEY_USERGGUID = uniqueStrings.next();
    private static final String KEY_EXAMGGUID = uniqueStrings.next();
    private static final String KEY_ALLPARTICIPANTS = uniqueStrings.next();
    private static final String KEY_PARTICIPANTS = uniqueStrings.next();
    private static final String KEY_GGUIDS = uniqueStrings.next();
    private static final String KEY_SELECTEDNAME = uniqueStrings.next();
    private static final String KEY_LEFT = uniqueStrings.next();
    private static final String KEY_APPID_HIGHLIGHT = uniqueStrings.next();
    private static final String KEY_APPID_OPEN = uniqueStrings.next();
    private static final String KEY_START_DATE = uniqueStrings.next();
    private static final String KEY_END_DATE = uniqueStrings.next();
    private static final String KEY_DISPLAYED_DAYS = uniqueStrings.next();
    private static final String KEY_FILTER = uniqueStrings.next();

    /**
     * Each details overload fills in defaults: isHoliday false, contactType 1, and no timestamps.
     * All of them end in the five-argument form.
     */
    public static MainFragmentBuilder details(Gguid gguid) {
	return details(gguid, false, 1);
    }

    public static MainFragmentBuilder details(Gguid gguid, boolean isHoliday) {
	return details(gguid, isHoliday, 1);
    }

    public static MainFragmentBuilder details(Gguid gguid, int contactType) {
	return details(gguid, false, contactType);
    }

    public static MainFragmentBuilder details(Gguid gguid, boolean isHoliday,
	    int contactType) {
	return details(gguid, isHoliday, contactType, null, null);
    }

    public static MainFragmentBuilder details(Gguid gguid, boolean isHoliday,
	    int contactType, Long startTimestamp, Long endTimestamp) {
	// Throws NullPointerException if gwObjectTypeForFragmentFactory has not been assigned. The
	// object type decides which builder comes back.
	return gwObjectTypeForFragmentFactory.createDetailFragmentBuilder(gguid,
		isHoliday, contactType, startTimestamp, endTimestamp);
    }

    /**
     * Only the gguid is stored. Every other newInstance argument is a fixed false or null.
     */
    public static MainFragmentBuilder appointmentDetails(Gguid gguid) {
	FragmentBuilderCommand result = new MainFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return AppointmentDetailsFragment.newInstance(false, getGguid(
				KEY_GGUID).idAsText, null, false, null, null, null, null);
	    }
	};
	result.put(KEY_GGUID, gguid);
	return (MainFragmentBuilder) result;
    }

    /**
     * The boxed timestamps are stored with put as Long objects and read with getLong, which
     * accepts them because the Bundle keeps the Long.
     */
    public static MainFragmentBuilder appointmentDetails(Gguid gguid, boolean isHoliday,
    	    Long startTimestamp, Long endTimestamp) {
    	FragmentBuilderCommand result = new MainFragmentBuilder() {
    	    @Override
    	    public FragmentBase build() {
    		return AppointmentDetailsFragment.newInstance(false, getGguid(
			KEY_GGUID).idAsText, null, getBoolean(KEY_ISHOLIDAY),
			null, null, getLong(
				KEY_START_DATE), getLong(KEY_END_DATE));
    	    }
    	};
    	result.put(KEY_GGUID, gguid);
	result.put(KEY_ISHOLIDAY, isHoliday);
	result.put(KEY_START_DATE, startTimestamp);
	result.put(KEY_END_DATE, endTimestamp);
    	return (MainFragmentBuilder) result;
	    }

    /**
     * Delegates to the current object type, so that field must be set first.
     */
    public static NewFragmentBuilder newEntityDetails() {
	return gwObjectTypeForFragmentFactory.createNewDetailsFragmentBuilder();
    }

    /**
     * build turns the date into a decimal millisecond string with "" + getTime(). A date at 1500
     * ms after the epoch is passed as "1500".
     */
    public static NewFragmentBuilder appointmentNewDetails(Date date,
	    ArrayList<ParticipantData> participants) {
	FragmentBuilderCommand result = new NewFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return AppointmentDetailsFragment
			.newInstance(false, "NEW_APPOINTMENT",
				getParticipants(KEY_PARTICIPANTS), false, ""
					+ getDate(KEY_DATE).getTime(), null, null,
				null);
	    }
	};
	result.put(KEY_DATE, date);
	result.put(KEY_PARTICIPANTS, participants);
	return (NewFragmentBuilder) result;
    }

    public static NewFragmentBuilder appointmentNewDetails(
	    ArrayList<ParticipantData> participants) {
	FragmentBuilderCommand result = new NewFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return AppointmentDetailsFragment.newInstance(false,
				"NEW_APPOINTMENT", getParticipants(KEY_PARTICIPANTS),
				false,
				null, null, null, null);
	    }
	};
	result.put(KEY_PARTICIPANTS, participants);
	return (NewFragmentBuilder) result;
    }

    /**
     * Storing an empty list makes build pass an empty participant list instead of null from a
     * missing key.
     */
    public static NewFragmentBuilder appointmentNewDetails() {
		FragmentBuilderCommand result = new NewFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return AppointmentDetailsFragment.newInstance(false,
						"NEW_APPOINTMENT", getParticipants(KEY_PARTICIPANTS), false,
						null, null, null, null);
			}
		};
		result.put(KEY_PARTICIPANTS, new ArrayList<>());
		return (NewFragmentBuilder) result;
	}

    /**
     * Stores nothing, because build passes only a fixed marker string.
     */
    public static NewFragmentBuilder addressNewCompanyDetails() {
	FragmentBuilderCommand result = new NewFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return ContactDetailsFragment
			.newInstance("NEW_CONTACT_COMPANY");
	    }
	};
	return (NewFragmentBuilder) result;
    }

    public static NewFragmentBuilder addressNewPersonDetails() {
	FragmentBuilderCommand result = new NewFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return ContactDetailsFragment.newInstance("NEW_CONTACT_PERSON");
	    }
	};
	return (NewFragmentBuilder) result;
    }

    public static NewFragmentBuilder newAppointmentDetails(
	    ArrayList<Gguid> gguids, Date date) {
	FragmentBuilderCommand result = new NewFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return AppointmentDetailsFragment.newInstance(false,
				"NEW_APPOINTMENT", getParticipants(KEY_GGUIDS),
				false, ""
						+ getDate(KEY_DATE).getTime(), null, null, null);
	    }
	};
	// The fragment reads its participants as ParticipantData and matches them by gguid alone.
	ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
	// Each gguid becomes a participant carrying only its id text, with null and zero for the rest.
	// Two gguids give a list of two entries in the same order.
	for (Gguid gguid : gguids) {
	    participants.add(new ParticipantData(gguid.idAsText, null, null, 0, 0));
	}
	// The converted list is stored under KEY_GGUIDS and read back as participants by build.
	result.put(KEY_GGUIDS, participants);
	result.put(KEY_DATE, date);
	return (NewFragmentBuilder) result;
    }

    /**
     * Delegates the choice of edit builder to the current object type.
     */
    public static EditFragmentBuilder editEntityDetails(Gguid gguid) {
	return gwObjectTypeForFragmentFactory
		.createEditDetailsFragmentBuilder(gguid);
    }

    public static MainFragmentBuilder category(GguidOrAll viewId,
	    String layerName, String hintText) {
	return gwObjectTypeForFragmentFactory.createCategoryFragmentBuilder(
		viewId, layerName, hintText);
    }

    /**
     * Defaults left to true.
     */
    public static LeftFragmentBuilder categories(GguidOrAll viewId,
	    int selectedPosition, String hintText) {
	return categories(viewId, selectedPosition, hintText, true);
    }

    public static LeftFragmentBuilder categories(GguidOrAll viewId,
	    int selectedPosition, String hintText, boolean left) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return BaseCategoriesFragment.newInstance(getBoolean(KEY_LEFT),
				getGguidOrAll(KEY_VIEWID), getString(KEY_HINTTEXT),
				null, null, getInt(KEY_SELECTEDPOS), getObjectType(KEY_OBJECTTYPE));
	    }
	};
	result.put(KEY_VIEWID, viewId);
	result.putInt(KEY_SELECTEDPOS, selectedPosition);
	result.putString(KEY_HINTTEXT, hintText);
	result.putBoolean(KEY_LEFT, left);
	// Stores the object type held in the static field at this moment. Reassigning the field later
	// does not change what this builder builds.
	result.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
	return (LeftFragmentBuilder) result;
    }

    public static LeftFragmentBuilder categories(Gguid gguid, String hintText,
	    String searchExp, int selectedPosition) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		// This overload always passes left as true and no view id. The gguid's id text and the
		// search expression go in their place.
		return BaseCategoriesFragment.newInstance(true, null, getString(KEY_HINTTEXT),
			getString(KEY_SEARCHEXP), getGguid(KEY_GGUID).idAsText, getInt(KEY_SELECTEDPOS), getObjectType(KEY_OBJECTTYPE));
	    }
	};
	result.put(KEY_GGUID, gguid);
	result.putString(KEY_HINTTEXT, hintText);
	result.putString(KEY_SEARCHEXP, searchExp);
	result.putInt(KEY_SELECTEDPOS, selectedPosition);
	result.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
	return (LeftFragmentBuilder) result;
    }

    /**
     * Delegates all paging and view arguments to the current object type.
     */
    public static LeftFragmentBuilder category(Gguid gguid, String hintText,
	    String searchExp, int selectedPosition, GguidOrAll viewID,
	    String viewName, int visiblePage, int visiblePage2) {
	return gwObjectTypeForFragmentFactory.createCategoryFragmentBuilder(
		gguid, hintText, searchExp, selectedPosition, viewID, viewName,
		visiblePage, visiblePage2);
    }

    public static LeftFragmentBuilder contactSearch(String searchTag)
    {
    	throw new Defect();
    }

    public static LeftFragmentBuilder documentSearch(String searchTag)
    {
        throw new Defect();
    }

    public static LeftFragmentBuilder contactCategory() {
        throw new Defect();
    }

    /**
     * build reads the Bundle copies of these values, not the captured parameters.
     */
    public static DashboardFragmentBuilder dashboard(boolean first,
	    final int appIdForHighlight, final int appIdForOpen) {
	FragmentBuilderCommand result = new DashboardFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return DashboardFragment
			.newInstance(getBoolean(KEY_FIRST), getInt(KEY_APPID_HIGHLIGHT), getInt(KEY_APPID_OPEN));
	    }
	};
	// first is only read back in build and is not changed there.
	result.putBoolean(KEY_FIRST, first);
	result.putInt(KEY_APPID_HIGHLIGHT, appIdForHighlight);
	result.putInt(KEY_APPID_OPEN, appIdForOpen);
	return (DashboardFragmentBuilder) result;
    }

    /**
     * The selected position is always 0 here, and the date is passed as a millisecond long, not a
     * string.
     */
    public static LeftFragmentBuilder cockpit(Gguid gguid, Date date) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return CockpitFragment
			.newInstance(true, getDate(KEY_DATE).getTime(), getGguid(KEY_GGUID).idAsText, 0);
	    }
	};
	result.put(KEY_DATE, date);
	result.put(KEY_GGUID, gguid);
	return (LeftFragmentBuilder) result;
    }

    public static LeftFragmentBuilder dossier(Gguid gguid, String parentType,
	    Gguid parentGguid, int visiblePage, int selectedPosition,
	    HashMap<String, DossierFilterData> filter) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		// The selected position is boxed with Integer.valueOf, and the filter map is passed as it
		// was stored.
		return DossierFragment.newInstance(true, getGguid(KEY_GGUID).idAsText,
			getString(KEY_PARENTTYPE), getGguid(KEY_PARENTGGUID).idAsText,
			getInt(KEY_VISIBLEPAGE),
			Integer.valueOf(getInt(KEY_SELECTEDPOS)),
			getHashMap(KEY_FILTER));
	    }
	};
	result.put(KEY_GGUID, gguid);
	result.putString(KEY_PARENTTYPE, parentType);
	result.put(KEY_PARENTGGUID, parentGguid);
	result.putInt(KEY_VISIBLEPAGE, visiblePage);
	result.putInt(KEY_SELECTEDPOS, selectedPosition);
	result.putHashMap(KEY_FILTER, filter);
	return (LeftFragmentBuilder) result;
    }

    /**
     * Unlike cockpit, this builder passes the date as a decimal millisecond string.
     */
    public static LeftFragmentBuilder calendarList(Date date, Gguid gguid,
	    boolean isHoliday, Gguid userGguid) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return CalendarListFragment.newInstance(true, ""
			+ getDate(KEY_DATE).getTime(), getGguid(KEY_GGUID).idAsText,
			getBoolean(KEY_ISHOLIDAY), getGguid(KEY_USERGGUID)
				.idAsText);
	    }
	};
	result.put(KEY_GGUID, gguid);
	result.put(KEY_USERGGUID, userGguid);
	// isHoliday is stored as a Boolean with put and read back with getBoolean.
	result.put(KEY_ISHOLIDAY, isHoliday);
	result.put(KEY_DATE, date);
	return (LeftFragmentBuilder) result;
    }

    /**
     * The parent type is the asText of the object type copied in at creation. The first argument
     * is false, there is no own gguid, the visible page is 1 and the selection is -1.
     */
    public static DossierFragmentBuilder dossier(Gguid gguid) {
	FragmentBuilderCommand result = new DossierFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return DossierFragment.newInstance(false, null,
			getObjectType(KEY_OBJECTTYPE).asText, getGguid(KEY_GGUID).idAsText, 1, Integer.valueOf(-1));
	    }
	};
	result.put(KEY_GGUID, gguid);
	result.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
	return (DossierFragmentBuilder) result;
    }

    /**
     * build yields null, the same as NullFragmentBuilder, but under the NoDossier builder type.
     */
    public static NoDossierFragmentBuilder dossier() {
	FragmentBuilderCommand result = new NoDossierFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return null;
	    }
	};
	return (NoDossierFragmentBuilder) result;
    }

    public static LeftFragmentBuilder campusEventDetails(Gguid gguid) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		return CampusEventDetailsFragment.newInstance(getGguid(KEY_GGUID), true);
	    }
	};
	result.put(KEY_GGUID, gguid);
	return (LeftFragmentBuilder) result;
    }

    /**
     * The exam gguid is not a newInstance argument. build applies it through a setter on the new
     * fragment.
     */
    public static LeftFragmentBuilder campusModuleDetails(Gguid gguid,
	    Gguid examGguid) {
	FragmentBuilderCommand result = new LeftFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		CampusModuleDetailsFragment leftFragment = CampusModuleDetailsFragment
			.newInstance(getGguid(KEY_GGUID),
				true);
		leftFragment.setSelectedExamGguid(getGguid(KEY_EXAMGGUID));
		return leftFragment;
	    }
	};
	result.put(KEY_GGUID, gguid);
	result.put(KEY_EXAMGGUID, examGguid);
	return (LeftFragmentBuilder) result;
    }

    /**
     * The date becomes a decimal millisecond string through Long.toString. The participant and
     * name arguments of init stay null.
     */
    public static CalendarFragmentBuilder calendar(Date date) {
	FragmentBuilderCommand result = new CalendarFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
	        CalendarPagerFragment cpf = CalendarPagerFragment.newInstance();
		cpf.init(Long.valueOf(getDate(KEY_DATE).getTime()).toString(), null, null, null);
		return cpf;
	    }
	};
	result.put(KEY_DATE, date);
	return (CalendarFragmentBuilder) result;
    }

    /**
     * build reads participants, name and day count from the Bundle, not from the captured final
     * parameters.
     */
    public static CalendarFragmentBuilder calendar(Date date,
	     final ArrayList<ParticipantData> allParticipants,
	     final ArrayList<ParticipantData> selectedParticipants,
	     String selectedName, int displayedDays) {
    	FragmentBuilderCommand result = new CalendarFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
		CalendarPagerFragment cpf = CalendarPagerFragment.newInstance();
	        cpf.init(Long.valueOf(getDate(KEY_DATE).getTime()).toString(), getParticipants(KEY_ALLPARTICIPANTS),
				    getParticipants(KEY_PARTICIPANTS), getString(KEY_SELECTEDNAME), getInt(KEY_DISPLAYED_DAYS));
	        return cpf;
	    }
    	};
    	result.put(KEY_SELECTEDNAME, selectedName);
    	result.put(KEY_DATE, date);
    	result.put(KEY_ALLPARTICIPANTS, allParticipants);
    	result.put(KEY_PARTICIPANTS, selectedParticipants);
    	// displayedDays is autoboxed to an Integer by put and read back with getInt.
    	result.put(KEY_DISPLAYED_DAYS, displayedDays);
    	return (CalendarFragmentBuilder) result;
        }

    /**
     * A plain FragmentBuilderCommand with no syntax type. Each build returns a new EmptyFragment.
     */
    public static FragmentBuilderCommand darkener() {
	FragmentBuilderCommand result = new FragmentBuilderCommand() {
	    @Override
	    public FragmentBase build() {
		return EmptyFragment.newInstance();
	    }
	};
	return result;
    }

    /**
     * Only isFirstTab is stored. It seeds the flag that build consumes.
     */
    public static CockpitFragmentBuilder cockpit(boolean isFirstTab,
	    TabController tabController, Context context) {
	FragmentBuilderCommand result = new CockpitFragmentBuilder() {
	    @Override
	    public FragmentBase build() {
        	// The flag is read before it is overwritten, so the build that sees true is the one
        	// that returns the empty fragment.
        	final boolean isFirst = getBoolean(KEY_FIRST);
		FragmentBase base;
		if (isFirst) {
		    // only the first build yields an empty fragment
		    putBoolean(KEY_FIRST, false);
		    base = EmptyFragment.newInstance();
		} else {
		    // Every build after the flag is cleared, and every build of a builder created with
		    // isFirstTab false, returns a new CockpitPagerFragment.
		    base = CockpitPagerFragment
			    .newInstance(false, null, null);
		}
		return base;
	    }
	};
	result.putBoolean(KEY_FIRST, isFirstTab);
	return (CockpitFragmentBuilder) result;
    }

    /**
     * Returns the object type's resource id for new details and does not create a builder.
     */
    public static int newEntity()
    {
	return gwObjectTypeForFragmentFactory.getNewDetailsResourceId();
    }
}
