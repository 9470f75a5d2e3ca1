/*
 * Callbacks fired by ShareController. The login-URL and posting results come from AsyncTask
 * main-thread hooks, while onStatusPostReady runs on whichever thread called requestSharePost or
 * notifyLoginDone.
 */
package com.telvedex.android.paid;

public interface ShareListener
{
  public void onRetrievingLoginURL();

  public void onRetrievedLoginURL( ShareController.Provider provider );

  public void onErrorRetrievingLoginURL( ShareController.Provider provider );

  public void onStatusPostReady( ShareController.Provider provider );

  public void onStatusPosted( ShareController.Provider provider, boolean success );
}
