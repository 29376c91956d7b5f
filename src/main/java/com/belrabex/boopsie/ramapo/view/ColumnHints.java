/*
 * Plain holder set once by the constructor: an item string, width and font percentages, and a
 * DecorNode.
 */
package com.belrabex.boopsie.ramapo.view;

import com.belrabex.boopsie.ramapo.Graphics.DecorNode;

class ColumnHints
{
	ColumnHints(String _item, double _width, double _font, DecorNode dn)
	{
		item = _item;
		widthPercent = _width;
		fontPercent = _font;
		dNode = dn;
	}
	public String item;
	public double widthPercent;
	public double fontPercent;
	public DecorNode dNode;
}
