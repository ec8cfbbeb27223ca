/*
 * Holds either the "_all" marker or a Gguid, with the other field null. fromString maps null to
 * null, "_all" to a wrapper of ALL, null-or-empty Gguid text to nullGguid, and any other text to a
 * validated Gguid that throws on bad input. toString throws on any call, so text must come from
 * idAsText or toDebugString.
 */
package de.fentaro.gwx4.core.entity;

import java.io.Serializable;

public class GguidOrAll implements Serializable {
		
	public static final DefaultId ALL = new DefaultId("_all");	
	
	public final DefaultId defaultId;	
	public final Gguid gguid;
	
	
	public GguidOrAll(DefaultId defaultId) {
		this.defaultId = defaultId;
		this.gguid = null;		
	}
	
	public GguidOrAll(Gguid gguid) {
		this.defaultId = null;		
		this.gguid = gguid;		
	}
	
	public String idAsText() {
		// Returns "_all" for the marker, otherwise the Gguid text, or null when neither is set.
		return defaultId != null ? defaultId.idAsText : ( gguid == null? null : gguid.idAsText);
	}
	
	public static GguidOrAll fromString(String gguidText) {
		// Relies on DefaultId.equals accepting a String, so the text "_all" matches ALL.
		return gguidText == null ? null : (ALL.equals(gguidText) ? new GguidOrAll(ALL) : new GguidOrAll(Gguid.optionalGguid(gguidText)));
	}
	
	@Override
	public String toString() {
		throw new IllegalArgumentException("call to GguidOrAll.toString");
	}
		
	public String toDebugString() {
		return defaultId != null ? "GguidOrAll [defaultId=" + defaultId.idAsText + "]" :
			"GguidOrAll [gguid=" + (gguid == null? gguid : gguid.toDebugString()) + "]";
	}	

	
	/**
	 * The constructor is private, so instances come from GguidOrAll itself; the shown code creates
	 * only ALL.
	 */
	public static class DefaultId implements Serializable {
		
		private final String idAsText;
		
		private DefaultId(String idAsText) {		
			this.idAsText = idAsText;		
		}
				
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			
			// A String equals this id when its text matches exactly; comparison is case-sensitive.
			if(obj.getClass().equals(String.class)) {
				return idAsText.equals((String)obj);
			}
							
			if (getClass() != obj.getClass())
				return false;
			DefaultId other = (DefaultId) obj;
			if (idAsText == null) {
				if (other.idAsText != null)
					return false;
			} else if (!idAsText.equals(other.idAsText))
				return false;
			return true;
		}				

	}		

}
