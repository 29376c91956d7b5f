/*
 * Holds one toolbar entry: image URL, label, target menu id and enabled flag fixed at
 * construction, plus the Button later attached by ToolbarManager.addButton and a flag recording
 * whether its image has been set.
 */
package com.belrabex.boopsie.ramapo.view;

import android.widget.Button;

public class TBItem
{
	String _label;
	int _menuId;
	boolean _enabled;
	String _imageUrl;
	Button _button;
	boolean _imageSet;

	public TBItem(String sImage, String sLabel, int iMenu, boolean bEnabled)
	{
		_imageUrl = sImage;
		_label = sLabel;
		_menuId = iMenu;
		_enabled = bEnabled;
	}

	public String getLabel()	{ return _label; }
	public int getMenuId()	{ return _menuId; }
	public boolean getEnabled()	{ return _enabled; }
	public String getImageUrl()	{ return _imageUrl; }
	public void setButton(Button btn)	{ _button = btn; }
	public Button getButton()	{ return _button; }
	public boolean getImageSet()	{ return _imageSet; }
	public void setImageSet(boolean bSet)	{ _imageSet = bSet; }

}
