/* Stand-in for the solveLin host's field description (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.drivers;

/**
 * One attribute column: name, java.sql.Types type, length and decimals.
 */
public class FieldDescription {
	private String fieldName;
	private int fieldType;
	private int fieldLength;
	private int fieldDecimalCount;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public int getFieldLength() {
		return fieldLength;
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	public int getFieldDecimalCount() {
		return fieldDecimalCount;
	}

	public void setFieldDecimalCount(int fieldDecimalCount) {
		this.fieldDecimalCount = fieldDecimalCount;
	}
}
