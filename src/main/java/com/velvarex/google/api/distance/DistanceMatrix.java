/*
 * Holds one distance matrix query and its result. Callers set the request strings and options,
 * then call updateDistanceMatrix, which starts a background download. That download writes the
 * response addresses, rows and status back into this same object and then messages the handler.
 * Those response fields hold the new result only once the handler has received its message.
 */
package com.velvarex.google.api.distance;

import android.os.Handler;

/**
 * Request and response data of the Distance Matrix Google API
 *
 */
public class DistanceMatrix {

	/**
	 * One Elements entry per JSON row, in response order; a download replaces the whole list with
	 * a new one.
	 */
	private Rows rows;
	private String mode;
	private String status;
	/**
	 * Request fields are read once, when the download thread is constructed, and inserted into the
	 * URL unchanged, so changing them later does not affect a download already started.
	 */
	private String destinationRequest;
	private String originRequest;
	/**
	 * Set by the download thread from the response's destination_addresses and origin_addresses
	 * fields.
	 */
	private String destinationResponse;
	private String originResponse;
	private String language;
	private String units;

	private DownloadDistanceMatrixThread downloadDistanceMatrixThread;

	/**
	 * Defaults are driving mode, English, metric units and an unknown-error status, so an object
	 * that never downloads still reports a non-OK status.
	 */
	public DistanceMatrix() {
		this.rows = new Rows();
		this.mode = Constants.MODE_DEFAULT;

		this.status = Constants.TOP_UNKNOWN_ERROR;

		this.language = "en";

		this.units = Constants.UNITS_METRIC;

	}

	/**
	 * Starts a download only when there is no earlier thread or the last one has finished. A call
	 * made while a download is running is ignored, so its handler never receives a message.
	 */
	public void updateDistanceMatrix(Handler handler) {

		if (downloadDistanceMatrixThread == null
				|| !downloadDistanceMatrixThread.isRunning()) {

			this.downloadDistanceMatrixThread = new DownloadDistanceMatrixThread(
					this, handler);
			this.downloadDistanceMatrixThread.start();
		}

	}

	public Rows getRows() {
		return rows;
	}

	public void setRows(Rows rows) {
		this.rows = rows;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDestinationRequest() {
		return destinationRequest;
	}

	public void setDestinationRequest(String destinationRequest) {
		this.destinationRequest = destinationRequest;
	}

	public String getOriginRequest() {
		return originRequest;
	}

	public void setOriginRequest(String originReqest) {
		this.originRequest = originReqest;
	}

	public String getDestinationResponse() {
		return destinationResponse;
	}

	public void setDestinationResponse(String destinationResponse) {
		this.destinationResponse = destinationResponse;
	}

	public String getOriginResponse() {
		return originResponse;
	}

	public void setOriginResponse(String originResponse) {
		this.originResponse = originResponse;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	@Override
	public String toString() {
		// Debug text in KEY=value& form; String.valueOf prints a null mode or address as "null",
		// while rows must be non-null.
		String ret = "";

		ret = ret.concat("MODE=").concat(String.valueOf(mode)).concat("&");
		ret = ret.concat("ORIGIN=").concat(String.valueOf(originResponse)).concat("&");
		ret = ret.concat("DEST=").concat(String.valueOf(destinationResponse)).concat("&");
		ret = ret.concat("ROWS=").concat(rows.toString()).concat("&");
		return ret;
	}

}
