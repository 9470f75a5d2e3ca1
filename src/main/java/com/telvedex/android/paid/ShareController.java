/*
 * Sends the current track, playlist and mood-slider values to a social web service, through a
 * single enum instance. A caller first calls initialize and then requestSharePost. If
 * SharedPreferences already mark the provider as authenticated, listeners get onStatusPostReady at
 * once; otherwise a background task fetches the provider's login URL, and the caller later passes
 * the login answer to notifyLoginDone, which can then fire onStatusPostReady. postStatus turns a
 * ShareStatus into XML, posts it off the main thread and reports the outcome to listeners. Network
 * and parsing failures are caught and logged, and end as an empty string or false instead of an
 * exception.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.telvedex.android.api.FeatureSet;
import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.ProfiledTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public enum ShareController
{

  /**
   * The single instance through which all callers reach the shared context, the cached login URLs,
   * the pending-request flags and the listener list.
   */
  INSTANCE;


  /**
   * Mutable snapshot of what gets shared: free status text, the playing track, the playlist and
   * the slider values as one string. It is an inner class, so instances are created through
   * INSTANCE.new, as getCurrentShareStatus does.
   */
  public class ShareStatus
  {
    private String                status;
    private ProfiledTrack         currentTrack;
    private Playlist              playlist;
    private String                sliderFV;

    private ShareStatus( String status, ProfiledTrack currentTrack, Playlist playlist, String sliderFV )
    {
      this.status = status;
      this.currentTrack = currentTrack;
      this.playlist = playlist;
      this.sliderFV = sliderFV;
    }

    public String getStatus()
    {
      return status;
    }

    public void setStatus( String status )
    {
      this.status = status;
    }

    public Playlist getPlaylist()
    {
      return playlist;
    }

    public void setPlaylist( Playlist playlist )
    {
      this.playlist = playlist;
    }

    public ProfiledTrack getCurrentTrack()
    {
      return currentTrack;
    }

    public void setCurrentTrack( ProfiledTrack currentTrack )
    {
      this.currentTrack = currentTrack;
    }

    public String getSliderFV()
    {
      return sliderFV;
    }

    public void setSliderFV( String sliderFV )
    {
      this.sliderFV = sliderFV;
    }
  }

  /**
   * Base endpoint, which a JVM system property can override; each request appends "?method=..."
   * and then the provider, client, branch and version query parameters.
   */
  private static final String  SOCIAL_SERVICE_ADDRESS      = System.getProperty( "telvedex.social.url", "http://social.service.example/Social.svc/" );
  private static final String  METHOD                      = "method";
  private static final String  PROVIDER_ID                 = "providerId";
  private static final String  CLIENT_ID                   = "clientId";
  private static final String  CLIENT_BRANCH               = "clientBranch";
  private static final String  VERSION                     = "v";
  private static final String  VERSION_NUMBER              = "1.0";
  private static final String  METHOD_GET_LOGIN_URL        = "auth.getLoginUrl";
  private static final String  METHOD_POST_PLAYLIST_STATUS = "status.postPlaylistStatus";
  private static final String  LOG_TAG                     = "ShareController";
  /**
   * Suffix of the per-provider preference key, giving for example "Facebook_provider_auth" for
   * FACEBOOK.
   */
  private static final String  KEY_AUTH                    = "_provider_auth";
  private static final String  FEATURE_VECTOR              = "sliderFV";
  /**
   * Compared case-sensitively with the login response in notifyLoginDone, so "ok" matches neither
   * this nor STATUS_ERROR.
   */
  private final String         STATUS_OK                   = "OK";
  private final String         STATUS_ERROR                = "ERROR";
  private static final String  SHAREDPREFS_NAME            = "TelveDexSharedPreferences";
  private Context              context;
  /**
   * The login URL last fetched for each provider, written by RetrieveLoginURLTask and read by
   * getLoginURL; it is null until a fetch for that provider has finished.
   */
  private EnumMap<Provider, String> loginURLs                   = new EnumMap<Provider, String>( Provider.class );
  /**
   * Set to true when a share is requested while the provider is unauthenticated, so that a later
   * successful login can go straight on to onStatusPostReady.
   */
  private EnumMap<Provider, Boolean> pendingShareRequests        = new EnumMap<Provider, Boolean>( Provider.class );

  /**
   * Copy-on-write, so each notify loop walks a snapshot and a listener may add or remove listeners
   * inside a callback without a ConcurrentModificationException.
   */
  private List<ShareListener>  listeners                   = new CopyOnWriteArrayList<ShareListener>();

  /**
   * Fetches one provider's login URL off the UI thread. AsyncTask runs onPreExecute and
   * onPostExecute on the main thread, so listener callbacks arrive there.
   */
  private class RetrieveLoginURLTask extends AsyncTask<Integer, Integer, String>
  {

    private Provider provider;

    public RetrieveLoginURLTask( Provider provider )
    {
      this.provider = provider;
    }

    @Override
    protected void onPreExecute()
    {
      notifyRetrievingLoginURL();
    }

    @Override
    protected String doInBackground( Integer... params )
    {
      String loginURL = getLoginUrl( provider, 0 );
      // Stored even when the fetch failed, so getLoginURL reflects the latest attempt.
      loginURLs.put( provider, loginURL );
      return loginURL;
    }

    @Override
    protected void onPostExecute( String url )
    {
      // Null and empty both count as failure, which covers a malformed request (that one leaves
      // "") and a reply without a login URL.
      if ( url != null && url.length() != 0 )
        notifyRetrievedLoginURL( provider );
      else
        notifyErrorRetrievingLoginURL( provider );
    }
  }

  /**
   * Posts one status off the UI thread and hands the boolean outcome to listeners on the main
   * thread.
   */
  private class PostStatusTask extends AsyncTask<Integer, Integer, Boolean>
  {

    private Provider    provider;
    private ShareStatus status;

    public PostStatusTask( Provider provider, ShareStatus status )
    {
      this.provider = provider;
      this.status = status;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Boolean doInBackground( Integer... params )
    {
      return postStatusWorker( provider, status );
    }

    @Override
    protected void onPostExecute( Boolean success )
    {
      notifyStatusPosted( provider, success );
    }
  }

  /**
   * The social networks the service supports. value is the numeric providerId sent in requests,
   * and name prefixes the preference key.
   */
  public enum Provider
  {

    FACEBOOK( 1, "Facebook" ), TWITTER( 2, "Twitter" );

    private int    value;
    private String name;

    Provider( int value, String name )
    {
      this.value = value;
      this.name = name;
    }

    /**
     * Linear search over the constants; an unknown number such as 3 throws
     * InvalidParameterException instead of returning null.
     */
    public static Provider from( int value )
    {
      for ( Provider provider : Provider.values() )
        if ( provider.getValue() == value )
          return provider;
      throw new InvalidParameterException();
    }

    public int getValue()
    {
      return value;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * Reads the flag that setAuthenticated stores. A missing key reads as false, so a provider that
   * was never marked is treated as logged out.
   */
  private boolean isAuthenticated( Provider provider )
  {
    SharedPreferences sharedPrefs = context.getSharedPreferences( SHAREDPREFS_NAME, Context.MODE_PRIVATE );
    return sharedPrefs.getBoolean( provider.getName() + KEY_AUTH, false );
  }

  public void setAuthenticated( Provider provider, boolean authenticated )
  {
    SharedPreferences sharedPrefs = context.getSharedPreferences( SHAREDPREFS_NAME, Context.MODE_PRIVATE );
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean( provider.getName() + KEY_AUTH, authenticated );
    // commit writes synchronously on the calling thread before it returns.
    editor.commit();
  }

  public void addListener( ShareListener listener )
  {
    // A listener already in the list, compared by equals, is skipped, so one registered twice
    // still gets each event once.
    if ( !listeners.contains( listener ) )
      listeners.add( listener );
  }

  public void removeListener( ShareListener listener )
  {
    listeners.remove( listener );
  }

  private void notifyRetrievingLoginURL()
  {
    for ( ShareListener listener : listeners )
    {
      listener.onRetrievingLoginURL();
    }
  }

  private void notifyRetrievedLoginURL( Provider provider )
  {
    for ( ShareListener listener : listeners )
    {
      listener.onRetrievedLoginURL( provider );
    }
  }

  private void notifyErrorRetrievingLoginURL( Provider provider )
  {
    for ( ShareListener listener : listeners )
    {
      listener.onErrorRetrievingLoginURL( provider );
    }
  }

  private void notifyStatusPostReady( Provider provider )
  {
    for ( ShareListener listener : listeners )
    {
      listener.onStatusPostReady( provider );
    }
  }

  private void notifyStatusPosted( Provider provider, boolean success )
  {
    for ( ShareListener listener : listeners )
    {
      listener.onStatusPosted( provider, success );
    }
  }

  /**
   * Builds a status from what ApplicationController reports as playing now; the status text starts
   * empty for the caller to fill in.
   */
  public ShareStatus getCurrentShareStatus()
  {

    ProfiledTrack currentTrack = ApplicationController.INSTANCE.getCurrentPlayingTrack();
    Playlist playlist = ApplicationController.INSTANCE.getCurrentPlaylist();

    FeatureSet featureSet = ApplicationController.INSTANCE.getCurrentSliderMenuFeatureSet();
    // The five slider values are appended with no separator, in sensual, tender, joy, aggression,
    // tempo order; values 3, 5, 1, 0 and 7 give "35107".
    String featureSetAsString = "" + featureSet.getSensualValue() + featureSet.getTenderValue() + featureSet.getJoyValue()
        + featureSet.getAggressionValue() + featureSet.getTempoValue();

    ShareStatus shareStatus = INSTANCE.new ShareStatus( "", currentTrack, playlist, featureSetAsString );

    return shareStatus;
  }

  public String getLoginURL( Provider provider )
  {
    return loginURLs.get( provider );
  }

  /**
   * Must run before isAuthenticated, setAuthenticated, requestSharePost or notifyLoginDone,
   * because those dereference context.
   */
  public void initialize( Context context )
  {
    this.context = context;
  }

  /**
   * Entry point for sharing. An authenticated provider gets onStatusPostReady at once; otherwise
   * the request is remembered and the login URL is fetched, and the outcome is reported through
   * the login-URL callbacks.
   */
  public void requestSharePost( Provider provider )
  {
    if ( isAuthenticated( provider ) )
    {
      notifyStatusPostReady( provider );
    }
    else
    {
      pendingShareRequests.put( provider, true );

      new RetrieveLoginURLTask( provider ).execute();
    }
  }

  /**
   * Blocking network call, run on RetrieveLoginURLTask's background thread. It opens the request
   * URL, parses the XML reply with ShareXMLHandlerToken and returns the login URL that handler
   * found. A malformed request URL leaves the result as "". I/O and parse errors are logged inside
   * parseURL, so the handler's value is returned as it stands. The token is only logged.
   */
  private String getLoginUrl( Provider provider, int userID )
  {
    String providerParam = "&" + PROVIDER_ID + "=" + provider.getValue();
    String clientIdParam = "&" + CLIENT_ID + "=" + ApplicationSettingsController.INSTANCE.getClientID();

    // For FACEBOOK the request is the base address followed by
    // "?method=auth.getLoginUrl&providerId=1&clientId=<id>&clientBranch=300&v=1.0".
    String request = SOCIAL_SERVICE_ADDRESS + "?" + METHOD + "=" + METHOD_GET_LOGIN_URL + providerParam
        + clientIdParam + "&" + CLIENT_BRANCH + "=300" + "&" + VERSION + "=" + VERSION_NUMBER;

    String loginURL = "";
    try
    {
      URL url = new URL( request );
      ShareXMLHandlerToken parser = new ShareXMLHandlerToken();
      parseURL( url, parser );
      loginURL = parser.getLoginURL();

      String token = parser.getToken();
      Log.d( LOG_TAG, "getToken: " + token + " , " + loginURL );

    }
    catch ( MalformedURLException e )
    {
      e.printStackTrace();
    }
    return loginURL;
  }

  /**
   * Takes the service's login answer. "OK" stores the authentication and, if a share was waiting
   * for this provider, fires onStatusPostReady. "ERROR" clears the flag, and any other string
   * changes nothing. A null response throws NullPointerException.
   */
  public void notifyLoginDone( Provider provider, String serverResponse )
  {
    if ( serverResponse.equals( STATUS_OK ) )
    {
      setAuthenticated( provider, true );

      Boolean pendingShareRequest = pendingShareRequests.get( provider );

      if ( pendingShareRequest != null && pendingShareRequest )
        notifyStatusPostReady( provider );
    }
    else if ( serverResponse.equals( STATUS_ERROR ) )
    {
      setAuthenticated( provider, false );
    }

  }

  /**
   * Returns at once; the outcome arrives later through onStatusPosted.
   */
  public void postStatus( Provider provider, ShareStatus status )
  {
    new PostStatusTask( provider, status ).execute();
  }

  /**
   * Namespace awareness is on so that handlers receive local element names, which
   * ShareXMLHandlerPrepareStatus compares against. Any exception is only logged, and the handler
   * keeps whatever it had collected before the failure.
   */
  private void parseStream( InputStream IS, ContentHandler parser )
  {
    try
    {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware( true );
      SAXParser sp = spf.newSAXParser();
      XMLReader xR = sp.getXMLReader();
      // never resolve external entities from server responses
      xR.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      xR.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      xR.setContentHandler( parser );
      xR.parse( new InputSource( IS ) );
    }
    catch ( Exception e )
    {
      Log.d( LOG_TAG, e.toString() );
    }
  }

  private void parseURL( URL url, ContentHandler parser )
  {
    // try-with-resources closes the connection stream even when parsing fails.
    try ( InputStream stream = url.openStream() )
    {
      parseStream( stream, parser );
    }
    catch ( Exception e )
    {
      Log.d( LOG_TAG, e.toString() );
    }
  }

  /**
   * Builds the request body: a PostPlaylistStatus root whose Status child is always written, with
   * SliderFv, CurrentTrack and Playlist children added only for FACEBOOK. Returns "" if
   * serialization throws.
   */
  public String serializeSharePost( Provider provider, ShareStatus shareStatus )
  {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    String request = "";

    try
    {
      serializer.setOutput( writer );
      serializer.startDocument( "UTF-8", true );

      serializer.startTag( "", "PostPlaylistStatus" );

      serializer.startTag( "", "Status" );
      // Text is URL-encoded before the serializer escapes it for XML, so a space is sent as "+":
      // "a b" becomes "a+b".
      serializer.text( URLEncoder.encode( shareStatus.getStatus() ) );
      serializer.endTag( "", "Status" );

      if ( provider.equals( Provider.FACEBOOK ) )
      {
        // SliderFv
        serializer.startTag( "", "SliderFv" );
        serializer.text( shareStatus.getSliderFV() );
        serializer.endTag( "", "SliderFv" );

        // CurrentTrack
        ProfiledTrack currentTrack = shareStatus.getCurrentTrack();

        // A missing track leaves out the CurrentTrack element entirely, while a missing playlist
        // below still produces an empty Playlist element.
        if ( currentTrack != null )
        {
          serializer.startTag( "", "CurrentTrack" );

          serializer.startTag( "", "TID" );
          serializer.text( "" + currentTrack.getTID() );
          serializer.endTag( "", "TID" );

          serializer.startTag( "", "Artist" );
          serializer.text( "" + URLEncoder.encode( currentTrack.getArtist() ) );
          serializer.endTag( "", "Artist" );

          serializer.startTag( "", "Title" );
          serializer.text( "" + URLEncoder.encode( currentTrack.getTitle() ) );
          serializer.endTag( "", "Title" );

          serializer.endTag( "", "CurrentTrack" );
        }

        // Playlist
        Playlist playlist = shareStatus.getPlaylist();

        serializer.startTag( "", "Playlist" );

        if ( playlist != null )
        {
          Iterator<ProfiledTrack> iterator = playlist.iterator();

          while ( iterator.hasNext() )
          {
            ProfiledTrack track = iterator.next();

            serializer.startTag( "", "Track" );

            serializer.startTag( "", "TID" );
            serializer.text( "" + track.getTID() );
            serializer.endTag( "", "TID" );

            serializer.startTag( "", "Artist" );
            serializer.text( "" + URLEncoder.encode( track.getArtist() ) );
            serializer.endTag( "", "Artist" );

            serializer.startTag( "", "Title" );
            serializer.text( "" + URLEncoder.encode( track.getTitle() ) );
            serializer.endTag( "", "Title" );

            serializer.endTag( "", "Track" );
          }
        }

        serializer.endTag( "", "Playlist" );
      }

      serializer.endTag( "", "PostPlaylistStatus" );
      serializer.endDocument();

      request = writer.toString();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    return request;
  }

  /**
   * Reads the whole stream line by line and ends each line with "\n", so "a\r\nb" becomes
   * "a\nb\n"; the stream is closed on every path. The text is then turned into bytes with the
   * platform charset and decoded back as UTF-8.
   */
  private String convertStreamToString( InputStream is ) throws IOException
  {

    BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
    StringBuilder sb = new StringBuilder();
    String line = null;
    try
    {
      while ( ( line = reader.readLine() ) != null )
      {
        sb.append( line + "\n" );
      }
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        is.close();
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
    }

    String stringResult = sb.toString();
    byte[] bytes = stringResult.getBytes();
    return new String( bytes, "UTF8" );
  }

  /**
   * Runs on PostStatusTask's background thread. If the track, the playlist or the slider string is
   * missing, it returns false without contacting the server. Otherwise it POSTs the serialized XML
   * to the status.postPlaylistStatus URL and returns true only when the reply's SocialResponse
   * element carries status="ok". Any exception, including an HTTP failure, yields false.
   */
  private boolean postStatusWorker( Provider provider, ShareStatus shareStatus )
  {
    boolean result = false;

    ProfiledTrack currentTrack = shareStatus.getCurrentTrack();
    Playlist playlist = shareStatus.getPlaylist();
    String sliderFV = shareStatus.getSliderFV();

    if ( currentTrack != null && playlist != null && sliderFV != null )
    {
      String providerParam = "&" + PROVIDER_ID + "=" + provider.getValue();
      String clientIdParam = "&" + CLIENT_ID + "=" + ApplicationSettingsController.INSTANCE.getClientID();

      String request = SOCIAL_SERVICE_ADDRESS + "?" + METHOD + "=" + METHOD_POST_PLAYLIST_STATUS + providerParam
          + clientIdParam + "&" + CLIENT_BRANCH + "=300" + "&" + VERSION + "=" + VERSION_NUMBER;

      try
      {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost( request );

        String postStatus = serializeSharePost( provider, shareStatus );

        httppost.setHeader( "Content-Type", "plain/text" );
        httppost.setEntity( new StringEntity( postStatus ) );

        HttpResponse response = httpclient.execute( httppost );
        InputStream inputStream = response.getEntity().getContent();
        ShareXMLHandlerPrepareStatus handler = new ShareXMLHandlerPrepareStatus();
        parseStream( inputStream, handler );
        inputStream.close();
        httpclient.getConnectionManager().shutdown();
        // Read after parsing. Parse errors are swallowed in parseStream, so a garbled reply leaves
        // the handler at its default of false.
        result = handler.getStatus();
      }
      catch ( Exception e )
      {
        result = false;
        e.printStackTrace();
      }
    }

    return result;
  }
}
