/*
 * Carries one HTTP message's header and content text, tagged by iHttpType as server or client
 * using the two constants.
 */
package com.belrabex.boopsie.ramapo.view;

public class BPHttpTask 
{
	public static final int HTTP_TASK_SERVER = 1;
	public static final int HTTP_TASK_CLIENT = 2;
	
	public String Header;
	public String Content;
	public int iHttpType;

	public BPHttpTask(int iType, String sHeader, String sContent) {
		iHttpType = iType;
		Header = sHeader;
		Content = sContent;
	}
}
