/*
 * Turns the JSON body of a distance matrix response into a fresh DistanceMatrix. It reads the
 * stream into a string and copies the top-level status and address fields. It then builds one
 * Elements list per row, with one Element per entry. On a JSONException it prints the stack trace
 * and still returns the partly filled object, whose status stays TOP_UNKNOWN_ERROR if parsing
 * stopped before that field.
 */
package com.velvarex.google.api.distance;

import com.velvarex.velvarex.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistanceMatrixParser {

	public static DistanceMatrix parseDistanceMatrix(InputStream ins) {
		DistanceMatrix ret = new DistanceMatrix();
		String s = StreamUtils.convertStreamToString(ins);

		try {
			JSONObject jobj = new JSONObject(s);
			ret.setStatus(jobj.getString("status"));
			ret.setDestinationResponse(jobj.getString("destination_addresses"));
			ret.setOriginResponse(jobj.getString("origin_addresses"));

			JSONArray rows = jobj.getJSONArray("rows");
			for (int ri = 0; ri < rows.length(); ri++) {
				JSONObject row = rows.getJSONObject(ri);

				JSONArray elements = row.getJSONArray("elements");

				Elements newElements = new Elements();

				for (int eli = 0; eli < elements.length(); eli++) {
					JSONObject element = elements.getJSONObject(eli);
					Element newElement = new Element();
					newElement.setStatus(element.getString("status"));

					// Elements that are not OK, such as NOT_FOUND, are still added with the
					// default empty distance and duration, so each element keeps its position in
					// the row.
					if (newElement.getStatus().equals(Constants.ELEMENT_STATUS_OK)) {

						JSONObject distobj = element.getJSONObject("distance");
						ElementInformation distance_info = new ElementInformation();
						distance_info.setText(distobj.getString("text"));
						// The value is fetched as a string and then parsed, so a JSON value of
						// 1234 becomes "1234" and then 1234L; a non-numeric value throws
						// NumberFormatException, which is not caught here and reaches the caller.
						distance_info.setValue(Long.parseLong(distobj
								.getString("value")));

						JSONObject durobj = element.getJSONObject("duration");
						ElementInformation duration_info = new ElementInformation();
						duration_info.setText(durobj.getString("text"));
						duration_info.setValue(Long.parseLong(durobj
								.getString("value")));

						newElement.setDistance(distance_info);
						newElement.setDuration(duration_info);

					}

					newElements.add(newElement);
				}

				// A row is appended only after all its elements parse, so an error partway through
				// a row drops that whole row.
				ret.getRows().add(newElements);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

}
