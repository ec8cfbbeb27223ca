/*
 * Holds the ordered field categories of one form under a key, and keeps a static map from key to
 * schema so a built schema can be reused; storing a schema under an existing key replaces the old
 * one. load fills every field of every category from a JSON schema object and marks the schema
 * loaded, while the add methods mark it modified. The copy constructor builds a clone with its own
 * category and Field objects, so refining the clone leaves the stored original's fields untouched.
 */
package de.fentaro.gwx4.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSchema {
    /**
     * A static registry shared by all callers in the process; resetSchemas empties it.
     */
    private static HashMap<String, FormSchema> schemas = new HashMap<String, FormSchema>();
    private ArrayList<FieldCategory> fieldCategories;
    private boolean loaded;
    private boolean modified;
    private String key;

    public static void storeSchema (FormSchema fs){
        schemas.put(fs.getKey(), fs);
    }

    public static FormSchema getStoredSchema (String key){

        return schemas.get(key);
    }

    public static  void resetSchemas(){
        schemas.clear();
    }

    public FormSchema(final String key, final ArrayList<FieldCategory> fieldCategories) {
        this.key = key;
        this.fieldCategories = fieldCategories;
        this.modified = false;
        this.loaded = false;
    }

    /*
     * create clone
     */
    public FormSchema(final FormSchema other){

        // The clone does not copy loaded, so it reports isLoaded false until load is called;
        // modified carries over.
        this.key = other.key;
        this.modified = other.modified;

        this.fieldCategories = new ArrayList<FieldCategory>();

        for(final FieldCategory fctg : other.getFieldCategories()){
            final FieldCategory fc = new FieldCategory(fctg); // copy ctor
            final List<Field> others_fields = fctg.getFields();
            final List<Field> fields = new ArrayList<>();

            for(final Field otf : others_fields){
                final Field f = new Field(otf);
                fields.add(f);
            }
            fc.setFields(fields);
            fieldCategories.add(fc);
        }

    }

    public String getKey() {
        return key;
    }
    public ArrayList<FieldCategory> getFieldCategories() {
        return fieldCategories;
    }

    public void addFieldCategory(FieldCategory catg) {
        fieldCategories.add(catg);
        modified = true;
    }
    
    public void addFieldCategories(List<FieldCategory> groups) {
    	 fieldCategories.addAll(groups);
         modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Expects js to hold properties.fields, an object keyed by field name; a field whose name is
     * absent keeps its settings, and if properties or fields is missing no field changes. In every
     * case, a null js included, the schema is marked loaded afterwards, so isLoaded only means
     * that load ran.
     */
    public void load(final JSONObject js) {
        if (js != null) {

            try {
                final JSONObject properties = js.getJSONObject("properties");
                final JSONObject fields_js = properties.getJSONObject("fields");

                for (FieldCategory catg : getFieldCategories()) {
                    for (Field f : catg.getFields()) {
                        // A failure for one field's entry is caught here, so the remaining fields
                        // still get their data.
                        try {
                            JSONObject field_js = null;

                            if (fields_js.has(f.getFieldName())) {
                                field_js = fields_js.getJSONObject(f.getFieldName());
                            }
                            if (field_js != null)
                                f.setSchemaData(field_js);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loaded = true;
    }
}
