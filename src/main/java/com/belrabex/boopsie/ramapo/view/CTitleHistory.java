/*
 * Serializable holder of a back text, a title and a find flag, kept per history slot by CHistory.
 */
package com.belrabex.boopsie.ramapo.view;

import java.io.Serializable;

public class CTitleHistory implements Serializable {	
	private static final long serialVersionUID = 2300521743960108695L;

	CTitleHistory(String _backText, String _title, boolean _find)
	{
		backText = _backText;
		title = _title;
		find = _find;
	}
	public String backText;
	public String title;
	public boolean find;
}
