/*
 * A single callback that receives each SlideEvent a slider source reports.
 */
package com.telvedex.android.paid;

public interface SliderListener
{
  public void onSlideEvent(SlideEvent event);
}
