/*
 * Ordered rows of the matrix; toString adds * after each row, so an empty list prints as an empty
 * string and two rows A and B print as A*B*.
 */
package com.velvarex.google.api.distance;

import java.util.ArrayList;

public class Rows extends ArrayList<Elements> {

	private static final long serialVersionUID = -1970285589658548777L;

	@Override
	public String toString() {
		String ret = "";

		for (Elements el : this) {
			ret = ret.concat(el.toString()).concat("*");
		}

		return ret;
	}
}
