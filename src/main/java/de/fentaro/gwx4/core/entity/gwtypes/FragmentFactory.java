/*
 * Turns layer-DSL calls into deferred fragment construction. Each static method creates an
 * anonymous MainFragmentBuilder, LeftFragmentBuilder or NewFragmentBuilder, puts its arguments on
 * it under the shared KEY_* constants, and returns it without creating any fragment. Only when
 * build() runs are the values read back, each with the getter that matches how it was stored, and
 * passed to a fragment's newInstance. The keys are produced once, at class load, by one
 * UniqueStringFactory, and every returned builder uses the same keys. The methods differ in the
 * fragment class they target, the arguments they store and the values they fix inside build.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.categories.BaseCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.ContactCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.DocumentCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.OpportunityCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.PhonecallCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.ProjectCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.QuestionaireCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.TaskCategoriesFragment;
import de.fentaro.gwx4.fragment.categories.VoucherCategoriesFragment;
import de.fentaro.gwx4.fragment.category.ContactCategoryFragment;
import de.fentaro.gwx4.fragment.category.DocumentCategoryFragment;
import de.fentaro.gwx4.fragment.category.JobCategoryFragment;
import de.fentaro.gwx4.fragment.category.OpportunityCategoryFragment;
import de.fentaro.gwx4.fragment.category.PhonecallCategoryFragment;
import de.fentaro.gwx4.fragment.category.ProjectCategoryFragment;
import de.fentaro.gwx4.fragment.category.QuestionaireCategoryFragment;
import de.fentaro.gwx4.fragment.category.TaskCategoryFragment;
import de.fentaro.gwx4.fragment.category.VoucherCategoryFragment;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.fragment.details.CampusExamDetailsFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.fragment.details.DocumentDetailsFragment;
import de.fentaro.gwx4.fragment.details.DossierDetailsFragment;
import de.fentaro.gwx4.fragment.details.EmailDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVProductDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVReceiptDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVReportTextDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVShortHandTextDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVTransactionVolumeDetailsFragment;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.fragment.details.OpportunityDetailsFragment;
import de.fentaro.gwx4.fragment.details.ProjectDetailsFragment;
import de.fentaro.gwx4.fragment.details.QuestionaireDetailsFragment;
import de.fentaro.gwx4.fragment.details.TaskDetailsFragment;
import de.fentaro.gwx4.fragment.details.VoucherDetailsFragment;
import de.fentaro.gwx4.fragment.separate.EditGwObjectFragment;
import de.fentaro.gwx4.fragment.separate.NewGwObjectFragment;
import de.fentaro.gwx4.fragment.separate.ViewGwObjectFragment;
import de.fentaro.gwx4.util.UniqueStringFactory;

/**
 * Has only static members and no instance state. Each public method is a factory that stands on
 * its own, so no call depends on an earlier one and callers need no instance.
 */
public class FragmentFactory {

    /**
     * Must stay declared above the KEY_* fields. Static initialisers run in source order, and a
     * key placed above this line would name a field not yet declared, which Java rejects as an
     * illegal forward reference.
     */
    private static final UniqueStringFactory uniqueStrings = new UniqueStringFactory();

