/*
 * Ordered elements of one row; toString joins them with no separator of its own, since each
 * element's text already ends in $.
 */
package com.velvarex.google.api.distance;

import java.util.ArrayList;

public class Elements extends ArrayList<Element> {

	private static final long serialVersionUID = -8907210260773427075L;

	@Override
	public String toString() {
		String ret = "";

		for (Element el : this) {
			ret = ret.concat(el.toString());
		}

		return ret;
	}

}
