/*
 * Immutable description of one link change between two items: the attribute naming the link, and a
 * flag telling whether the link is to be removed.
 */
package de.fentaro.gwx4.util;

public class LinkData {
	private final LinkItem item1;
	private final LinkItem item2;
	private final String linkAttribute;
	private final boolean remove;

	public LinkData(LinkItem item1, LinkItem item2, String linkAttribute, boolean remove) {
		this.item1 = item1;
		this.item2 = item2;
		this.linkAttribute = linkAttribute;
		this.remove = remove;
	}	
	
	public LinkItem getItem1() {
		return item1;
	}
	
	public LinkItem getItem2() {
		return item2;
	}
	
	public String getLinkAttribute() {
		return linkAttribute;
	}
	
	public boolean isRemove() {
		return remove;
	}
}
