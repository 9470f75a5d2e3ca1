/*
 * Holds an event type from EventType plus an integer state that callers set and read freely.
 */
package com.telvedex.android.paid;

public class ShareEvent
{
  private EventType type;
  private int state;
  
  /**
   * These codes are instance fields, not static ones, so reading them needs a ShareEvent object.
   */
  public final int LOGIN_ERROR = 0;
  public final int LOGIN_USERNAME = 1;
  public final int LOGIN_PASSWORD = 2;
  public final int STATUS_UPDATE_SUCCES = 3;
  public final int STATUS_UPDATE_FAILURE = 4;

  public enum EventType
  {
    TRACKS_PROFILED, PROFILING_STARTED, PROFILING_PAUSED, PROFILING_COMPLETED
  }

  public ShareEvent( EventType type )
  {
    this.type = type;
  }
  
  public int getState()
  {
    return state;
  }

  public void setState( int state )
  {
    this.state = state;
  }
}
