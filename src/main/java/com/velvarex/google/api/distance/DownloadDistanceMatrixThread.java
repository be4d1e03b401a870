/*
 * Performs one HTTP GET of the distance matrix JSON on a background thread and copies the parsed
 * result into the DistanceMatrix it was given. The URL is fixed at construction from that matrix's
 * request fields. The run method opens, parses and closes the stream, then clears running and
 * sends 1 or 0 to the handler. DistanceMatrix.updateDistanceMatrix checks isRunning so that it
 * does not start a second download while one is active.
 */
package com.velvarex.google.api.distance;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This thread downloads the JSON response of the Distance Matrix Google API
 * into a DistanceMatrix object and notifies the handler (1 on success, 0 otherwise)
 * 
 */
public class DownloadDistanceMatrixThread extends Thread {

	/**
	 * Volatile because the download thread writes it while the thread calling updateDistanceMatrix
	 * reads it.
	 */
	private volatile boolean running = false;
	/**
	 * Template whose five %s slots are filled in order by origin, destination, mode, language and
	 * units; after construction this field holds the finished URL.
	 */
	private String addr = "http://maps.googleapis.com/maps/api/distancematrix/json?origins=%s&destinations=%s&mode=%s&language=%s&sensor=false&units=%s&oe=UTF-8";

	private DistanceMatrix distanceMatrix;
	private Handler handler;

	public DownloadDistanceMatrixThread(DistanceMatrix distanceMatrix,
			Handler handler) {

		// Running from construction on, so a second updateDistanceMatrix before run() starts
		// sees this download and starts no other.
		this.running = true;
		this.distanceMatrix = distanceMatrix;
		this.handler = handler;

		// Values are inserted as given, so a null origin becomes the literal text "null" in the
		// URL.
		addr = String.format(this.addr, distanceMatrix.getOriginRequest(),
				distanceMatrix.getDestinationRequest(),
				distanceMatrix.getMode(), distanceMatrix.getLanguage(),
				distanceMatrix.getUnits());

	}

	@Override
	public void run() {
		running = true;
		InputStream ins = null;
		boolean success = false;
		try {
			URL url;
			try {

				Log.i("Melrora", "Google Direcation Matrix API: " + addr);
				url = new URL(addr);

				ins = url.openStream();

				// The response is parsed into a separate object and copied field by field, so the
				// caller's matrix keeps its request fields and options. A JSON error inside the
				// parser does not throw here, so success stays true even with a partial result.
				DistanceMatrix networkDistanceMatrix = DistanceMatrixParser
						.parseDistanceMatrix(ins);
				distanceMatrix.setDestinationResponse(networkDistanceMatrix
						.getDestinationResponse());
				distanceMatrix.setOriginResponse(networkDistanceMatrix
						.getOriginResponse());
				distanceMatrix.setRows(networkDistanceMatrix.getRows());
				distanceMatrix.setStatus(networkDistanceMatrix.getStatus());
				success = true;
			} catch (Exception e) {
				Log.e("Melrora", "DownloadForecastThread error: "
						+ e.getMessage());
				e.printStackTrace();
			}

		} finally {

			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			// running is cleared before the handler is messaged, so code reacting to the message
			// can start a new download at once.
			running = false;
			if (handler != null) {
				// Sends what=1 once the response was parsed and copied, and what=0 after any
				// caught exception.
				handler.sendEmptyMessage(success ? 1 : 0);
			}

		}

	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public DistanceMatrix getDistanceMatrix() {
		return distanceMatrix;
	}

	public void setDistanceMatrix(DistanceMatrix distanceMatrix) {
		this.distanceMatrix = distanceMatrix;
	}

}
