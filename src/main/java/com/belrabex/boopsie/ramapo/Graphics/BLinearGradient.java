package com.belrabex.boopsie.ramapo.Graphics;

/**
 * Stores a gradient's direction, id, colors and stop percentages; it is usable only once a type
 * and an id are set.
 */
public class BLinearGradient
{
	public static final int GRADIENT_INVALID = 0;
	public static final int GRADIENT_TB = 1;
	public static final int GRADIENT_BT = 2;
	public static final int GRADIENT_LR = 3;
	public static final int GRADIENT_RL = 4;

	int	_type	= GRADIENT_INVALID;
	String		_id;
	int			_alpha	= 255;

	// the RGB values for the gradient
	int[]			_colors;
	// the % for the site each color is located ex: a 3 item gradient may be {0,40,100}
	int[]			_stops;

	public void clear()
	{
		// _stops and _alpha are left as they were.
		_id = null;
		_colors = null;
		_type = GRADIENT_INVALID;
	}
	
	public boolean isValid()	{		return _type != GRADIENT_INVALID && _id != null;	}
	
	public void setType(int type)
	{
		_type = type;
	}
	
	public int getType()
	{
		return _type;
	}
	
	public void setId(String sId)
	{
		_id = sId;
	}
	
	public String getId()
	{
		return _id;
	}
	
	// the stops may be specified as -1 (in which case the app should compute them)
	public void setColorsAndStops(int[] aColors, int[] aStops, int nColors)
	{
		// aColors and aStops must each hold at least nColors entries.
		if (nColors > 0)
		{
			_colors			= new int[nColors];
			_stops			= new int[nColors];
			
			for (int i=0; i<nColors; ++i)
			{
				// convert color from ARGB to RGB
				_colors[i] = aColors[i]&0xFF_FF_FF;
				if (aStops[i] == -1)
				{
					// the first and last stop points assume to be at the very start and end respectively
					if (i == 0)				_stops[i] = 0;
					else if (i == nColors-1)	_stops[i] = 100;
					else						_stops[i] = 100*i/(nColors-1);
				}
				else
					_stops[i]		= aStops[i];
			}
		}
		else
			_colors			= null;
	}
	
	public int[] getColors()	{		return _colors;		}
	public int[] getStops()		{		return _stops;		}
	
	public void setAlpha(int aVal)
	{
		// Values outside 0..255 are ignored, not clamped.
		if (aVal >= 0 && aVal <= 255)	_alpha = aVal;
	}
	
	public int getAlpha()		{		return _alpha;		}
}
