/*
 * SAX handler for the service's reply to a status post. It turns the status attribute of the
 * SocialResponse element into a boolean, and it keeps the trimmed content of the last text and
 * MessageId elements. Character data is buffered across characters calls and cleared at every end
 * tag, so each value holds only the content since the previous closing tag.
 */
package com.telvedex.android.paid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ShareXMLHandlerPrepareStatus extends DefaultHandler
{
  private final static String LOG_TAG = "ShareXMLHandlerToken";
  private final static String SOCIAL_RESPONSE = "SocialResponse";
  private final static String OK = "ok";
  private final static String ERROR = "error";
  private final static String STATUS = "status";
  private final static String TEXT = "text";
  private final static String MESSAGE_ID = "MessageId";

  private StringBuffer chardata = new StringBuffer();
  private String text = "";
  private String messageID = "";
  private boolean status = false;

  public String getMessage()
  {
    return text;
  }

  public String getMessageID()
  {
    return messageID;
  }

  public boolean getStatus()
  {
    return status;
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
      chardata.append(ch, start, length);
  }
  
  public void endDocument() throws SAXException
  {
    super.endDocument();
  }
  
  public void endElement( String uri, String localName, String qName) throws SAXException 
  {
    if ( localName.equals( SOCIAL_RESPONSE ) )
    {
      
    }
    else if ( localName.equals( TEXT ) )
    {
      // For <text> hi </text> this stores "hi".
      text = chardata.toString().trim();
    }
    else if ( localName.equals( MESSAGE_ID ) )
    {
      messageID = chardata.toString().trim();
    }
    chardata.setLength(0);
  }

  public void startDocument() throws SAXException
  {
    super.startDocument();
  }

  public void startElement(String namespaceURI, String sName, String qName,
      Attributes attrs) throws SAXException
  {
    if ( sName.equals( SOCIAL_RESPONSE ) )
    {
      // A missing status attribute makes value null, and the resulting NullPointerException is
      // caught, so status stays false. Only the exact lowercase "ok" sets it to true.
      String value = attrs.getValue( STATUS );
      try
      {
        if ( value.equals( OK ) )
        {
          status = true;
        }
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }
  }
}
