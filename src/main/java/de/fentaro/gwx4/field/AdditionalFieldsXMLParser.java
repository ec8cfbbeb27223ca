/*
 * Reads an additional-fields XML definition from a stream and turns each fieldGroup element into a
 * FieldCategory of extra Field objects. parse finds the AdditionalFields element, either as the
 * document root or as a direct child of a TypeDefinitions root, and hands the parser to
 * readFieldCategories. readFieldCategories reads the titles, fields and condition types of each
 * group, and skip jumps over every element that is not needed. Groups whose condition type differs
 * from the caller's condition are dropped, and the input stream is closed on every exit.
 */
package de.fentaro.gwx4.field;

import android.content.Context;
import android.util.Xml;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdditionalFieldsXMLParser {

    static FileLogger.Logger logger = FileLogger
            .getLogger(AdditionalFieldsXMLParser.class.getSimpleName());

    /**
     * Returns null when the root is neither AdditionalFields nor TypeDefinitions, or when a
     * TypeDefinitions root holds no AdditionalFields child; otherwise it returns the list from
     * readFieldCategories, which may be empty. A null condition keeps every group. Parser and I/O
     * errors reach the caller after the stream is closed.
     */
    public List<FieldCategory> parse(Context context, InputStream in, String condition) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the pull parser detect the encoding from the XML declaration.
            parser.setInput(in, null);

            // While there are more tags...
            while (parser.next() != XmlPullParser.END_TAG) {
                // Reached after an unknown root has been skipped: the event after its end tag is
                // END_DOCUMENT, which the END_TAG loop test does not stop on.
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    // Document ends unexpectedly
                    return null;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tag_name = parser.getName();

                if (tag_name.equalsIgnoreCase("AdditionalFields")) {
                    return readFieldCategories(context, parser, condition);
                } else if (tag_name.equalsIgnoreCase("TypeDefinitions")) {
                    // Scans only the direct children of TypeDefinitions; the first
                    // AdditionalFields child ends the whole parse, and every other child is
                    // skipped with its subtree.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        tag_name = parser.getName();
                        if (tag_name.equalsIgnoreCase("AdditionalFields")) {
                            return readFieldCategories(context, parser, condition);
                        } else {
                            skip(parser);
                        }
                    }
                } else {
                    skip(parser);
                }
            }

            return null;
        } finally {
            in.close();
        }
    }

    /**
     * Expects the parser on the AdditionalFields start tag and consumes events up to its matching
     * end tag. Direct children other than fieldGroup are skipped. Each group gets a fresh
     * FieldCategory and field list and is added only if it passes the condition test, so accepted
     * groups keep their document order.
     */
    private List<FieldCategory> readFieldCategories(Context context, XmlPullParser parser, String condition)
            throws XmlPullParserException, IOException {
        String tag_name = null;
        List<FieldCategory> field_categories = new ArrayList<FieldCategory>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            tag_name = parser.getName();
            if (tag_name.equalsIgnoreCase("fieldGroup")) {
                FieldCategory fc = new FieldCategory();
                List<Field> fields = new ArrayList<Field>();
                String fc_condition = null;
                boolean display_name_found = false;
                boolean display_name_default_found = false;
                Field field = null;

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    tag_name = parser.getName();

                    // A displayname whose lang equals the device language always sets the title,
                    // so the last matching one wins; one without lang sets it only while no match
                    // has been seen. Example with device language "de": <displayname
                    // name="Extra"/> then <displayname lang="de" name="Zusatz"/> gives "Zusatz",
                    // and the reverse order also gives "Zusatz". Other languages are ignored.
                    if (tag_name.equalsIgnoreCase("displayname")) {
                        String lang = parser.getAttributeValue(
                                parser.getNamespace(), "lang");
                        if (lang != null
                                && Utility.getDeviceLanguageCode()
                                .equalsIgnoreCase(lang)) {
                            fc.setTitle(parser.getAttributeValue(
                                    parser.getNamespace(), "name"));
                            display_name_found = true;
                        } else if (!display_name_found && lang == null) {
                            fc.setTitle(parser.getAttributeValue(
                                    parser.getNamespace(), "name"));
                            display_name_default_found = true;
                        }
                        skip(parser);
                    } else if (tag_name.equalsIgnoreCase("field")) {
                        // The name attribute is required here because it is upper-cased directly;
                        // Locale.ENGLISH keeps the mapping independent of the device locale, so
                        // "title" becomes "TITLE" even under a Turkish locale.
                        field = new Field(parser.getAttributeValue(
                                parser.getNamespace(), "name").toUpperCase(Locale.ENGLISH));
                        String writable = parser.getAttributeValue(
                                parser.getNamespace(), "writable");
                        // A missing writable attribute gives null, which equalsIgnoreCase treats
                        // as false, so a field is read-only unless writable is "true" in any
                        // letter case.
                        field.setEditable("true".equalsIgnoreCase(writable));
                        field.setAdditionalField(true);
                        fields.add(field);
                        skip(parser);
                    } else if (tag_name.equalsIgnoreCase("condition")) {
                        // Only the type children of condition are read; if there are several, the
                        // last one's text becomes the group's condition.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            tag_name = parser.getName();
                            if (tag_name.equalsIgnoreCase("type")) {
                                fc_condition = parser.nextText();
                                logger.d("Condition found: " + fc_condition);

                                // consume the rest of the type element
                                if (parser.getEventType() != XmlPullParser.END_TAG) {
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                    }
                                }

                            } else {
                                skip(parser);
                            }
                        }
                    } else {
                        skip(parser);
                    }
                }

                // Falls back to the localized additional_fields string when no usable displayname
                // was found.
                if (!display_name_found && !display_name_default_found) {
                    fc.setTitle(context.getString(R.string.additional_fields));
                }

                fc.setFields(fields);

                // Example: with condition "Person", a group of type "person" is kept, one of type
                // "Company" is dropped, and one without a condition element is kept.
                if (condition == null
                        || fc_condition == null
                        || condition
                        .equalsIgnoreCase(fc_condition)) {

                    logger.d("Add custom field category to form schema: " + fc);

                    field_categories.add(fc);

                }

            } else {
                skip(parser);
            }
        }
        return field_categories;
    }

    /**
     * Requires the parser on a START_TAG and leaves it on the matching END_TAG by counting nesting
     * depth; text events leave the depth unchanged. For <a><b/></a> starting at a, the depth goes
     * 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
