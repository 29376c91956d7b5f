/*
 * Queued unit of work: a task type constant plus an untyped payload, with bWaitingResponse
 * initially false.
 */
package com.belrabex.boopsie.ramapo.view;

public class BPTask 
{
	public static final int TASK_SENDFILE = 1;
	public static final int TASK_PLAYFILE = 2;
	public static final int TASK_HTTPTASK = 3;
	
	public Object oData;
	public boolean bWaitingResponse;
	public int iTaskType;

	public BPTask(int iType, Object oD)
	{
		iTaskType = iType;
		oData = oD;
		
		bWaitingResponse = false;
	}
}
