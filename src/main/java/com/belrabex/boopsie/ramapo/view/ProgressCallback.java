/*
 * Receives a running job's progress: a state among the four HTW_PROGRESS codes, a settable maximum
 * progress, a string result and any exception.
 */
package com.belrabex.boopsie.ramapo.view;

public interface ProgressCallback {

	public void networkException(Exception ex);

    public void setProgressState(int progressState);

    public void setMaxVirtualProgress(long maxVirtualProgress);

    public long getMaxVirtualProgress();

	public void setReturnValue(String sResult);

	public final static int
		HTW_PROGRESS_RUNNING = 0,
		HTW_PROGRESS_SENDING = 1,
		HTW_PROGRESS_RECEIVING = 2,
		HTW_PROGRESS_DONE = 3;
}
