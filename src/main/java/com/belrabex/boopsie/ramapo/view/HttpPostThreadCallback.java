/*
 * Supplies a POST's URL and body, and receives failures, decoded data, redirects and a final
 * completion call.
 */
package com.belrabex.boopsie.ramapo.view;

public interface HttpPostThreadCallback {
    String getUrl();

    String getPostData();
    
    boolean getWorkInProgress();

    void didFailWithError(Exception ioe);

    void didFinishLoadingData(String sourceUrl, byte[] imageBytes);

    void didFinishLoadingRedirect(String sourceUrl, String sRedirect);

    void finished();

}
