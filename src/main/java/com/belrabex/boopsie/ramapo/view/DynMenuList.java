/*
 * Parses one semicolon-separated menu record into trimmed fields read by position, returning "" or
 * ' ' for any field that is absent. Field 0 is a code whose first three characters give the
 * context, processing type and next step; fields 1 to 6 are the text, action, button and three
 * extras.
 */
package com.belrabex.boopsie.ramapo.view;

class DynMenuList
{
	DynMenuList(String sData)
	{
		_alist = BPSocket.split(sData,';');
		for (int i = 0; i < _alist.length; i++) {
			_alist[i] = _alist[i].trim();
		}
	}
	
	/**
	 * Copies every field into a new String, so the copy shares no array with the source.
	 */
	DynMenuList(DynMenuList src)
	{
		_alist = new String[src._alist.length];
		for (int i = 0; i < src._alist.length; i++) {
			_alist[i] = new String(src._alist[i]);
		}
	}
	
	public String getText()
	{
		return (_alist != null && _alist.length > 1) ? _alist[1] : "";
	}
	
	public String getAction()
	{
		return (_alist != null && _alist.length > 2) ? _alist[2] : "";
	}
	
	public String getButton()
	{
		return (_alist != null && _alist.length > 3) ? _alist[3] : "";
	}
	
	public String getFirstExtra()
	{
		return (_alist != null && _alist.length > 4) ? _alist[4] : "";
	}
	
	public String getSecondExtra()
	{
		return (_alist != null && _alist.length > 5) ? _alist[5] : "";
	}
	
	public String getThirdExtra()
	{
		return (_alist != null && _alist.length > 6) ? _alist[6] : "";
	}
	
	public String getAlternateButton()
	{
		return getThirdExtra();
	}
	
	/**
	 * Returns field 6 and every field after it, so the third extra is included; an 8-field record
	 * gives fields 6 and 7, and a record with 6 or fewer fields gives null.
	 */
	public String[] getOthers()
	{
		String [] ss = null;
		if (_alist != null && _alist.length > 6) {
			int ilen = _alist.length - 6;
			ss = new String[ilen];
			for (int i = 0; i < ilen; i++) {
				ss[i] = _alist[6 + i];
			}
		}
		return ss;
	}
	
	private char getSubType(int ix)
	{
		return ((_alist != null) && (_alist.length > 0) && (_alist[0].length() > ix)) ? _alist[0].charAt(ix) : ' ';
	}
	
	public char getContext()
	{
		return getSubType(0);
	}
	
	public char getProcessingType()
	{
		return getSubType(1);
	}
	
	public char getNextStep()
	{
		return getSubType(2);
	}
	
	private String[] _alist;
}
