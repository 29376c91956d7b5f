package com.belrabex.boopsie.ramapo.view;

/**
 * A rectangle as position and size; also used for margins as left, top, right and bottom.
 */
public class XYRect
{
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * All fields start at 0.
	 */
	public XYRect()
	{
	}

	public XYRect(int _x, int _y, int _width, int _height)
	{
		x = _x;
		y = _y;
		width = _width;
		height = _height;
	}
}
