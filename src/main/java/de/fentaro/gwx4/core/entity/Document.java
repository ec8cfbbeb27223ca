/*
 * Immutable pair of a title and a binary document, compared by value: equals and hashCode both
 * cover the two fields, and either may be null. equals also requires the exact same class, so a
 * subclass instance never equals a plain Document.
 */
package de.fentaro.gwx4.core.entity;

public class Document {

	public final String title;
	
	public final BinaryDocument binaryDocument;

	public Document(String title, BinaryDocument binaryDocument) {
		super();
		this.title = title;
		this.binaryDocument = binaryDocument;
	}



	@Override
	public int hashCode() {
		// Standard 31-based combination of both fields; a null field adds 0, which keeps hashCode
		// consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((binaryDocument == null) ? 0 : binaryDocument.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Document other = (Document) obj;
		if (binaryDocument == null) {
			if (other.binaryDocument != null)
				return false;
		} else if (!binaryDocument.equals(other.binaryDocument))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}



	@Override
	public String toString() {
		return "Document [title=" + title + ", binaryDocument="
				+ binaryDocument + "]";
	}
	
	
}
