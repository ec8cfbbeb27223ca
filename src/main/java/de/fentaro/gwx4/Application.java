/*
 * Represents one dashboard app, chosen by an integer id from 0 to ID_COUNT - 1. The constructor
 * uses the id as an index into a static icon table and into the dashboard_apps string array for
 * the display name. It then stores a RunAppCommand that knows how to build or open that app's main
 * screen. Phone or tablet command classes are picked through XRMBrowser.getIsPhoneConstant().
 * Callers later either run the command with startAppRunnerCommand, or ask it for the fragment
 * alone with getFragment. Both hand the same stored command a tab controller and a context first.
 */
package de.fentaro.gwx4;

import android.content.Context;

import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.command.RunAppCommand;
import de.fentaro.gwx4.command.RunAppOnTabletCommand;
import de.fentaro.gwx4.command.RunnAppOnPhoneCommand;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.fragment.CampusAppointmentsPagerFragment;
import de.fentaro.gwx4.fragment.CampusCampchronologyListFragment;
import de.fentaro.gwx4.fragment.CampusCourseStructureGroupListFragment;
import de.fentaro.gwx4.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx4.fragment.CockpitPagerFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.ReportsFragment;
import de.fentaro.gwx4.fragment.SettingsFragment;
import de.fentaro.gwx4.fragment.details.CampusStudyDetailsFragment;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.util.DateConverter;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Callable;

public class Application implements Serializable {

    /**
     * The ids run from 0 to 17 with no gaps, and each is also an array index. Adding an app means
     * raising ID_COUNT, filling its icon slot, adding a name at the same position in
     * dashboard_apps and adding a switch case in the constructor.
     */
    public static final int ID_COCKPIT = 0;
    public static final int ID_CONTACTS = 1;
    public static final int ID_CALENDAR = 2;
    public static final int ID_DOCUMENTS = 3;
    public static final int ID_OPPORTUNITIES = 4;
    public static final int ID_TASKS = 5;
    public static final int ID_PROJECTS = 6;
    public static final int ID_JOBS = 7;
    public static final int ID_PHONECALLS = 8;
    public static final int ID_REPORTS = 9;
    public static final int ID_VOUCHERS = 10;
    public static final int ID_QUESTIONAIRES = 11;
    public static final int ID_APPOINTMENTS = 12;
    public static final int ID_SEARCH = 13;
    public static final int ID_STUDIES = 14;
    public static final int ID_PROSPECTUS = 15;
    public static final int ID_COURSE = 16;
    public static final int ID_SETTINGS = 17;

    /**
     * Total number of available apps
     */
    public static final int ID_COUNT = 18;

    /**
     * The static block below fills this table once, when the class loads, and the slot index is
     * the app id. Any slot the block leaves unset keeps the int default of 0 as its resource id.
     */
    private static int app_icon_resources[] = new int[ID_COUNT];
    static {
        app_icon_resources[ID_COCKPIT] = R.drawable.app_cockpit;
        app_icon_resources[ID_CONTACTS] = R.drawable.app_contacts;
        app_icon_resources[ID_CALENDAR] = R.drawable.app_calendar;
        app_icon_resources[ID_DOCUMENTS] = R.drawable.app_documents;
        app_icon_resources[ID_OPPORTUNITIES] = R.drawable.app_opportunities;
        app_icon_resources[ID_TASKS] = R.drawable.app_tasks;
        app_icon_resources[ID_PROJECTS] = R.drawable.app_projects;
        app_icon_resources[ID_JOBS] = R.drawable.app_jobs;
        app_icon_resources[ID_PHONECALLS] = R.drawable.app_phonecalls;
        app_icon_resources[ID_REPORTS] = R.drawable.app_reports;
        app_icon_resources[ID_VOUCHERS] = R.drawable.app_receipt;
        app_icon_resources[ID_QUESTIONAIRES] = R.drawable.app_questionnaires;
        app_icon_resources[ID_APPOINTMENTS] = R.drawable.app_appointments;
        app_icon_resources[ID_SEARCH] = R.drawable.app_search;
        app_icon_resources[ID_STUDIES] = R.drawable.app_studies;
        app_icon_resources[ID_PROSPECTUS] = R.drawable.app_prospectus;
        app_icon_resources[ID_COURSE] = R.drawable.app_course;
        app_icon_resources[ID_SETTINGS] = R.drawable.app_settings;
    }

    private int appId;
    private int iconResourceId;
    private String name;
    private Entities entities = Entities.getInstance();
    private UserProfile userProfile;
    private RunAppCommand appRunnerCommand;

