/*
 * Keeps a ten-slot ring buffer of back-navigation entries, each a base URL, a chars string, a
 * first-child index and an offset, plus an optional title record. iHistoryIx is the next slot to
 * write and iHistoryTotal the count of valid entries, capped at ten, so once the buffer is full
 * each new entry overwrites the oldest. The entry just below iHistoryIx is the current page;
 * getBackHistory pops it and returns the one beneath, exposing the popped entry's index and offset
 * through the getSaved methods.
 */
package com.belrabex.boopsie.ramapo.view;

import android.net.Uri;

import java.io.Serializable;

public class CHistory implements Serializable {
	
	private static final long serialVersionUID = 62590468044755261L;

	private static final int CI_HISTORY_LENGTH = 10;
	private int iHistoryIx;
	private int	iHistoryTotal;
	/**
	 * When true, addHistory records nothing.
	 */
	public boolean _skip_history;
	private String aUrlHistory[];
	private String aCharHistory[];
	private CTitleHistory aTitleHistory[];
	private int aIndexFirstChild[];
	private int aSavedFirstChild;
	private int aOffset[];
	private int aSavedOffset;
	
	public CHistory() {
		iHistoryIx = 0;
		iHistoryTotal = 0;
		_skip_history = false;
		aUrlHistory = new String[CI_HISTORY_LENGTH];
		aCharHistory = new String[CI_HISTORY_LENGTH];
		aTitleHistory = new CTitleHistory[CI_HISTORY_LENGTH];
		aIndexFirstChild = new int[CI_HISTORY_LENGTH];
		aOffset = new int[CI_HISTORY_LENGTH];		
	}
	
	public void clearHistory()
	{
		for (int i = 0; i < CI_HISTORY_LENGTH; i++) {
			aUrlHistory[i] = null;
			aCharHistory[i] = null;
			aTitleHistory[i] = null;
			aIndexFirstChild[i] = 0;
			aOffset[i] = 0;
		}
		iHistoryIx = 0;
		iHistoryTotal = 0;		
	}

	public void replacePreviousBackChars(String sChars) {
		int ix = iHistoryIx;
		if (iHistoryTotal > 0) {
			if (--ix < 0)
				ix = (CI_HISTORY_LENGTH - 1);
			aCharHistory[ix] = sChars;
		}
	}

	/**
	 * Pushes a new entry when the base differs from the top's. With the same base and different
	 * chars, the top's chars are replaced in place, unless either string contains '{', in which
	 * case a new entry is pushed. Adding (u, a) then (u, ab) leaves one entry with chars ab;
	 * identical base and chars change nothing.
	 */
	public void addHistory(String sBase, String sChars, int ixTop, int iOffset)
	{
		if (!_skip_history) {
			// the home url with no chars starts a fresh history
			if (sBase != null) {
				Uri uri = Uri.parse(sBase);
				// The home path with empty chars wipes all earlier entries before the push.
				if (uri != null && uri.getPath().equals("/i/Home/") && sChars.length() == 0) {
					clearHistory();
				}
			}
			
			String sPrevBase = getPreviousBase();
			String sPrevChar = getPreviousChars();
			// always overwrite previous if they are the same
			if (sPrevBase.compareTo(sBase) != 0) {
				aUrlHistory[iHistoryIx] = sBase;
				aCharHistory[iHistoryIx] = sChars;
				aIndexFirstChild[iHistoryIx] = ixTop;
				aOffset[iHistoryIx] = iOffset;
				iHistoryIx += 1;
				iHistoryIx %= CI_HISTORY_LENGTH;
				if (iHistoryTotal < CI_HISTORY_LENGTH)
					iHistoryTotal += 1;
			} else if (sChars.compareTo(sPrevChar) != 0) {
				if (sChars.indexOf('{') == -1 && sPrevChar.indexOf('{') == -1)
				{
					replacePreviousBackChars(sChars);
				} else {					
					aUrlHistory[iHistoryIx] = sBase;
					aCharHistory[iHistoryIx] = sChars;
					aIndexFirstChild[iHistoryIx] = ixTop;
					aOffset[iHistoryIx] = iOffset;
					iHistoryIx += 1;
					iHistoryIx %= CI_HISTORY_LENGTH;
					if (iHistoryTotal < CI_HISTORY_LENGTH)
						iHistoryTotal += 1;				
				}
			}
		}
	}
	
