/*
 * A display text paired with a numeric value, used for both the distance and the duration of an
 * element. The default instance holds an empty string and 0.
 */
package com.velvarex.google.api.distance;

public class ElementInformation {

	private String text;
	private long value;

	public ElementInformation(String text, long value) {
		super();
		this.text = text;
		this.value = value;
	}

	public ElementInformation() {
		this("", 0);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Renders as TEXT=...#VALUE=...#, for example TEXT=#VALUE=0# for the default instance.
		String ret = "";
		ret = ret.concat("TEXT=").concat(String.valueOf(text)).concat("#");
		ret = ret.concat("VALUE=").concat(String.valueOf(value)).concat("#");
		return ret;
	}

}
