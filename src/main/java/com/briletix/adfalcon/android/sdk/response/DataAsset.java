/*
 * Native data asset holding a string value and an integer data type read from a "data" object.
 */
package com.briletix.adfalcon.android.sdk.response;

public class DataAsset extends Asset {
	String value;

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	int dataType;

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}

	@Override
	public String getType() {
		// Joins "D" with the data type, so data type 2 gives "D2".
		return "D" + getDataType();
	}
}
