package de.fentaro.gwx4.provider.entity;

/**
 * A column of an entity's table: its name, which is also the key of the value in
 * the server's JSON, and its SQLite type ("TEXT", "INTEGER", "BIGINT", "DATEINT").
 * Two fields are equal when their names are equal.
 */
public class Field {

	/** column name and JSON key */
	public final String name;

	/** SQLite type of the column */
	public final String type;

	/**
	 * True for a column that only exists in the local database; it is never
	 * requested from the server.
	 */
	public final boolean inner_db_field;

	public Field(String name, String type) {
		this(name, type, false);
	}

	public Field(String name, String type, boolean innerDbField) {
		this.name = name;
		this.type = type;
		this.inner_db_field = innerDbField;
	}

	/**
	 * The type used in CREATE TABLE and ALTER TABLE. SQLite takes DATEINT and
	 * BIGINT with integer affinity.
	 */
	public String getSQLiteType() {
		return type;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Field other = (Field) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}

	/**
	 * The name, so a field can be used directly in SQL texts.
	 */
	@Override
	public String toString() {
		return name;
	}
}
