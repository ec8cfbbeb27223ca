/*
 * Immutable reference to an object by Gguid and type string; the deprecated constructor parses the
 * id from text. toString always throws, so string output must use toDebugString or getGguidAsText.
 */
package de.fentaro.gwx4.util;

import de.fentaro.gwx4.core.entity.Gguid;

public class LinkItem {
	private final Gguid gguid;
	private final String type;
	
	public LinkItem(Gguid gguid, String type) {
		this.gguid = gguid;
		this.type = type;
	}
	
	@Deprecated
	public LinkItem(String gguidAsText, String type) {
		this.gguid = new Gguid(gguidAsText);
		this.type = type;
	}
	
	public Gguid getGguid() {
		return gguid;
	}
	
	public String getType() {
		return type;
	}
	
	public String getGguidAsText() {
		return gguid.idAsText;
	}	
	
	@Override
	public String toString() {
		throw new IllegalArgumentException("call to GguidOrAll.toString");
	}
	
	public String toDebugString() {
		return "LinkItem [gguid=" + gguid.toDebugString() + ", type=" + type + "]";
	}

}
