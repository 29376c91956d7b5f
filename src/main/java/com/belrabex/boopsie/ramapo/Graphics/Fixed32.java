package com.belrabex.boopsie.ramapo.Graphics;

/*
 * class to simplify converting the fixed point values to Java Cartesian plane
 */

public class Fixed32
{	
	/**
	 * Truncates toward zero. Example: -1.7 gives -1, and 2.9 gives 2.
	 */
	static int toInt(double d) {
		return (int) d;
	}
}
