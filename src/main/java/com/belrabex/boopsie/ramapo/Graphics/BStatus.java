/*
 * Mutable success flag that a callee can clear while its return value carries the result.
 */
package com.belrabex.boopsie.ramapo.Graphics;

public class BStatus
{
	boolean _result;
		
	public BStatus(boolean bstart) {
		_result = bstart;
	}
	
	public void setStatus(boolean bres) {
		_result = bres;
	}
	
	public boolean getStatus() { return _result; }
}