    /**
     * appId must lie in 0..ID_COUNT-1. Any other value throws ArrayIndexOutOfBoundsException at
     * the icon lookup, before the name or command is set. For example, appId 2 gets
     * R.drawable.app_calendar and the third entry of dashboard_apps. It then gets a calendar
     * command.
     */
    public Application(int appId){
        this.appRunnerCommand = null;
        // The profile is kept in a field because createCategoriesFragment reads its search-field
        // titles. That happens later, whenever a category app's builder runs.
        this.userProfile = XRMApplication.getAppInjector()
                .getInstance(UserProfile.class);
        this.appId = appId;
        iconResourceId = app_icon_resources[appId];
        // The name must be assigned before the switch below. buildAppRunnerCommand passes the name
        // field into the phone and tablet commands, so moving this after the switch would give
        // them null.
        name = XRMApplication.getAppContext()
                .getResources()
                .getStringArray(R.array.dashboard_apps)[appId];
        // Every id from 0 to 17 has a case here. So for any id that passed the icon lookup above,
        // appRunnerCommand ends up non-null.
        switch (appId){
            case ID_COCKPIT:
                // Each anonymous builder only describes how to make the fragment. Nothing is
                // created in the constructor; build() runs when the command asks for the fragment.
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return CockpitPagerFragment.newInstance(false, null, null);
                    }
                });
                break;
            case ID_CONTACTS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeAddress);
                    }
                });
                break;
            case ID_CALENDAR:
                // Calendar is the only case that skips buildAppRunnerCommand. Its execute() opens
                // a new layer straight through LayerBuilder, showing the calendar from the start
                // of today. The layer title is my_calendar on phones and calendar otherwise.
                appRunnerCommand = new RunAppCommand() {
                    @Override
                    protected void execute(TabController tabController, Context context) {
                        LayerBuilder
                                .aNewLayer(tabController, context)
                                .with(FragmentFactory.calendar(new Date(DateConverter.startOfToday())))
                                .name(XRMBrowser.getIsPhoneConstant() ? R.string.my_calendar : R.string.calendar)
                                .build()
                                .create()
                                .open();
                    }
                };
                break;
            case ID_DOCUMENTS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeDocument);
                    }
                });
                break;
            case ID_OPPORTUNITIES:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeOpportunity);
                    }
                });
                break;
            case ID_TASKS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeTask);
                    }
                });
                break;
            case ID_PROJECTS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeProject);
                    }
                });
                break;
            case ID_JOBS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeJob);
                    }
                });
                break;
            case ID_PHONECALLS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypePhonecall);
                    }
                });
                break;
            case ID_REPORTS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return ReportsFragment.newInstance(false, null, null, null, -1);
                    }
                });
                break;
            case ID_VOUCHERS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeVoucher);
                    }
                });
                break;
            case ID_QUESTIONAIRES:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return createCategoriesFragment(ObjectType.objectTypeQuestionaire);
                    }
                });
                break;
            case ID_APPOINTMENTS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return CampusAppointmentsPagerFragment.newInstance(false, null, null);
                    }
                });
                break;
            case ID_SEARCH:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return CampusSearchPagerFragment.newInstance(false, null, 0);
                    }
                });
                break;
            case ID_STUDIES:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return CampusStudyDetailsFragment.newInstance(false);
                    }
                });
                break;
            case ID_PROSPECTUS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return CampusCourseStructureGroupListFragment.newInstance(false, null, 1);
                    }
                });
                break;
            case ID_COURSE:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return CampusCampchronologyListFragment.newInstance(false, null, 1);
                    }
                });
                break;
            case ID_SETTINGS:
                appRunnerCommand = buildAppRunnerCommand(new MainFragmentBuilder() {
                    @Override
                    public FragmentBase build() {
                        return SettingsFragment.newInstance();
                    }
                });
                break;
        }
    }

    /**
     * Looks up the search hint for the object type in the user profile's search-field titles. The
     * key is the data object type of the type's details entity. The result is cast to String, so a
     * value of another type would throw ClassCastException here.
     */
    private FragmentBase createCategoriesFragment(ObjectType gwObjectType) {
        String hintText = (String) userProfile.getSearchFieldsTitles()
                .get(gwObjectType.getDetailsEntity().getDataObjectType());

        // The object type is not passed to categories() as an argument. It is written to a static
        // field shared by every caller, so each call overwrites the value left by the one before.
        FragmentFactory.gwObjectTypeForFragmentFactory = gwObjectType;
        return FragmentFactory.categories(null, -1, hintText, false).build();
    }

    /**
     * Overload taking a plain Callable. Like the builder overload below, it returns the phone
     * command or the tablet command depending on XRMBrowser.getIsPhoneConstant(), labelled with
     * this app's name.
     */
    private RunAppCommand buildAppRunnerCommand(Callable<FragmentBase> fragmentCreator){
        return XRMBrowser.getIsPhoneConstant()
            ? new RunnAppOnPhoneCommand(name, fragmentCreator)
            : new RunAppOnTabletCommand(name, fragmentCreator);
    }

    /**
     * Used by every constructor case except calendar. It reads the name field, so it only gives a
     * labelled command after the constructor has set the name.
     */
    private RunAppCommand buildAppRunnerCommand(MainFragmentBuilder fragmentBuilder){
        return XRMBrowser.getIsPhoneConstant()
            ? new RunnAppOnPhoneCommand(name, fragmentBuilder)
            : new RunAppOnTabletCommand(name, fragmentBuilder);
    }

    public int getAppId() {
        return appId;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the app by giving the stored command a tab controller and context, then calling
     * execute(). The setters return the command, which allows the chain. The same command object
     * serves every start, so each call replaces the controller and context from the last one.
     */
    public void startAppRunnerCommand(TabController tabController, Context context){
        appRunnerCommand
                .setTabController(tabController)
                .setContext(context)
                .execute();
    }

    /**
     * Sets up the command exactly as startAppRunnerCommand does but never calls execute(). It
     * returns whatever createFragment builds for the given tab controller. Any exception from
     * building the fragment reaches the caller unchanged, as the throws clause allows.
     */
    public FragmentBase getFragment(TabController tabController, Context context)
        throws Exception{
        appRunnerCommand
            .setTabController(tabController)
            .setContext(context);
        return appRunnerCommand.createFragment(tabController);
    }
}
