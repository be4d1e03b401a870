/*
 * One origin-destination cell of the matrix, holding a status plus distance and duration entries.
 */
package com.velvarex.google.api.distance;

public class Element {

	private ElementInformation distance;
	private ElementInformation duration;
	private String status;

	public Element(ElementInformation distance, ElementInformation duration,
			String status) {
		super();
		this.distance = distance;
		this.duration = duration;
		this.status = status;
	}

	/**
	 * The default cell has status ZERO_RESULTS, empty text and value 0 for both entries, so a cell
	 * the parser did not fill still has non-null distance and duration.
	 */
	public Element() {
		this(new ElementInformation(), new ElementInformation(),
				Constants.ELEMENT_STATUS_ZERO_RESULTS);
	}

	public ElementInformation getDistance() {
		return distance;
	}

	public void setDistance(ElementInformation distance) {
		this.distance = distance;
	}

	public ElementInformation getDuration() {
		return duration;
	}

	public void setDuration(ElementInformation duration) {
		this.duration = duration;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {

		// Fields are separated by $ and nest ElementInformation's # format, e.g.
		// STATUS=OK$DISTANCE=TEXT=5 km#VALUE=5000#$DURATION=...$; distance and duration must be
		// non-null here.
		String ret = "";
		ret = ret.concat("STATUS=").concat(String.valueOf(status)).concat("$");
		ret = ret.concat("DISTANCE=").concat(distance.toString()).concat("$");
		ret = ret.concat("DURATION=").concat(duration.toString()).concat("$");

		return ret;
	}

}
