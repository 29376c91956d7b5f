/*
 * Keeps a toolbar manager, a context-menu adapter, a MofiHandler activity and a full-size image
 * cache on the process-wide Application object so other code can share them between screens.
 * Nothing here creates these objects: each is stored only through its setter and read back through
 * its getter.
 */
package com.belrabex.boopsie.ramapo;

import android.app.Application;

import com.belrabex.boopsie.ramapo.view.AsyncFullSizeImageCache;
import com.belrabex.boopsie.ramapo.view.CMenuAdapter;
import com.belrabex.boopsie.ramapo.view.MofiHandler;
import com.belrabex.boopsie.ramapo.view.ToolbarManager;

public class BoopsieApplication extends Application 
{
	//----------------------------------------------------------------------
	// Hold the toolbar off-line persistent
	//----------------------------------------------------------------------
	private ToolbarManager _tbm; 
	/**
	 * Each getter here returns null until its setter has run in this process, and a later set
	 * replaces the reference without any check.
	 */
	public void setToolbarManager(ToolbarManager tbm) { _tbm = tbm; }
	public ToolbarManager getToolbarManager() { return(_tbm); }
	//----------------------------------------------------------------------
	// Hold the cmenu off-line persistent
	//----------------------------------------------------------------------
	private CMenuAdapter _cMenu; 
	public void setCMenuAdapter(CMenuAdapter cm) { _cMenu = cm; }
	public CMenuAdapter getCMenuAdapter() { return(_cMenu); }
	//----------------------------------------------------------------------
	// Hold the mofiHandler off-line persistent
	//----------------------------------------------------------------------
	private MofiHandler _mofiHandler;
	/**
	 * The activity instance stays reachable from here after it finishes, until another value
	 * replaces it.
	 */
	public void setMofiHandler(MofiHandler mofi) { _mofiHandler = mofi; }
	public MofiHandler getMofiHandler() { return(_mofiHandler); }
	//----------------------------------------------------------------------
	// Hold the global image cache
	//----------------------------------------------------------------------
	private AsyncFullSizeImageCache _globalImageCache;
	public void setGlobalImageCache(AsyncFullSizeImageCache imgCache) { _globalImageCache = imgCache; }
	public AsyncFullSizeImageCache getGlobalImageCache() { return(_globalImageCache);	}
	//----------------------------------------------------------------------
}
