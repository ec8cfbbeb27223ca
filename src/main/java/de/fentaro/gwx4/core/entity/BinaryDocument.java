package de.fentaro.gwx4.core.entity;

/**
 * Value object for a binary file: its path and the kind of content (e.g. "picture").
 * Equality and hash use both fields, and either may be null.
 */
public class BinaryDocument {

	public final String path;

	public final String type;

	public BinaryDocument(String path, String type) {
		super();
		this.path = path;
		this.type = type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		BinaryDocument other = (BinaryDocument) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BinaryDocument [path=" + path + ", type=" + type + "]";
	}
}
