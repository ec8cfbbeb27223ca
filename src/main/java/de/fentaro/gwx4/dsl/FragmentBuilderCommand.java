/*
 * Holds the arguments for a fragment that is built later, kept in a private Bundle. Factory code
 * fills the Bundle through the public put methods. A subclass's build() reads the values back
 * through the protected typed getters when the fragment is needed. A getter must match the type
 * stored under its key, and subclasses supply build() and may override the empty onSaveForRebuild
 * hook.
 */
package de.fentaro.gwx4.dsl;

import android.os.Bundle;

import de.fentaro.gwx4.Application;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.fragment.FragmentBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class FragmentBuilderCommand
{
    /**
     * Each builder owns its Bundle. A value written during build() changes what later builds of
     * the same instance read.
     */
    private Bundle params = new Bundle();

    /**
     * Boxed primitives stored here keep their boxed type in the Bundle, so an Integer, Long or
     * Boolean put here can be read back with getInt, getLong or getBoolean.
     */
    public void put(String key, Serializable value)
    {
	params.putSerializable(key, value);
    }

    public void putString(String key, String value)
    {
	params.putString(key, value);
    }

    public void putBoolean(String key, boolean value)
    {
	params.putBoolean(key, value);
    }

    public void putInt(String key, int value)
    {
	params.putInt(key, value);
    }

    public void putLong(String key, long value)
    {
	params.putLong(key, value);
    }

    public void putHashMap(String key, HashMap<String, DossierFilterData> value)
    {
	params.putSerializable(key, value);
    }

    /**
     * For a missing key, getSerializable returns null and the cast passes it through. A value of
     * another type under the key fails the cast with ClassCastException.
     */
    protected Gguid getGguid(String key)
    {
	return (Gguid) params.getSerializable(key);
    }

    protected Gguid[] getGguids(String key)
    {
	return (Gguid[]) params.getSerializable(key);
    }

    protected String[] getStrings(String key)
    {
	return (String[]) params.getSerializable(key);
    }

    protected GguidOrAll getGguidOrAll(String key)
    {
	return (GguidOrAll) params.getSerializable(key);
    }

    protected ObjectType getObjectType(String key)
    {
	return (ObjectType) params.getSerializable(key);
    }

    protected ArrayList<ParticipantData> getParticipants(String key)
    {
	return (ArrayList<ParticipantData>) params.getSerializable(key);
    }

    protected Date getDate(String key)
    {
	return (Date) params.getSerializable(key);
    }

    protected String getString(String key)
    {
	return params.getString(key);
    }

    /**
     * Primitive getters return false, 0 or 0L for a key that was never put.
     */
    protected boolean getBoolean(String key)
    {
	return params.getBoolean(key);
    }

    protected int getInt(String key)
    {
	return params.getInt(key);
    }

    protected long getLong(String key)
    {
	return params.getLong(key);
    }

    protected HashMap<String, DossierFilterData> getHashMap(String key)
    {
	return (HashMap<String, DossierFilterData>) params.getSerializable(key);
    }

    protected Application getApplication(String key)
    {
	return (Application) params.getSerializable(key);
    }

    public abstract FragmentBase build();

    /**
     * Does nothing here, so a subclass that does not override it saves no extra state.
     */
    public void onSaveForRebuild(Bundle saveDataForRebuild)
    {
    }

    /**
     * Converts an array of Gguid into a array of String
     * 
     * @param gguids
     *            the array of Gguids
     * @return an array of Strings
     */
    protected String[] convertGguids(Gguid[] gguids)
    {
	// A null input array yields null rather than an empty array.
	String[] gguidStrings = null;
	if (gguids != null)
	{
	    gguidStrings = new String[gguids.length];
	    for (int i = 0; i < gguids.length; i++)
	    {
		// Null elements stay null, so [g1, null] becomes [g1.idAsText, null] with the same length.
		gguidStrings[i] = gguids[i] == null ? null : gguids[i].idAsText;
	    }
	}
	return gguidStrings;
    }
}
