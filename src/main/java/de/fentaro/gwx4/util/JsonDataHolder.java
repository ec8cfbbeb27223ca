/*
 * Immutable pair of a Gguid and a keyword, ordered by the keyword's case-sensitive String order,
 * so "Zeta" sorts before "alpha".
 */
package de.fentaro.gwx4.util;

import de.fentaro.gwx4.core.entity.Gguid;

public class JsonDataHolder implements Comparable<JsonDataHolder> {
	private final Gguid gguid;
	private final String keyword;
	
	public JsonDataHolder(Gguid gguid, String keyword) {
		this.gguid = gguid;
		this.keyword = keyword;
	}
	
	public Gguid getGguid() {
		return gguid;
	}
	
	public String getKeyword() {
		return keyword;
	}

	@Override
	public int compareTo(JsonDataHolder another) {
		return this.keyword.compareTo(another.getKeyword());
	}
}
