/*
 * Holds a row's minimum height and a fixed-size array of column hints, filled in call order;
 * addColumn drops columns beyond the size.
 */
package com.belrabex.boopsie.ramapo.view;

class RowHints {
	public int minHeight;
	public ColumnHints[] columns;
	private int _ix;
	private int _maxColumns = 0;
	
	RowHints(int _height, int _nColumns)
	{
		minHeight = _height;
		columns = new ColumnHints[_nColumns];
		_maxColumns = _nColumns;
		_ix = 0;
	}
	
	public void addColumn(ColumnHints ch)
	{
		if (_ix < _maxColumns)
		{
			columns[_ix] = ch;
			_ix++;
		}
	}
}
