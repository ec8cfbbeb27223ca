/*
 * Wraps an id that must be exactly 32 hex digits in either case; the public constructor throws
 * IllegalArgumentException for anything else. nullGguid is one shared instance, built through the
 * private constructor so it skips validation, and optionalGguid returns it for null or empty text.
 * Equality and hashing ignore case.
 */
package de.fentaro.gwx4.core.entity;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gguid implements Serializable {
	
	private static final String GGUID_PATTERN = "[0-9a-fA-F]{32}";
	
	public final String idAsText;
	
	public final static Gguid nullGguid;
	
	static {
		nullGguid = new NullGguid();
	}
	
	public Gguid(String id) {
		this.idAsText = id;
		checkValue(id);
	}
	
	private Gguid() {
		this.idAsText = "";
	}
	
	private void checkValue(String id) {
		if(!isValidGguid(id)) {
			throw new IllegalArgumentException("wrong gguid '" + id + "'");				
		}
	}
	
	/**
	 * Throws for null or empty input instead of returning false; matches() requires the whole
	 * string to fit, so 31 or 33 hex digits fail.
	 */
	public static boolean isValidGguid(String id) {
		if(id == null || id.equals("")) {
			throw new IllegalArgumentException("wrong gguid '" + id + "'");				
		}
		Pattern pattern = Pattern.compile(GGUID_PATTERN);
		Matcher matcher = pattern.matcher(id);
        return matcher.matches();			
	}
		
	public static Gguid optionalGguid(String gguidText) {
		return (gguidText == null) || gguidText.equals("") ? nullGguid : new Gguid(gguidText);
	}
	
	@Override
	public int hashCode() {
		// case-insensitive, matching equals
		return idAsText.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Gguid other = (Gguid) obj;
		if (idAsText == null) {
			if (other.idAsText != null)
				return false;
		} else if (!idAsText.equalsIgnoreCase(other.idAsText))
			return false;
		return true;
	}		
	
	@Override
	public String toString() {
		return "Gguid [" + idAsText + "]";
	}	
	

	
	public String toDebugString() {
		return "Gguid [" + idAsText + "]";
	}	
	
	/**
	 * A separate subclass, so getClass differs and nullGguid never equals a plain Gguid.
	 */
	@SuppressWarnings("unused")
	private static class NullGguid extends Gguid {
	}		

}
