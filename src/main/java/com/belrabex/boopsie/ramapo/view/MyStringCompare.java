package com.belrabex.boopsie.ramapo.view;

import java.util.Comparator;

/**
 * Orders the "key:value" menu entry strings by their text, ignoring case as the header names are
 * matched without case.
 */
public class MyStringCompare implements Comparator<String>
{
	public int compare(String s1, String s2)
	{
		// For example, "apple:1" sorts before "Banana:2", and strings that differ only in case
		// compare as equal.
		return s1.compareToIgnoreCase(s2);
	}
}
