/*
 * Holds one laid-out run of text: its style bits, font size percentage, position, column offset
 * and height.
 */
package com.belrabex.boopsie.ramapo.view;

class TextRow
{
	int		_iFontStyle;
	String	_psz;
	int		_xoffset;
	private int		_yoffset;
	int _height;
	/**
	 * Keeps the constructor y so resetY can undo addY shifts: y 10 after addY(5) twice is 20, and
	 * resetY returns it to 10.
	 */
	int _yorig;
	int	_columnOffset;
	double _fontPercent;
	// constructor
	TextRow(int iStyle, double fp, int xo, int yo, String p, int ixMarginOffset, int ht)
	{
		_iFontStyle = iStyle;
		_fontPercent = fp;
		_xoffset = xo;
		_yoffset = yo;
		_yorig = yo;
		_psz = p;
		_columnOffset = ixMarginOffset;
		_height = ht;
	}
	
	public int fontStyle()
	{
		return _iFontStyle;
	}
	
	public int x()
	{
		return _xoffset;	
	}
	
	public int y()
	{
		return _yoffset;	
	}
	
	public void resetY()
	{
		_yoffset = _yorig;	
	}
	
	public void addY(int offset)
	{
		_yoffset += offset;	
	}

	public double fontPercent()
	{
		return _fontPercent;	
	}
	
	public String text()
	{
		return _psz;	
	}
	
	public int columnOffset()
	{
		return _columnOffset;	
	}
	
	public int height()
	{
		return _height;
	}
	
	/**
	 * Bit flags combined in the font style, e.g. bold with underline is 0x05.
	 */
	public final static int T_MASK_BOLD = 0x01;
	public final static int T_MASK_ITALIC = 0x02;
	public final static int T_MASK_UNDERLINE = 0x04;
}
