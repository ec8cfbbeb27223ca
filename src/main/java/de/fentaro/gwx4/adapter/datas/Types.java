/*
 * Integer constants that describe list rows. Item values mark where a row sits inside a visual
 * group, Field values classify fields, and Data values identify the kind of row. Each Data value
 * maps to a layout through getLayoutFor. The layout table is built once in a static block and
 * wrapped as unmodifiable. Several data types share list_item_title_value, and the ids are not
 * numbered in declaration order.
 */
package de.fentaro.gwx4.adapter.datas;

import de.fentaro.gwx4.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Types {

    // Item type
    public static class Item {

        /**
         * NONE through BOTTOM mark a row's place in a group; TwoRowsEditData rewrites them when a
         * row is removed.
         */
        public static final int NONE = 0;

        public static final int ONE = 1;

        public static final int TOP = 2;

        public static final int MIDDLE = 3;

        public static final int BOTTOM = 4;

        public static final int ONE_RED = 5;

    }

    // Field type
    public static class Field {

        /**
         * Numbered separately from the Data ids below.
         */
        public static final int UNKNOWN = 0;

        public static final int SIMPLE = 1;

        public static final int ADDRESS = 2;

        public static final int EMAIL = 3;

        public static final int PHONE = 4;

        public static final int URL = 5;
    }

    // Data type
    public static class Data {

        public static final int UNKNOWN = 0;

        public static final int TITLE = 1;

        public static final int TWO_ROWS = 2;

        public static final int TITLE_VALUE = 3;

        /**
         * Values are identifiers, not positions; 30 sits next to 3 only in the source.
         */
        public static final int TITLE_VALUE_WITH_ARROW = 30;

        public static final int TITLE_VALUE_EDIT = 4;

        public static final int SPACER = 5;

        public static final int ADDRESS_ROW = 6;

        public static final int ADDRESS_BUTTON_ROW = 7;

        public static final int CHECKBOX = 8;

        public static final int TWO_ROWS_EDIT = 9;

        public static final int ADD_MORE_BUTTON = 10;

        public static final int PHONECALL_ADDRESS = 11;

        public static final int RADIO_GROUP = 12;

        public static final int PROJECT_STATUS = 13;

        public static final int TASK_STATUS_EDIT = 14;

        public static final int HV_SHORTHAND_TEXT_STATUS = 31;

        public static final int PRIORITY = 15;

        public static final int PRIORITY_EDIT = 16;

        public static final int PERCENT_EDIT = 17;

        public static final int DATE_EDIT = 18;

        public static final int LIST_EDIT = 19;

        public static final int MULTIPLELIST_EDIT = 20;
        public static final int PROJECT_STATUS_EDIT = 29;

        public static final int COUNTRY = 21;

        public static final int COMPANY_BUTTON = 22;

        public static final int BUTTON = 23;

        public static final int COLLEAGUE = 24;

        public static final int WEBVIEW = 25;

        public static final int POSITION = 27;

        public static final int OPEN_QUESTIONNAIRE = 28;
        public static final int OPEN = 32;

        public static final int PERCENT_SLIDER = 26;

        /**
         * COUNT is one above the highest declared id, OPEN (32); it is not in the layout table.
         */
        public static final int COUNT = 33;

        /**
         * Maps every Data id except UNKNOWN and COUNT to a layout resource.
         */
        private static final Map<Integer, Integer> LAYOUT;

        static {
            final Map<Integer, Integer> tmpMap = new HashMap<Integer, Integer>();
            tmpMap.put(TITLE, R.layout.list_item_title);
            tmpMap.put(TWO_ROWS, R.layout.list_item_two_rows);
            tmpMap.put(TITLE_VALUE, R.layout.list_item_title_value);
            tmpMap.put(TITLE_VALUE_WITH_ARROW, R.layout.list_item_title_value_with_arrow);
            tmpMap.put(TITLE_VALUE_EDIT, R.layout.list_item_title_value_edit);
            tmpMap.put(SPACER, R.layout.list_item_spacer);
            tmpMap.put(ADDRESS_ROW, R.layout.list_item_address_row);
            tmpMap.put(ADDRESS_BUTTON_ROW, R.layout.list_item_address_button_row);
            tmpMap.put(CHECKBOX, R.layout.list_item_checkbox);
            tmpMap.put(TWO_ROWS_EDIT, R.layout.list_item_two_rows_edit);
            tmpMap.put(ADD_MORE_BUTTON, R.layout.list_item_add_more_button);
            tmpMap.put(PHONECALL_ADDRESS, R.layout.list_item_phoncall_address);
            tmpMap.put(RADIO_GROUP, R.layout.list_item_radio_group);
            tmpMap.put(PROJECT_STATUS, R.layout.list_item_projectstatus);
            // The edit variant reuses the read-only project status layout.
            tmpMap.put(PROJECT_STATUS_EDIT, R.layout.list_item_projectstatus);
            tmpMap.put(TASK_STATUS_EDIT, R.layout.list_item_title_value);
            tmpMap.put(HV_SHORTHAND_TEXT_STATUS, R.layout.list_item_status);
            tmpMap.put(PRIORITY, R.layout.list_item_title_value);
            tmpMap.put(PRIORITY_EDIT, R.layout.list_item_title_value);
            tmpMap.put(PERCENT_EDIT, R.layout.list_item_title_value);
            tmpMap.put(DATE_EDIT, R.layout.list_item_title_value);
            tmpMap.put(LIST_EDIT, R.layout.list_item_title_value);
            tmpMap.put(MULTIPLELIST_EDIT, R.layout.list_item_title_value);
            tmpMap.put(COUNTRY, R.layout.list_item_title_value);
            tmpMap.put(COMPANY_BUTTON, R.layout.list_item_jump_to_company_button);
            tmpMap.put(BUTTON, R.layout.list_item_button);
            tmpMap.put(COLLEAGUE, R.layout.list_item_title_value);
            tmpMap.put(WEBVIEW, R.layout.list_item_webview);
            tmpMap.put(PERCENT_SLIDER, R.layout.list_item_probability_value);
            tmpMap.put(POSITION, R.layout.list_item_position);
            tmpMap.put(OPEN_QUESTIONNAIRE, R.layout.list_item_open_object);
            tmpMap.put(OPEN, R.layout.list_item_open_object);
            // Wrapped so the table cannot change after the class has been initialised.
            LAYOUT = Collections.unmodifiableMap(tmpMap);
        }

        public static int getLayoutFor(final int dataType) {
            // Unboxing the map result throws NullPointerException for an id with no entry, e.g.
            // UNKNOWN or COUNT.
            return LAYOUT.get(dataType);
        }

    }
}
