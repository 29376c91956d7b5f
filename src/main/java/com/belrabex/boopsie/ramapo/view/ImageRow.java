package com.belrabex.boopsie.ramapo.view;

/**
 * One image placed in a list row: its address, where it goes, the sub-line it belongs to and how
 * it aligns there.
 */
class ImageRow
{
	private String _url;
	private XYRect _rect;
	private int _minHeight;
	private int _subLine;
	private int _vAlign;
	private int _hAlign;

	ImageRow(String url, XYRect rect, int minHeight, int subLine, int vAlign, int hAlign, int marginOffset)
	{
		_url = url;
		// A copy, so later changes to the caller's rect do not move this image.
		_rect = new XYRect(rect.x, rect.y, rect.width, rect.height);
		_minHeight = minHeight;
		_subLine = subLine;
		_vAlign = vAlign;
		_hAlign = hAlign;
	}

	/**
	 * A copy, so the caller may move it while drawing.
	 */
	public XYRect copyRect()
	{
		return new XYRect(_rect.x, _rect.y, _rect.width, _rect.height);
	}

	public String getUrl()	{ return _url; }
	public int getMinHeight()	{ return _minHeight; }
	public int getSubLine()	{ return _subLine; }
	public int getVAlign()	{ return _vAlign; }
	public int getHAlign()	{ return _hAlign; }
}
