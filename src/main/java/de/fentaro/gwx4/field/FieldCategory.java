/*
 * Groups a list of Field objects under a title, which is either a literal string or a string
 * resource id resolved against a Context on request, and also carries an optional array of address
 * field names. The literal title takes priority; -2 marks "no resource", and only ids above zero
 * are resolved.
 */
package de.fentaro.gwx4.field;

import android.content.Context;

import java.util.List;

public class FieldCategory {
    private List<Field> fields;
    private String title;
    private int title_resid;
    private String[] address_field_names;

    public FieldCategory() {
        this(-2, null, null);
    }

    public FieldCategory(final FieldCategory other) {
        // Shares the field list and address names. Both the literal title and the
        // resource id are copied.
        this(other.title_resid, other.fields,other.address_field_names);
        this.title = other.title;
    }

    public FieldCategory(final String title, final List<Field> fields, String[] address_field_names) {
        this(-2, fields, address_field_names);
        this.title = title;
    }

    
    public FieldCategory(final int title_resid, final List<Field> fields,
                         String[] address_field_names) {

        this.title_resid = title_resid;
        this.fields = fields;
        this.address_field_names = address_field_names;
    }

    public String getTitle(Context ctx) {

        // Example: with title null and title_resid -2 the result is null; a literal title is
        // returned even when a resource id is also set.
        return title != null? title : title_resid > 0 ?  ctx.getString(title_resid) : null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Deprecated
    public int getTitleResid() {
        return title_resid;
    }

    public List<Field> getFields() {
        return fields;
    }

    public String[] getAddressFieldNames() {
        return address_field_names;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public String toString() {
        return title != null ? title + ": " + fields : fields.toString();
    }

}