    /**
     * Each key takes the next string from uniqueStrings in declaration order, so moving or
     * inserting a line changes the string every later key holds. That is harmless here because
     * every put and get in this class refers to the constant and never to its text.
     */
    private static final String KEY_OBJECTTYPE = uniqueStrings.next();
    private static final String KEY_LAYERNAME = uniqueStrings.next();
    /**
     * Stored with putInt and read with getInt. The categories builders and the eight-argument
     * category builders pass it as the last argument, except the job categories builders, which
     * add an object type after it; the three-argument category builders fix that slot at -1
     * instead.
     */
    private static final String KEY_SELECTEDPOS = uniqueStrings.next();
    /**
     * Holds a GguidOrAll, read with getGguidOrAll. The GguidOrAll-based categories builders and
     * both category forms read it; the Gguid-based categories builders pass null in its slot
     * instead.
     */
    private static final String KEY_VIEWID = uniqueStrings.next();
    private static final String KEY_DATE = uniqueStrings.next();
    private static final String KEY_FIRST = uniqueStrings.next();
    /**
     * Holds a Gguid, read with getGguid. Most builders pass its idAsText on; phonecallDetails,
     * campusExamDetails and phonecallEditDetails pass the Gguid object itself.
     */
    private static final String KEY_GGUID = uniqueStrings.next();
    private static final String KEY_PARENTGGUID = uniqueStrings.next();
    /**
     * Together with KEY_VISIBLEPAGE2, stored only by the eight-argument category builders; the
     * three-argument category builders pass the constants 1 and 1 in the same two slots.
     */
    private static final String KEY_VISIBLEPAGE = uniqueStrings.next();
    private static final String KEY_PARENTTYPE = uniqueStrings.next();
    /**
     * Stored only by the Gguid-based categories and category builders; builders that do not store
     * it pass null in the same slot.
     */
    private static final String KEY_SEARCHEXP = uniqueStrings.next();
    /**
     * Used only by the eight-argument category builders. In the same argument slot the
     * three-argument builders pass the value stored under KEY_LAYERNAME.
     */
    private static final String KEY_VIEWNAME = uniqueStrings.next();
    private static final String KEY_VISIBLEPAGE2 = uniqueStrings.next();
    /**
     * Read only by dossierDetails, where this flag alone picks the fragment class.
     */
    private static final String KEY_ISHOLIDAY = uniqueStrings.next();
    /**
     * Written with putString and read with getString by every category and categories builder, and
     * passed on unchanged.
     */
    private static final String KEY_HINTTEXT = uniqueStrings.next();
    /**
     * Written and read only by contactDetails.
     */
    private static final String KEY_CONTACTTYPE = uniqueStrings.next();
    /**
     * Read only by the GguidOrAll-based categories builders; the Gguid-based overloads put true in
     * that slot without storing anything here.
     */
    private static final String KEY_LEFT = uniqueStrings.next();
    private static final String KEY_PARTICIPANTS = uniqueStrings.next();