	public String getPreviousBase() {
		int ix = iHistoryIx;
		String sRet;
		if (iHistoryTotal > 0) {
			if (--ix < 0)
				ix = (CI_HISTORY_LENGTH - 1);
			sRet = aUrlHistory[ix];
		} else {
			sRet = "";
		}
		return sRet;
	}

	public String getPreviousChars() {
		int ix = iHistoryIx;
		String sRet;
		if (iHistoryTotal > 0) {
			if (--ix < 0)
				ix = (CI_HISTORY_LENGTH - 1);
			sRet = aCharHistory[ix];
		} else {
			sRet = "";
		}
		return sRet;
	}
	
	public int getSavedFirstChild()
	{
		return aSavedFirstChild;
	}
	
	public int getSavedOffset()
	{
		return aSavedOffset;
	}
	
	/**
	 * With entries in slots 0, 1 and 2 and iHistoryIx 3, a call leaves iHistoryIx 2 and total 2,
	 * takes the saved values from slot 2 and returns slot 1 as url@chars, or the url alone when
	 * chars is empty; slot 1 stays as the new top. With a single entry nothing is popped and "" is
	 * returned.
	 */
	public String getBackHistory()
	{
		String sRet = "";
		if (iHistoryTotal > 0) {
			// always decrement the top, and total
			iHistoryIx = iHistoryIx - 1;
			iHistoryTotal = iHistoryTotal - 1;
			if (iHistoryIx < 0)
				iHistoryIx = CI_HISTORY_LENGTH - 1;
			if (iHistoryTotal > 0) {
				int ix = iHistoryIx;
				aSavedFirstChild = aIndexFirstChild[ix];
				aSavedOffset = aOffset[ix];
				// we need to return the one below.
				ix = ix - 1;
				if (ix < 0)
					ix = CI_HISTORY_LENGTH - 1;
				if (aCharHistory[ix].length() > 0) {
					sRet = aUrlHistory[ix] + "@" + aCharHistory[ix];
				} else {
					sRet = aUrlHistory[ix];
				}
			} else {
				// restore the counters so the original page stays on top
				aSavedFirstChild = aIndexFirstChild[iHistoryIx];
				aSavedOffset = aOffset[iHistoryIx];
				iHistoryIx = (iHistoryIx + 1) % CI_HISTORY_LENGTH;
				iHistoryTotal = iHistoryTotal + 1;
			}
		}
		return sRet;
	}
	
	/**
	 * Attaches the title record to the top entry; with an empty history this is slot 9.
	 */
	public void addTitleHistory(String _backText, String _title, boolean _find)
	{
		// insert a title history on the previous text
		int ix = iHistoryIx;
		if (--ix < 0)
			ix = (CI_HISTORY_LENGTH - 1);
		aTitleHistory[ix] = null;
		CTitleHistory th = new CTitleHistory(_backText,_title,_find);
		aTitleHistory[ix] = th;
	}	
	
	public CTitleHistory getLastTitle()
	{
		int ix = iHistoryIx;
		if (--ix < 0)
			ix = (CI_HISTORY_LENGTH - 1);
		return aTitleHistory[ix];
	}
	
	/**
	 * Steps back two slots to the entry under the top and returns its back text, or null when it
	 * has no title record.
	 */
	public String getLastBackButton()
	{
		int ix = iHistoryIx;
		if (--ix < 0)
			ix = (CI_HISTORY_LENGTH - 1);
		if (--ix < 0)
			ix = (CI_HISTORY_LENGTH - 1);
		return aTitleHistory[ix] != null ? aTitleHistory[ix].backText : null;
	}
}
