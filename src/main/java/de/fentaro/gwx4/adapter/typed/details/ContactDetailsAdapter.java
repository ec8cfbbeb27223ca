/*
 * Builds the row list behind a contact details screen from a contact cursor, in view, edit or new
 * mode, and handles taps on those rows. setData clears the inherited data list and rebuilds it
 * from the form schema's field categories. Each category gets a title row, then an address block,
 * a company button and the contact-person section (view mode only), then one row per field. When
 * contactType is CONTACT_TYPE_COMPANY and the cursor has a PRIMARYORGANISATION column but no
 * ISORGANISATION column, cursor rows are collected as contact persons instead.
 * replaceContactPersons shows at most COMPANY_CONTACT_PERSON_NUMBER persons until the show-all
 * button is tapped, and onClick turns taps into intents or handler messages. The mode flags and
 * the contact type must be set before setData, because it reads them while building.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.AddressButtonData;
import de.fentaro.gwx4.adapter.datas.AddressData;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.CompanyButtonData;
import de.fentaro.gwx4.adapter.datas.CompanyContactPersonButtonData;
import de.fentaro.gwx4.adapter.datas.CompanyContactPersonData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.SpacerData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TitleValueEditData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContactDetailsAdapter extends BaseDetailsAdapter implements
        View.OnClickListener {

    private static FileLogger.Logger logger = FileLogger
            .getLogger(ContactDetailsAdapter.class.getSimpleName());

    /**
     * Person rows gathered by setData from the cursor, and the list replaceContactPersons sorts
     * and shows. When setData is given a list of its own, this field is left as it was.
     */
    private ArrayList<TwoRowsData> company_contact_persons;

    public static final int CONTACT_TYPE_PERSON = 1;
    public static final int CONTACT_TYPE_COMPANY = 2;

    /**
     * Edit and new mode are read by setData, replaceContactPersons and the rows built. In either
     * mode the rows are editors, and view-only blocks (address, company button, persons) are left
     * out.
     */
    private boolean editMode;
    private boolean newMode;
    private int newType = 0;
    private int contactType;
    /**
     * Read from the ETAG column on each non-new setData pass that builds fields. It keeps its old
     * value in new mode.
     */
    private String eTag;

    /**
     * Together with GWNOTESFORMATIsZero this decides whether a NOTES2 value longer than 254
     * characters gets an editor in edit mode. If both flags are false, such a field is dropped.
     */
    private boolean isServerVersionAppropriate = true;
    private boolean GWNOTESFORMATIsZero = false;
    /**
     * Taken from the COMPNAME field while building view-mode rows. It stays null, or keeps its old
     * value, in edit and new mode.
     */
    private String compName = null;
    private String self_gguid = null;

    /**
     * Handler that gets the row-tap messages from onClick and is passed to the thumbnail loader
     * for person icons.
     */
    private Handler handler;
    private ThumbnailLoader participantLoader;

    /**
     * Set only by tapping the show-all button. From then on replaceContactPersons lists every
     * person instead of the first COMPANY_CONTACT_PERSON_NUMBER.
     */
    private boolean showAllCompanyContactPerson = false;

    /**
     * Cap on person rows shown before the show-all button. With 27 persons, 20 rows are shown and
     * the button reads "(7)".
     */
    public static final int COMPANY_CONTACT_PERSON_NUMBER = 20;

    public static final String KEY_ADDRESS = "address";

    public ContactDetailsAdapter(Context context, FormSchema formSchema,
                                 String selectedGGUID, Handler handler) {
        super(context, formSchema, selectedGGUID);
        // The base adapter is given this instance as its click listener, so row and link taps come
        // back to onClick below.
        setOnClickListener(this);
        this.handler = handler;
        participantLoader = new ThumbnailLoader(context);
    }

    @Override
    public void setEditMode(boolean mode) {
        this.editMode = mode;
    }

    @Override
    public void setNewMode(boolean mode) {
        this.newMode = mode;
    }

    public void setNewType(int newType) {
        this.newType = newType;
    }

    @Override
    public String getETag() {
        return this.eTag;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public void setIsServerVersionAppropriate (boolean appropriate) {
        isServerVersionAppropriate = appropriate;
    }

    @Override
    public void setGWNOTESFORMATIsZero (boolean zero) {
        GWNOTESFORMATIsZero = zero;
    }

    public String getCompName() {
        return compName;
    }

    public void setSelfGGUID(String self_gguid) {
        this.self_gguid = self_gguid;
    }

    @Override
    public void setData(Cursor cursor) {
        // A null person list makes setData read the persons from the cursor itself.
        setData(cursor, null);
    }

    @Override
    public void setData(Cursor cursor, ArrayList<TwoRowsData> company_contact_persons) {
        logger.d("setData");
        data.clear();

        // Only new mode may run without a cursor. On this early return data is already cleared,
        // and the list is notified of the change.
        if (!newMode && (cursor == null || cursor.isClosed())) {
            notifyDataSetChanged();
            return;
        }

        try {
            boolean has_primary_org_field = false;
            boolean has_is_org_field = false;

            String primaryOrg = null;

            boolean has_company_contact_persons = false;

            // A list passed in means the persons are already known. The cursor rows are then not
            // read as persons, and the field is not replaced.
            if (company_contact_persons != null) {
                has_company_contact_persons = true;
            }

            if (!has_company_contact_persons) {
                this.company_contact_persons = new ArrayList<TwoRowsData>();
            }
            // In new mode the cursor may be null, so its count is only read otherwise. The
            // do/while then runs exactly once for new mode.
            int count = 0;
            if (!newMode) {
                count = cursor.getCount();
            }

            if (newMode || (cursor.moveToFirst() && count > 0)) {
                do { // in new mode there is no cursor, so this runs only once

                    if (!newMode) {
                        // Both column checks are repeated per row, but they depend only on the
                        // cursor's columns. They pick which branch below handles the row.
                        if (cursor.getColumnIndex(Contact.PRIMARYORGANISATION.name) > -1) {
                            has_primary_org_field = true;
                        } else {
                            has_primary_org_field = false;
                        }

                        if (cursor.getColumnIndex(Contact.ISORGANISATION.name) > -1) {
                            has_is_org_field = true;
                        } else {
                            has_is_org_field = false;
                        }

                        primaryOrg = CursorUtility.getString(cursor, Contact.PRIMARYORGANISATION.name);
                    }

                    // A cursor with a PRIMARYORGANISATION column and no ISORGANISATION column,
                    // seen while showing a company, is treated as a list of that company's
                    // persons. Each row becomes one person row, and no field rows are built.
                    if ((contactType == CONTACT_TYPE_COMPANY) && has_primary_org_field && !has_is_org_field) {
                        if (!newMode && !has_company_contact_persons) {

                            String name = CursorUtility.getString(cursor,
                                    Contact.NAME.name);
                            String christName = CursorUtility.getString(cursor,
                                    Contact.CHRISTIANNAME.name);
                            String gguid = CursorUtility.getString(cursor,
                                    Contact.GGUID.name);
                            String department = CursorUtility.getString(cursor,
                                    Contact.DEPARTMENT.name);
                            String function = CursorUtility.getString(cursor,
                                    Contact.FUNCTION.name);

                            // The heading falls back from "christian name + name" to the name
                            // alone, then to the unknown-contact string. The subtext uses the
                            // department, or the function when the department is empty.
                            String heading = mContext.getString(R.string.unknown_contact);
                            String subtext = department;

                            if (Utility.isEmpty(subtext))
                                subtext = function;

                            if (Utility.isNotEmpty(christName)) {
                                heading = christName;
                                if (Utility.isNotEmpty(name))
                                    heading += " " + name;
                            } else if (Utility.isNotEmpty(name)) {
                                heading = name;
                            }

                            // The first person collected gets item type 2 and later ones 3.
                            // replaceContactPersons resets these types after sorting anyway.
                            Data d = new CompanyContactPersonData(mContext
                                    .getResources().getDrawable(
                                            R.drawable.participant_user), heading,
                                    subtext, gguid, 0, true,
                                    this.company_contact_persons.isEmpty() ? 2 : 3, gguid);

                            // Rows with an empty PRIMARYORGANISATION are not kept as persons.
                            if (Utility.isNotEmpty(primaryOrg))
                                this.company_contact_persons.add((CompanyContactPersonData) d);

                        }
                    } else {
                        if (!newMode) {
                            eTag = CursorUtility
                                .getString(cursor, Contact.ETAG.name);
                        }
                        // Each field category yields one group: a title row, then optional
                        // view-mode blocks, then the field rows. The title is removed again if
                        // nothing follows it.
                        for (FieldCategory group : getFormSchema()
                                .getFieldCategories()) {
                            String groupTitle = group
                                    .getTitle(mContext);
                            TitleData header;
                            // A category without a title still gets a title row holding a single
                            // space.
                            if (groupTitle != null) {
                                header = new TitleData(
                                        groupTitle);
                            } else {
                                header = new TitleData(" ");
                            }
                            data.add(header);
                            // count_ counts rows in this group, to mark the first row (type 2) and
                            // the last (type 1 or 4). last_d is the row whose type is fixed at the
                            // end.
                            int count_ = 0;
                            Data last_d = null;

                            if (!editMode && !newMode) {

                                // -- Address fields building

                                if (group.getAddressFieldNames() != null) {
                                    // Adds an address text row and an address button row when any
                                    // address part has a value. The returned button becomes the
                                    // group's last row, and both rows count, hence += 2.
                                    last_d = addAddressField(cursor,
                                            group.getAddressFieldNames());

                                    if (last_d != null) {
                                        count_ += 2;
                                    }
                                }


                                // -- Company Button
                                if (group.getTitleResid() == R.string.cform_cat_company_address && Utility.isNotEmpty(primaryOrg)) {

                                    CompanyButtonData companyButton = new CompanyButtonData(3, primaryOrg, 2);

                                    data.add(companyButton);

                                    count_++;
                                    last_d = companyButton;
                                }

                                if (group.getTitleResid() == R.string.cform_cat_contact_persons) {

                                    // Appends the persons section here without removing anything.
                                    // Its rows are not counted in count_, so they do not decide
                                    // this group's title or last-row type.
                                    replaceContactPersons(this.company_contact_persons, false);

                                }


                            }

                            for (Field field : group.getFields()) {
                                // Edit and new mode skip fields that are not editable. In new mode
                                // a field that is editable only in new mode still passes.
                                if ((editMode || newMode) && !field
                                        .isEditable()
                                        && !(newMode && field
                                        .isEditableInNewMode())) {
                                    continue;
                                }

                                // In view mode only always-visible fields are listed.
                                if (!field.isAlwaysVisible()
                                        && !editMode
                                        && !newMode) {
                                    continue;
                                }

                                // In new mode value stays null and date stays 0, so every editor
                                // starts empty.
                                String value = null;
                                long date = 0;
                                if (!newMode) {
                                    value = CursorUtility
                                            .getString(cursor, field
                                                    .getFieldName());
                                    if (Utility.isNotEmpty(value)) {
                                        try {
                                            // Types 5 and 6 hold epoch-style numbers. A stored 0
                                            // becomes 1 before formatting and before it reaches
                                            // DateEditData, and normal fields show only the date,
                                            // others date and time.
                                            if (field.getType() == 6
                                                    || field.getType() == 5) { // date field
                                                date = Long.parseLong(value);
                                                if (date == 0) {
                                                    date += 1;
                                                }
                                                if (field.isNormalField()) {
                                                    value = XRMDateFormatter
                                                            .getFullDate(date); // no time
                                                } else {
                                                    value = XRMDateFormatter
                                                            .getDateTimeWithDash(date); // with time
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A value that does not parse as a number is logged
                                            // and kept as the raw string.
                                            logger.e(e.toString());
                                        }
                                    }
                                }
                                // View mode shows only fields with a value. Edit and new mode show
                                // every field that got this far.
                                if (Utility.isNotEmpty(value)
                                        || editMode
                                        || newMode) {
                                    boolean isNotes2Field = false;
                                    // In edit mode a normal NOTES2 field is hooked onto its group
                                    // title row. The title is then linked to the text editor built
                                    // below for it.
                                    if (editMode
                                            && field
                                            .getFieldName()
                                            .equalsIgnoreCase(
                                                    ProviderEntity.NOTES2.name)
                                            && field.isNormalField()) {


                                        logger.e("isServerVersionApproriate: " + isServerVersionAppropriate);
                                        logger.e("gwnotesformat is zero: " + GWNOTESFORMATIsZero);
                                        if (value != null) {
                                            logger.e("value length: " + value.length());
                                            // Example: with both flags false, a 300-character note
                                            // is skipped and gets no editor. With either flag true
                                            // it is editable.
                                            if (!(GWNOTESFORMATIsZero || isServerVersionAppropriate) && value.length() > 254) {
                                                continue;
                                            }
                                        }
                                        else {
                                            // value = null
                                            logger.e("value length: " + String.valueOf(value));
                                        }

                                        int index = data
                                                .indexOf(header);
                                        header.setField(field);
                                        data.set(index,
                                                header);
                                        isNotes2Field = true;
                                    }

                                    String title = field
                                            .getTitle();
                                    if (Utility.isEmpty(title)) {
                                        title = field
                                                .getFieldName();
                                    }
                                    // firstLine uses count_ from before this row is added, so only
                                    // the group's first counted row gets type 2. Rows after it get
                                    // 3.
                                    boolean firstLine = (count_ == 0);
                                    Data dat = null;
                                    if (!editMode
                                            && !newMode) {
                                        // Address-type fields (code 2) get no row of their own in
                                        // view mode; the address block above shows them. That
                                        // includes PRIMARYORGANISATION, which is shown as the
                                        // company button.
                                        int fieldtype = getFieldType(field);
                                        if (fieldtype == 2) {
                                            // address fields are not listed one by one
                                        } else {
                                            // A view-mode checkbox row appears only when the value
                                            // is "true" (any case). An unset checkbox adds no row.
                                            if (field.getType() == 8) {
                                                boolean isSet = "true"
                                                        .equalsIgnoreCase(value);
                                                if (isSet) {
                                                    dat = new CheckboxData(
                                                            firstLine ? 2
                                                                    : 3,
                                                            title, isSet,
                                                            true, field);
                                                }
                                            } else if (field
                                                    .getType() == 14) {
                                                // Type 14 stores a key, and the row shows the
                                                // matching label from the field's list.
                                                dat = new TitleValueData(
                                                        firstLine ? 2
                                                                : 3,
                                                        title,
                                                        field.getLabelFromList(value),
                                                        field, fieldtype);
                                            } else {
                                                dat = new TitleValueData(
                                                        firstLine ? 2
                                                                : 3,
                                                        title, value,
                                                        field, fieldtype);
                                            }

                                            // compName is taken even when the field built no row,
                                            // as long as it is not an address-type field.
                                            if (field
                                                .getFieldName()
                                                .equals(Contact.COMPNAME.name)) {
                                                compName = value;
                                            }
                                        }

                                    } else {
                                        // Editor rows by field type: 5 and 6 dates, 7 and 9 single
                                        // lists, 14 key/value lists built by the field, 12
                                        // multiple choice, 8 checkbox, anything else free text.
                                        if (field.getType() == 5
                                                || field.getType() == 6) {
                                            dat = new DateEditData(
                                                    firstLine ? 2
                                                            : 3,
                                                    title, field,
                                                    date);
                                        } else if (field.getType() == 7) {
                                            dat = new ListData(
                                                    firstLine ? 2
                                                            : 3,
                                                    title, value,
                                                    field);
                                        } else if (field.getType() == 9) {
                                            dat = new ListData(
                                                    firstLine ? 2
                                                            : 3,
                                                    title, value,
                                                    field);
                                        } else if (field.getType() == 14) {
                                            dat = field
                                                    .getKeyValueListData(firstLine ? 2
                                                                    : 3,
                                                            title,
                                                            value);
                                        } else if (field.getType() == 12) {
                                            dat = new MultipleListData(
                                                    firstLine ? 2
                                                            : 3,
                                                    title, value,
                                                    field);
                                        } else if (field.getType() == 8) {
                                            dat = new CheckboxData(
                                                    firstLine ? 2
                                                            : 3,
                                                    title,
                                                    "true".equalsIgnoreCase(value),
                                                    false, field);
                                        } else {
                                            dat = new TitleValueEditData(
                                                    firstLine ? 2
                                                            : 3,
                                                    title,
                                                    value, field);
                                            // Only the free-text branch links the editor to a
                                            // NOTES2 title. A NOTES2 field of another type would
                                            // leave the title with the field but no editor.
                                            if (isNotes2Field && header != null) {
                                                header.setTvd((TitleValueEditData) dat);
                                            }
                                        }
                                    }
                                    // Fields that built no row (address fields, unset view
                                    // checkboxes) do not count toward count_.
                                    if (dat != null) {
                                        last_d = dat;
                                        data.add(dat);
                                        count_++;
                                    }
                                }
                            }
                            // A group that got no counted row loses its title row. Its persons
                            // section, if any, stays.
                            if ((count_ == 0)) {
                                data.remove(header);
                            }
                            // The last counted row gets type 1 when it is the group's only row,
                            // else type 4. Example: an address block alone makes count_ 2, so its
                            // button gets 4.
                            if (last_d != null) {
                                last_d.setItemType(count_ == 1 ? 1 : 4);
                            }
                        }
                    }
                } while (!newMode && cursor.moveToNext());
            }

            // Edit and new lists end with a zero-height spacer row.
            if (editMode || newMode) {
                data.add(new SpacerData(0));
            }
            notifyDataSetChanged();
        } catch (StaleDataException e) {
            // The cursor went stale while being read, so the partial list is dropped and an empty
            // list is shown.
            logger.e("", e);
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter fills the view and sets its tag to the row's data object, which is
        // checked here.
        View v = super.getView(position, convertView, parent);

        Object tag = v.getTag();
        if (tag instanceof TwoRowsData) {
            TwoRowsData participant = (TwoRowsData) tag;
            // Only rows with flag 0 get a picture loaded by gguid into their icon. The handler is
            // passed along to the loader.
            if (participant.getFlag() == 0) {
                String gguid = participant.getGguid();
                ImageView image = participant.getIcon();
                participantLoader.DisplayImage(gguid, image, false, this.handler);
            }
        }
        return v;
    }

    public void replaceContactPersons(ArrayList<TwoRowsData> company_contact_persons, boolean remove) {

        // Sorting happens in place on the list passed in, using TwoRowsData's own ordering.
        Collections.sort(company_contact_persons);

        int index = -1;
        // In remove mode, index ends as the position of the first person or button row. All such
        // rows are collected and removed.
        if (remove) {
            index = 0;
            boolean removing = false;
            List<Data> toRemove = new ArrayList<Data>();
            for (Data d : data) {
                if ((d instanceof CompanyContactPersonData)
                        || (d instanceof CompanyContactPersonButtonData)) {
                    if (!removing) {
                        removing = true;
                    }
                    toRemove.add(d);
                } else if (!removing) {
                    index++;
                }
            }
            data.removeAll(toRemove);

            // remove header row
            index--;
            if (data.size() > 0
                    && (data.get(index) instanceof TitleData || data.get(index) instanceof SpacerData)) {
                data.remove(index);
            }
        }

        int size = company_contact_persons.size();

        // The section title is added only when there is at least one person. Without remove it
        // goes at the end of data.
        TitleData title = new TitleData(
                mContext.getString(R.string.cform_cat_contact_persons));
        if (size > 0) {
            if (index < 0) {
                data.add(title);
            } else {
                data.add(index, title);
            }
        }

        // First person gets type 2 and every later one type 3. View mode then marks the last shown
        // row below.
        boolean first = true;
        for (TwoRowsData p : company_contact_persons) {
            if (first) {
                first = false;
                p.setItemType(2);
            } else {
                p.setItemType(3);
            }
        }

        // In view mode, one person gets type 1. Otherwise the last visible row gets 4: the last of
        // the list, or the 20th when the list is capped. In edit mode the last row keeps type 3.
        if (!editMode) {
            if (size == 1) {
                company_contact_persons.get(0).setItemType(1);
            } else if (size > 1) {
                if (showAllCompanyContactPerson || size < COMPANY_CONTACT_PERSON_NUMBER) {
                    company_contact_persons.get(size - 1).setItemType(4);
                } else {
                    company_contact_persons.get(COMPANY_CONTACT_PERSON_NUMBER - 1).setItemType(4);
                }
            }
        }

        // With show-all, every person goes right after the new title, or at the end when nothing
        // was removed.
        if (showAllCompanyContactPerson) {
            if (index < 0) {
                data.addAll(company_contact_persons);
            } else {
                data.addAll(index + 1, company_contact_persons);
            }
        } else {

            // Without show-all, up to the cap are appended at the end of data.
            for (int i = 0; i < size && i < COMPANY_CONTACT_PERSON_NUMBER; i++) {
                data.add(company_contact_persons.get(i));
            }

            if (size > COMPANY_CONTACT_PERSON_NUMBER) {
                // A 20 dp gap, converted to pixels by the screen density, then the button.
                // Example: density 2.0 gives a 40-pixel spacer.
                data.add(new SpacerData(
                        (int) (20f * mContext.getResources()
                                .getDisplayMetrics().density)));
                // The button label adds the hidden count: 25 persons give "(5)". Tapping it
                // reaches onClick, which sets show-all and calls this method with remove set.
                data.add(new CompanyContactPersonButtonData(mContext
                        .getResources().getString(
                                R.string.display_all_contact_persons)
                        + " ("
                        + (company_contact_persons.size() - COMPANY_CONTACT_PERSON_NUMBER)
                        + ")", 1));
            }
        }
        notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        // Every tap is ignored unless controller reports isBrowserRunning.
        if (!controller.isBrowserRunning())
            return;

        // Link text views carry an Integer tag from customLinkify: 1 web address, 4 phone, 2 mail.
        if (v instanceof TextView && v.getTag() instanceof Integer) {
            TextView tv = (TextView) v;

            String t = tv.getText().toString();

            switch ((Integer) v.getTag()) {

                case 1:
                    try {
                        t = t.trim();
                        if (t.regionMatches(true, 0, "http://", 0, 7) || t.regionMatches(true, 0, "https://", 0, 8)) {
                            t = t.substring(0, t.indexOf(':')).toLowerCase() + t.substring(t.indexOf(':'));
                        } else {
                            t = "http://" + t;
                        }
                        Uri uri = Uri.parse(t);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                        // Activity. Any failure, such as no app for the intent, shows a toast.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        logger.e("Error starting activity: " + e.toString());
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.failed_to_start_activity),
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case 4:
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        intent.setData(Uri.parse("tel:" + t));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        logger.e("Error starting activity: " + e.toString());
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.failed_to_start_activity),
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case 2:
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The message/rfc822 type limits the chooser to mail apps. The address
                        // goes in as a one-element recipient array, with empty subject and body.
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{t});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        logger.e("Error starting activity: " + e.toString());
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.failed_to_start_activity),
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    logger.e("onClick - Something else (which shouldn't have been linkified)");
                    break;
            }
        } else if (v instanceof LinearLayout && v.getTag() != null) {
            // Tapped layout rows carry their data object as tag. Each known type sets a target and
            // a what code, and only messages with a target are sent.
            Message msg = Message.obtain();
            Bundle b = new Bundle();
            // What 9 carries the address text under the key "address".
            if (v.getTag() instanceof AddressButtonData) {
                AddressButtonData abd = (AddressButtonData) v.getTag();

                String address = abd.getAddress();

                msg.setTarget(handler);
                msg.what = 9;
                b.putString("address", address);

            } else if (v.getTag() instanceof CompanyButtonData) {
                CompanyButtonData cbd = (CompanyButtonData) v.getTag();

                String gguid = cbd.getPrimaryOrganisationId();

                msg.setTarget(handler);
                msg.what = 12;
                // What 12 opens the primary organisation and what 46 opens a contact person. Both
                // put the id under "openingContact".
                b.putString("openingContact", gguid);
                b.putString("openingContact", gguid);
            } else if (v.getTag() instanceof CompanyContactPersonData) {
                CompanyContactPersonData ccpbd = (CompanyContactPersonData) v.getTag();

                String gguid = ccpbd.getContactId();

                msg.setTarget(handler);
                msg.what = 46;
                b.putString("openingContact", gguid);
                b.putString("openingContact", gguid);
            } else if (v.getTag() instanceof CompanyContactPersonButtonData) {
                // The show-all button sends no message. It rebuilds the persons section in place
                // with every person shown.
                showAllCompanyContactPerson = true;
                msg.setTarget(null);
                replaceContactPersons(this.company_contact_persons, true);
            }
            msg.setData(b);
            // A tag of any other type leaves the target unset, so nothing is sent.
            if (msg.getTarget() != null) {
                msg.sendToTarget();
            }
        }
    }

    /**
     * Returns 2 for address fields, 3 for mail, 4 for phone and fax,
     * 5 for web addresses and 1 for any other field.
     */
    @Override
    protected int getFieldType(Field field) {
        // Names are compared ignoring case. PRIMARYORGANISATION counts as an address field, so
        // setData's view mode gives it no row of its own.
        String fieldName = field.getFieldName();
        if (fieldName.equalsIgnoreCase(Contact.STREET1.name)
                || fieldName.equalsIgnoreCase(Contact.STREET2.name)
                || fieldName.equalsIgnoreCase(Contact.STREET3.name)
                || fieldName.equalsIgnoreCase(Contact.ZIP1.name)
                || fieldName.equalsIgnoreCase(Contact.ZIP2.name)
                || fieldName.equalsIgnoreCase(Contact.ZIP3.name)
                || fieldName.equalsIgnoreCase(Contact.TOWN1.name)
                || fieldName.equalsIgnoreCase(Contact.TOWN2.name)
                || fieldName.equalsIgnoreCase(Contact.TOWN3.name)
                || fieldName.equalsIgnoreCase(Contact.GWSTATE1.name)
                || fieldName.equalsIgnoreCase(Contact.GWSTATE2.name)
                || fieldName.equalsIgnoreCase(Contact.GWSTATE3.name)
                || fieldName.equalsIgnoreCase(Contact.SUBURB1.name)
                || fieldName.equalsIgnoreCase(Contact.SUBURB2.name)
                || fieldName.equalsIgnoreCase(Contact.SUBURB3.name)
                || fieldName.equalsIgnoreCase(Contact.GWADDITIONALINFO1.name)
                || fieldName.equalsIgnoreCase(Contact.GWADDITIONALINFO2.name)
                || fieldName.equalsIgnoreCase(Contact.GWADDITIONALINFO3.name)
                || fieldName.equalsIgnoreCase(Contact.COUNTRY1.name)
                || fieldName.equalsIgnoreCase(Contact.COUNTRY2.name)
                || fieldName.equalsIgnoreCase(Contact.COUNTRY3.name)
                || fieldName.equalsIgnoreCase(Contact.PRIMARYORGANISATION.name)) {

            return 2;

        } else if (fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR1.name)
                || fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR2.name)
                || fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR3.name)
                || fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR4.name)
                || fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR5.name)) {

            return 3;

        } else if (fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR1.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR2.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR3.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR4.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR5.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR6.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR7.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR8.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR9.name)
                || fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR10.name)
                || fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR1.name)
                || fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR2.name)
                || fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR3.name)
                || fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR4.name)
                || fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR5.name)) {

            return 4;

        } else if (fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR0.name)
                || fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR1.name)
                || fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR2.name)
                || fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR3.name)
                || fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR4.name)
                || fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR5.name)) {

            return 5;

        }

        return 1;
    }

    @Override
    public void customLinkify(TextView text, int code) {
        // The tag code set here picks the branch in onClick's switch.
        text.setTextColor(Color.BLUE);
        text.setTag(code);
        text.setOnClickListener(this);
    }

    @Override
    public void clearLinkify(TextView text) {
        // Undoes customLinkify. With the tag null, onClick no longer takes the link branch for
        // this view.
        text.setTextColor(Color.BLACK);
        text.setTag(null);
        text.setOnClickListener(null);
    }

    private AddressButtonData addAddressField(Cursor cursor,
                                              String[] addressFields) {
        // The local data shadows the adapter's list, which is reached as this.data. Null is
        // returned when all parts are empty or the cursor went stale, and then no rows are added.
        AddressButtonData data = null;

        try {
            StringBuilder strBuilder = new StringBuilder();
            boolean first = true;
            int pos = 0;
            boolean had_pos = false;

            for (String str_field : addressFields) {
                String str = CursorUtility.getString(cursor, str_field);
                if (Utility.isNotEmpty(str)) {
                    // Parts are joined by newlines, except that position 2 follows position 1 with
                    // a space when position 1 had a value. Example: parts "A","B","C","D" give
                    // "A\nB C\nD", and if "B" is empty they give "A\nC\nD".
                    if (pos == 1) {
                        had_pos = true;
                    }
                    if (!first) {
                        strBuilder.append((had_pos && pos == 2) ? ' ' : '\n');
                    }
                    // Position 3 is read as a country code and shown as the country name in the
                    // device language. Example: "de" with an English default locale becomes
                    // "Germany". An empty name keeps the raw value.
                    if (pos == 3) {
                        String o_str = new Locale(Locale.getDefault()
                                .getLanguage(), str.toUpperCase().trim())
                                .getDisplayCountry();
                        if (Utility.isNotEmpty(o_str)) {
                            str = o_str;
                        }
                    }
                    strBuilder.append(str);
                    first = false;
                }
                pos++;
            }

            String str_addr = strBuilder.toString();
            // Two rows are added, an address text row (type 2) and then an address button (type
            // 3). The button's address is the one onClick sends with what 9.
            if (Utility.isNotEmpty(str_addr)) {

                AddressData address = new AddressData(2, strBuilder.toString(), 2);

                this.data.add(address);

                data = new AddressButtonData(3, strBuilder.toString(), 2);
                this.data.add(data);

            }
        } catch (StaleDataException e) {
            // Only the cursor reads can throw here, so no row has been added when this is caught.
            logger.e("", e);
        }

        return data;
    }

}