    /**
     * contact-category.
     */
    public static MainFragmentBuilder contactCategory(GguidOrAll viewId, String layerName, String hintText) {
        // The anonymous subclass never uses the method's parameters directly. build depends only
        // on the values the three puts below store, so those puts must run before build is called.
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The argument slots match the eight-argument contactCategory: false where that
                // overload passes true, the layer name in the view-name slot, null search
                // expression and Gguid text, visible pages fixed at 1 and 1, and selected position
                // fixed at -1. Example: contactCategory(v, "L", "h") builds with false, v, "L",
                // "h", null, null, 1, 1, -1.
                return ContactCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // The view id goes through the generic put and the two strings through putString; inside
        // build each is read back with its matching getter.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * document-category.
     */
    public static MainFragmentBuilder documentCategory(GguidOrAll viewId, String layerName, String hintText) {
        // Built the same way as contactCategory. Only the fragment class differs, and the fixed
        // tail false, null, null, 1, 1, -1 is identical across all nine layer-based category
        // builders.
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Only the view id, layer name and hint text come from the caller; every other
                // argument is a constant fixed inside build. Two calls with equal arguments
                // therefore produce builds from identical inputs.
                return DocumentCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // Stores exactly the three keys build reads. No Gguid is stored, so this form needs no
        // record to point at.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * job-category.
     */
    public static MainFragmentBuilder jobCategory(GguidOrAll viewId, String layerName, String hintText) {
        // Unlike jobCategories, which uses the generic BaseCategoriesFragment, the single-category
        // job builder has its own JobCategoryFragment class.
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Receives false, the stored view, layer name and hint, then the shared constant
                // tail null, null, 1, 1, -1.
                return JobCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // Nothing else is stored, so a change to build that reads any other key would find nothing
        // put for it by this method.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * opportunity-category.
     */
    public static MainFragmentBuilder opportunityCategory(GguidOrAll viewId, String layerName, String hintText) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The layer name goes into the slot that the eight-argument opportunityCategory
                // fills from KEY_VIEWNAME, so both overloads feed the same fragment parameter from
                // different keys.
                return OpportunityCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // The values are put on the builder created just above, so each call returns a new builder
        // that carries its own arguments.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * phonecall-category.
     */
    public static MainFragmentBuilder phonecallCategory(GguidOrAll viewId, String layerName, String hintText) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Only the fragment class differs from the other layer-based category builders;
                // PhonecallCategoryFragment.newInstance takes the same nine-argument shape.
                return PhonecallCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // No KEY_SELECTEDPOS is stored because build passes the constant -1 in that slot.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * project-category.
     */
    public static MainFragmentBuilder projectCategory(GguidOrAll viewId, String layerName, String hintText) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Gets false, the view, the layer name and the hint, then null, null, 1, 1, -1,
                // the same constants as its siblings.
                return ProjectCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // The layer name is stored as given; no empty or null check is made here, and whatever was
        // put is what build forwards.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * questionaire-category.
     */
    public static MainFragmentBuilder questionaireCategory(GguidOrAll viewId, String layerName, String hintText) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The two nulls sit where the Gguid-based questionaireCategory passes the search
                // expression and the record's id text, so this form names no record.
                return QuestionaireCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // The same three keys as every other three-argument category builder; the order of the
        // puts does not matter because build reads by key.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * task-category.
     */
    public static MainFragmentBuilder taskCategory(GguidOrAll viewId, String layerName, String hintText) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same nine-argument call with TaskCategoryFragment; here the flag is false, while
                // the eight-argument taskCategory sets it to true.
                return TaskCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        1, 1, -1);
            }
        };
        // Only these three keys are stored; build supplies the paging and selection constants
        // itself.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * voucher-category.
     */
    public static MainFragmentBuilder voucherCategory(GguidOrAll viewId, String layerName, String hintText) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The same argument list as the other eight, on fewer lines; by position, the
                // trailing null, null, 1, 1, -1 fill the search, Gguid-text, two page and
                // selected-position slots.
                return VoucherCategoryFragment.newInstance(false,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_LAYERNAME),
                        getString(KEY_HINTTEXT), null, null, 1, 1, -1);
            }
        };
        // Same three puts as its siblings; build reads nothing else.
        builder.put(KEY_VIEWID, viewId);
        builder.putString(KEY_LAYERNAME, layerName);
        builder.putString(KEY_HINTTEXT, hintText);
        return builder;
    }

    /**
     * contact-categories.
     */
    public static LeftFragmentBuilder contactCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        // Returns a LeftFragmentBuilder rather than the MainFragmentBuilder the category builders
        // return. The Gguid-based contactCategories overload has a different parameter list and
        // returns the same builder type.
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes the caller's left flag and view id, then null in the two slots where the
                // Gguid-based overload passes the search expression and the record's id text; the
                // selected position comes last.
                return ContactCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Four values are stored and build reads all four; the boolean goes through putBoolean so
        // that getBoolean finds it.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * document-categories.
     */
    public static LeftFragmentBuilder documentCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same six-argument call as contactCategories, here with
                // DocumentCategoriesFragment. The selected position is forwarded as given, with no
                // range check in this class.
                return DocumentCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // The same four keys as contactCategories, so the two builders differ only in the fragment
        // class that build instantiates.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * job-categories.
     */
    public static LeftFragmentBuilder jobCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Uses the generic BaseCategoriesFragment instead of a job-specific class and adds
                // ObjectType.objectTypeJob as a seventh argument after the selected position.
                return BaseCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS),
                        ObjectType.objectTypeJob);
            }
        };
        // Stores the same four keys as the other categories builders; the object type is not
        // stored because build supplies it as a constant.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * opportunity-categories.
     */
    public static LeftFragmentBuilder opportunityCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Left flag, view, hint, two nulls and the selected position, in the order every
                // GguidOrAll-based categories builder uses.
                return OpportunityCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // The view id is put with the generic put and read with getGguidOrAll, so a caller's null
        // view reaches the fragment as whatever that getter returns for it.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * phonecall-categories.
     */
    public static LeftFragmentBuilder phonecallCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Identical in shape to contactCategories; only PhonecallCategoriesFragment
                // differs.
                return PhonecallCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Four puts matching the four getters in build.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * project-categories.
     */
    public static LeftFragmentBuilder projectCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Forwards the caller's left flag, so the same method can build a fragment with
                // either flag value, unlike the Gguid-based overload, which always passes true.
                return ProjectCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Stored values are read at build time, so what reaches the fragment is what sits under
        // these keys when build runs.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * questionaire-categories.
     */
    public static LeftFragmentBuilder questionaireCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same six arguments as its siblings, with QuestionaireCategoriesFragment.
                return QuestionaireCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Four puts; the two null slots in build need no stored value.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * task-categories.
     */
    public static LeftFragmentBuilder taskCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The left flag, view and hint come from storage; search expression and record id
                // text are fixed at null.
                return TaskCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null,
                        null,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Same four keys as the other GguidOrAll-based categories builders.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * voucher-categories.
     */
    public static LeftFragmentBuilder voucherCategories(GguidOrAll viewId, int selectedPosition, String hintText, boolean left) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same six arguments as its siblings, written on fewer lines: left flag, view,
                // hint, null, null, selected position.
                return VoucherCategoriesFragment.newInstance(
                        getBoolean(KEY_LEFT),
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_HINTTEXT),
                        null, null, getInt(KEY_SELECTEDPOS));
            }
        };
        // Stores what build reads; nothing here depends on the order of the four puts.
        builder.put(KEY_VIEWID, viewId);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putBoolean(KEY_LEFT, left);
        return builder;
    }

    /**
     * contact-details.
     */
    public static MainFragmentBuilder contactDetails(Gguid gguid, int contactType) {
        // Returns a MainFragmentBuilder, like the layer-based category builders, but keyed by one
        // record's Gguid.
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The stored Gguid is turned into idAsText only when build runs; the contact type,
                // stored under its own key, is the second argument.
                return ContactDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText, getInt(KEY_CONTACTTYPE));
            }
        };
        builder.put(KEY_GGUID, gguid);
        // Only contactDetails writes KEY_CONTACTTYPE, so no other builder in this class passes a
        // contact type on.
        builder.put(KEY_CONTACTTYPE, contactType);
        return builder;
    }

    /**
     * document-details.
     */
    public static MainFragmentBuilder documentDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes only the record's id text; nothing besides the Gguid is stored.
                return DocumentDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * job-details.
     */
    public static MainFragmentBuilder jobDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The same argument slot receives the literal text "KEY_NEW" in jobNewDetails, so
                // one fragment class serves both an existing record and a new one.
                return JobDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * opportunity-details.
     */
    public static MainFragmentBuilder opportunityDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // opportunityNewDetails passes the literal "KEY_NEW" to this same newInstance in
                // place of an id text.
                return OpportunityDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * phonecall-details.
     */
    public static MainFragmentBuilder phonecallDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Unlike most details builders, this one passes the Gguid object itself to the
                // generic ViewGwObjectFragment, together with ObjectType.objectTypePhonecall,
                // instead of passing id text to a phonecall-specific class.
                return ViewGwObjectFragment.newInstance(getGguid(KEY_GGUID), ObjectType.objectTypePhonecall);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * task-details.
     */
    public static MainFragmentBuilder taskDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // taskNewDetails calls this newInstance with the literal "KEY_NEW" instead of an
                // id text.
                return TaskDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * project-details.
     */
    public static MainFragmentBuilder projectDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // projectNewDetails calls this newInstance with the literal "KEY_NEW" instead of
                // an id text.
                return ProjectDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * questionaire-details.
     */
    public static MainFragmentBuilder questionaireDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The record is identified only by its id text, read from the Gguid at build time.
                return QuestionaireDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * voucher-details.
     */
    public static MainFragmentBuilder voucherDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same one-argument form as the other id-text details builders.
                return VoucherDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * email-details.
     */
    public static MainFragmentBuilder emailDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The email fragment gets only the id text derived from the stored Gguid.
                return EmailDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * producatdetails.
     */
    public static MainFragmentBuilder productDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The method name carries no HV prefix, but build targets
                // HVProductDetailsFragment; only the id text is passed.
                return HVProductDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * hvreportdetails.
     */
    public static MainFragmentBuilder hvreportDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes the stored Gguid's id text to HVReportTextDetailsFragment.
                return HVReportTextDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * hvtransactionvolumedetails.
     */
    public static MainFragmentBuilder hvtransactionvolumeDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes the stored Gguid's id text to HVTransactionVolumeDetailsFragment.
                return HVTransactionVolumeDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * hvreceiptdetails.
     */
    public static MainFragmentBuilder hvreceiptDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes the stored Gguid's id text to HVReceiptDetailsFragment.
                return HVReceiptDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * hvshorthanddetails.
     */
    public static MainFragmentBuilder hvshorthandDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The method is named hvshorthandDetails and builds HVShortHandTextDetailsFragment
                // from the id text.
                return HVShortHandTextDetailsFragment.newInstance(getGguid(KEY_GGUID).idAsText);
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * campus-exem-details.
     */
    public static MainFragmentBuilder campusExamDetails(Gguid gguid) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes the Gguid object rather than its idAsText, as phonecallDetails does.
                return CampusExamDetailsFragment.newInstance(getGguid(KEY_GGUID));
            }
        };
        builder.put(KEY_GGUID, gguid);
        return builder;
    }

    /**
     * dossier-details, or appointment-details for holidays.
     */
    public static MainFragmentBuilder dossierDetails(Gguid gguid, boolean isHoliday, ObjectType gwObject) {
        MainFragmentBuilder builder = new MainFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The stored holiday flag alone chooses the fragment class; the object type plays
                // no part in the choice.
                boolean is_holiday = getBoolean(KEY_ISHOLIDAY);
                // When the flag is true, build creates an AppointmentDetailsFragment from the id
                // text, passing the flag itself (true) in the fourth slot and ignoring the stored
                // object type. When it is false, build creates a DossierDetailsFragment from the
                // id text and the asText of the stored ObjectType. Example: dossierDetails(g,
                // true, t) yields an appointment fragment for g whatever t is.
                return is_holiday ?
                        AppointmentDetailsFragment.newInstance(false,
                                getGguid(KEY_GGUID).idAsText,
                                null, is_holiday, null, null,
                                null, null)
                        : DossierDetailsFragment.newInstance(
                        getGguid(KEY_GGUID).idAsText,
                        getObjectType(KEY_OBJECTTYPE).asText);
            }};
        builder.put(KEY_GGUID, gguid);
        // The object type is stored even for holidays, although the appointment branch never reads
        // it.
        builder.put(KEY_OBJECTTYPE, gwObject);
        builder.put(KEY_ISHOLIDAY, isHoliday);
        return builder;
    }

    /**
     * contact-categories-2.
     */
    public static LeftFragmentBuilder contactCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        // This overload shares its name with the GguidOrAll-based contactCategories; Java tells
        // them apart by parameter types, and both return a LeftFragmentBuilder.
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes true in the first slot and null for the view id, where the other overload
                // passes the caller's left flag and view id; in return it supplies the search
                // expression and the Gguid's id text.
                return ContactCategoriesFragment.newInstance(true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Four values are stored. KEY_LEFT and KEY_VIEWID stay unset because build never reads
        // them in this form.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * document-categories-2.
     */
    public static LeftFragmentBuilder documentCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The same record-based argument order as contactCategories: true, null view,
                // hint, search expression, id text, selected position.
                return DocumentCategoriesFragment.newInstance(
                        true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS)
                );
            }
        };
        // The Gguid is stored as an object and converted to idAsText only inside build.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * job-categories-2.
     */
    public static LeftFragmentBuilder jobCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Uses the generic BaseCategoriesFragment with ObjectType.objectTypeJob after the
                // selected position, as the GguidOrAll-based jobCategories does.
                return BaseCategoriesFragment.newInstance(true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS),
                        ObjectType.objectTypeJob);
            }
        };
        // Same four keys as the other record-based categories builders; the object type is
        // supplied as a constant in build.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * opportunity-categories-2.
     */
    public static LeftFragmentBuilder opportunityCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Fixed true and null view id, then the caller's hint, search expression, record
                // id text and selected position.
                return OpportunityCategoriesFragment.newInstance(
                        true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS)
                );
            }
        };
        // The search expression is stored as given; a null one is forwarded as whatever getString
        // returns for it.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * phonecall-categories-2.
     */
    public static LeftFragmentBuilder phonecallCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same six-argument, record-based call with PhonecallCategoriesFragment.
                return PhonecallCategoriesFragment.newInstance(
                        true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS)
                );
            }
        };
        // Four puts matching the four getters used in build.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * project-categories-2.
     */
    public static LeftFragmentBuilder projectCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The first two arguments are constants; only the last four come from storage.
                return ProjectCategoriesFragment.newInstance(
                        true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS)
                );
            }
        };
        // The parameter order (gguid, hint, search, position) differs from the order build passes
        // them in, and the keys absorb the difference.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * questionaire-categories-2.
     */
    public static LeftFragmentBuilder questionaireCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Record-based form for QuestionaireCategoriesFragment: true, null, hint, search
                // expression, id text, selected position.
                return QuestionaireCategoriesFragment.newInstance(true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Same four keys as the other record-based categories builders.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * task-categories-2.
     */
    public static LeftFragmentBuilder taskCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same record-based argument order with TaskCategoriesFragment.
                return TaskCategoriesFragment.newInstance(true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Values are read at build time, so build forwards what sits under these keys when it
        // runs.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * voucher-categories-2.
     */
    public static LeftFragmentBuilder voucherCategories(Gguid gguid, String hintText, String searchExp, int selectedPosition) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same six arguments as the other record-based categories builders, with
                // VoucherCategoriesFragment.
                return VoucherCategoriesFragment.newInstance(
                        true,
                        null,
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Four puts; the constant true and the null view need no storage.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        return builder;
    }

    /**
     * phonecall-edit-details.
     */
    public static NewFragmentBuilder phonecallEditDetails(Gguid gguid) {
        // Returns a NewFragmentBuilder, like the new-record builders below, although it edits an
        // existing record named by its Gguid.
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Passes the Gguid object and the stored object type to the generic
                // EditGwObjectFragment rather than to a phonecall-specific class.
                return EditGwObjectFragment.newInstance(
                        getGguid(KEY_GGUID),
                        getObjectType(KEY_OBJECTTYPE));
            }
        };
        builder.put(KEY_GGUID, gguid);
        // The object type is a constant, yet it is stored and read back through KEY_OBJECTTYPE, so
        // this line and build have to agree on the key.
        builder.put(KEY_OBJECTTYPE, ObjectType.objectTypePhonecall);
        return builder;
    }

    /**
     * document-new-details.
     */
    public static NewFragmentBuilder documentNewDetails() {
        // Takes no arguments and stores nothing on the builder.
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Each build call creates a new NewGwObjectFragment for
                // ObjectType.objectTypeDocument.
                return NewGwObjectFragment.newInstance(
                        ObjectType.objectTypeDocument);
            }
        };
        return builder;
    }

    /**
     * job-new-details.
     */
    public static NewFragmentBuilder jobNewDetails() {
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Reuses JobDetailsFragment with the literal text "KEY_NEW" in the slot where
                // jobDetails passes a record's id text; the literal is a plain string, not one of
                // this class's generated keys.
                return JobDetailsFragment.newInstance("KEY_NEW");
            }
        };
        return builder;
    }

    /**
     * opportunity-new-details.
     */
    public static NewFragmentBuilder opportunityNewDetails() {
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same pattern as jobNewDetails: the literal "KEY_NEW" where opportunityDetails
                // passes an id text.
                return OpportunityDetailsFragment.newInstance("KEY_NEW");
            }
        };
        return builder;
    }

    /**
     * project-new-details.
     */
    public static NewFragmentBuilder projectNewDetails() {
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The literal "KEY_NEW" goes to ProjectDetailsFragment in the id-text slot; no key
                // lookup is involved.
                return ProjectDetailsFragment.newInstance("KEY_NEW");
            }
        };
        return builder;
    }

    /**
     * phonecall-new-details.
     */
    public static NewFragmentBuilder phonecallNewDetails() {
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Like documentNewDetails, this uses the generic NewGwObjectFragment, here with
                // ObjectType.objectTypePhonecall, rather than a phonecall-specific details class.
                return NewGwObjectFragment.newInstance(
                        ObjectType.objectTypePhonecall);
            }
        };
        return builder;
    }

    /**
     * task-new-details.
     */
    public static NewFragmentBuilder taskNewDetails() {
        NewFragmentBuilder builder = new NewFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The literal "KEY_NEW" goes to TaskDetailsFragment in the id-text slot.
                return TaskDetailsFragment.newInstance("KEY_NEW");
            }
        };
        return builder;
    }

    /**
     * contact-category-2.
     */
    public static LeftFragmentBuilder contactCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        // Shares its name with the three-argument contactCategory but is an eight-argument
        // overload that returns a LeftFragmentBuilder instead of a MainFragmentBuilder; Java picks
        // between them by argument count.
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The argument order is view id, view name, hint, search expression, Gguid text,
                // visiblePage, visiblePage2, selected position, which differs from the parameter
                // order; the keys do the reordering. Example: contactCategory(g, "h", "s", 3, v,
                // "n", 2, 5) builds with true, v, "n", "h", "s", g's id text, 2, 5, 3.
                return ContactCategoryFragment.newInstance(true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // All eight parameters are stored. The record Gguid under KEY_GGUID and the view under
        // KEY_VIEWID are separate values, so a caller can pass them independently.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * document-category-2.
     */
    public static LeftFragmentBuilder documentCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same nine-argument call as contactCategory's record form, with true in the first
                // slot where the layer-based documentCategory passes false.
                return DocumentCategoryFragment.newInstance(
                        true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Eight puts for the eight getters in build; leaving one out would leave its key unset
        // when build reads it.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * job-category-2.
     */
    public static LeftFragmentBuilder jobCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Fills every slot from storage except the leading true; the constants 1, 1 and -1
                // of the layer-based jobCategory are replaced by caller values here.
                return JobCategoryFragment.newInstance(
                        true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // The selected position is put before the view keys, but build reads it last; the order of
        // the puts does not matter because lookup is by key.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * opportunity-category-2.
     */
    public static LeftFragmentBuilder opportunityCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // The view name from KEY_VIEWNAME occupies the slot that the layer-based
                // opportunityCategory fills with its layer name.
                return OpportunityCategoryFragment.newInstance(true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Same eight keys as the other record-based category builders.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * phonecall-category-2.
     */
    public static LeftFragmentBuilder phonecallCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Record-based form for PhonecallCategoryFragment with caller-supplied page
                // numbers and selected position.
                return PhonecallCategoryFragment.newInstance(true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Both page numbers are stored with putInt; visiblePage goes into the earlier slot and
        // visiblePage2 into the later one.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * project-category-2.
     */
    public static LeftFragmentBuilder projectCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same argument order as contactCategory's record form, with
                // ProjectCategoryFragment.
                return ProjectCategoryFragment.newInstance(true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Stores the record Gguid, hint, search expression, position, view, view name and both
        // page numbers.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * questionaire-category-2.
     */
    public static LeftFragmentBuilder questionaireCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // true, view, view name, hint, search expression, id text, two page numbers and
                // the selected position, in that order.
                return QuestionaireCategoryFragment.newInstance(
                        true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // The id text is derived from the stored Gguid only when build runs.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * task-category-2.
     */
    public static LeftFragmentBuilder taskCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Same record-based call shape with TaskCategoryFragment.
                return TaskCategoryFragment.newInstance(true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Eight puts matching the eight reads in build.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }

    /**
     * voucher-category-2.
     */
    public static LeftFragmentBuilder voucherCategory(Gguid gguid, String hintText, String searchExp, int selectedPosition, GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
        LeftFragmentBuilder builder = new LeftFragmentBuilder() {
            @Override
            public FragmentBase build() {
                // Last of the nine record-based category builders; it differs from the others only
                // in using VoucherCategoryFragment.
                return VoucherCategoryFragment.newInstance(true,
                        getGguidOrAll(KEY_VIEWID),
                        getString(KEY_VIEWNAME),
                        getString(KEY_HINTTEXT),
                        getString(KEY_SEARCHEXP),
                        getGguid(KEY_GGUID).idAsText,
                        getInt(KEY_VISIBLEPAGE),
                        getInt(KEY_VISIBLEPAGE2),
                        getInt(KEY_SELECTEDPOS));
            }
        };
        // Same eight keys; the hint and search expression are forwarded unchanged.
        builder.put(KEY_GGUID, gguid);
        builder.putString(KEY_HINTTEXT, hintText);
        builder.putString(KEY_SEARCHEXP, searchExp);
        builder.putInt(KEY_SELECTEDPOS, selectedPosition);
        builder.put(KEY_VIEWID, viewID);
        builder.putString(KEY_VIEWNAME, viewName);
        builder.putInt(KEY_VISIBLEPAGE, visiblePage);
        builder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
        return builder;
    }
}
