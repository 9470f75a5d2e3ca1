/*
 * Carries one slider change: an integer event type and five byte positions, one per mood. The
 * positions live in a five-element array indexed by Moods ordinal, so Tender is slot 0, Sensual 1,
 * Joy 2, Aggression 3 and Tempo 4. Each getter and setter reaches its slot through that ordinal.
 */
package com.telvedex.android.paid;

public class SlideEvent
{
  /**
   * Declaration order fixes each mood's array index. Reordering the constants moves every slot,
   * and a sixth constant would run past the fixed length of 5.
   */
  public enum Moods
  {
    Tender, Sensual, Joy, Aggression, Tempo
  };

  private int    eventType;
  private byte[] sliderPosition;
  
  public static final int SLIDERS_MOVED = 0;

  public SlideEvent( int eventTypes )
  {
    // All five positions start at 0.
    sliderPosition = new byte[5];
    this.eventType = eventTypes;
  }

  /**
   * The parameters come in sensual-then-tender order, unlike the array's tender-first order. Each
   * setter writes to its own mood's slot, so every value still lands where its getter reads it.
   */
  public SlideEvent( int eventTypes, byte sensualSliderPosition, byte tenderSliderPosition, byte joySliderPosition,
      byte aggressionSliderPosition, byte tempoSliderPosition )
  {
    sliderPosition = new byte[5];
    this.eventType = eventTypes;
    setSensualSliderPosition( sensualSliderPosition );
    setTenderSliderPosition( tenderSliderPosition );
    setJoySliderPosition( joySliderPosition );
    setAggressionSliderPosition( aggressionSliderPosition );
    setTempoSliderPosition( tempoSliderPosition );
  }

  public int getEventType()
  {
    return this.eventType;
  }

  public void setEventType( int eventType )
  {
    this.eventType = eventType;
  }

  public void setTenderSliderPosition( byte tenderSliderPosition )
  {
    this.sliderPosition[Moods.Tender.ordinal()] = tenderSliderPosition;
  }

  public byte getTenderSliderPosition()
  {
    return this.sliderPosition[Moods.Tender.ordinal()];
  }

  public void setSensualSliderPosition( byte sensualSliderPosition )
  {
    this.sliderPosition[Moods.Sensual.ordinal()] = sensualSliderPosition;
  }

  public byte getSensualSliderPosition()
  {
    return this.sliderPosition[Moods.Sensual.ordinal()];
  }

  public void setJoySliderPosition( byte joySliderPosition )
  {
    this.sliderPosition[Moods.Joy.ordinal()] = joySliderPosition;
  }

  public byte getJoySliderPosition()
  {
    return this.sliderPosition[Moods.Joy.ordinal()];
  }

  public void setAggressionSliderPosition( byte aggressionSliderPosition )
  {
    this.sliderPosition[Moods.Aggression.ordinal()] = aggressionSliderPosition;
  }

  public byte getAggressionSliderPosition()
  {
    return this.sliderPosition[Moods.Aggression.ordinal()];
  }

  public void setTempoSliderPosition( byte tempoSliderPosition )
  {
    this.sliderPosition[Moods.Tempo.ordinal()] = tempoSliderPosition;
  }

  public byte getTempoSliderPosition()
  {
    return this.sliderPosition[Moods.Tempo.ordinal()];
  }
}
