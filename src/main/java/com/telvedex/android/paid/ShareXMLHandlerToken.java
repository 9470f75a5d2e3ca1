/*
 * SAX handler that buffers character data and, at each LoginUrl or Token end tag, keeps the
 * buffer's trimmed text; a value stays an empty string if its element never appears.
 */
package com.telvedex.android.paid;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the login URL and token from the social service's auth.getLoginUrl answer.
 */
public class ShareXMLHandlerToken extends DefaultHandler
{
  private final static String LOGIN_URL = "LoginUrl";
  private final static String TOKEN = "Token";

  private StringBuffer chardata = new StringBuffer();
  private String loginURL = "";
  private String token = "";

  public String getLoginURL()
  {
    return loginURL;
  }

  public String getToken()
  {
    return token;
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
      chardata.append(ch, start, length);
  }

  public void endElement( String uri, String localName, String qName) throws SAXException
  {
    if ( localName.equals( LOGIN_URL ) )
    {
      loginURL = chardata.toString().trim();
    }
    else if ( localName.equals( TOKEN ) )
    {
      token = chardata.toString().trim();
    }
    // Cleared after every end tag, matched or not, so each value holds only text read since the
    // previous end tag.
    chardata.setLength(0);
  }
}
