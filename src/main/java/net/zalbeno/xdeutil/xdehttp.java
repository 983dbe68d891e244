/*
 * Fetches URLs through URLConnection and keeps per-instance state from the last response: content
 * type, encoding, length, server date, a status code and message, and elapsed time. sendRequest
 * reads a text body line by line, follows a Location header by recursing with the current URL as
 * referer, and records 404 or 500 in the status fields instead of throwing. getUrlContent wraps it
 * and keeps the body for getContentLength. getBinary reads the same way without redirect handling,
 * dohttppost sends form data, and getReader leaves a stream open that closeReader later closes.
 * MaxRetrieve and timeoutSeconds bound the read loops.
 */
package net.zalbeno.xdeutil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class xdehttp
{
	/**
	 * Character cap on a read body, where 0 means unlimited. The check runs before each append, so
	 * a result can exceed the cap by one line.
	 */
	private int MaxRetrieve = 0;
	private String ContentEncoding;
	private boolean UseCaches = true;
	private long totalTime = 0;
	/**
	 * Time limit in seconds for the read loops of sendRequest and getBinary.
	 */
	private int timeoutSeconds = 160;
	/**
	 * sendRequest resets this and URLStatus to 200/"OKAY" on each call, and its catch blocks
	 * overwrite them on failure. getBinary and dohttppost leave both untouched.
	 */
	private int URLStatusCode = 200;
	private String URLStatus = "OK";
	/**
	 * sendRequest uses this as referer when it is set. A redirect sets it to the redirecting URL,
	 * and it stays set for later calls on the same instance.
	 */
	private String useReferer = null;
	/**
	 * Last body returned by getUrlContent; getContentLength falls back to its length.
	 */
	private String activeHTTPData = "";
	/**
	 * Set from URLConnection.getContentLength, which is -1 when the server sends no length.
	 */
	private int contentLength = 0;
	private String ContentType;
	/**
	 * These stream fields are opened by getReader(String) and closed and cleared by finalize.
	 */
	private BufferedReader activeReader = null;
	private java.net.URL activeURL = null;
	private java.net.URLConnection activeConnection = null;
	private java.io.InputStreamReader activeInputStreamReader = null;
	private java.io.InputStream activeInputStream = null;
	public java.util.Date PageDate =  null;

	public synchronized String getContentEncoding(){return ContentEncoding;}
	public synchronized String getContentType() {return ContentType;}
	/**
	 * True when the last content type contains "html" or "text" in any case; for example,
	 * text/plain and application/xhtml+xml both count. It returns false before any request.
	 */
	public synchronized boolean ishtmlFile() 
	{
		if (ContentType == null)
			return false;
		if (ContentType.toLowerCase().indexOf("html") > -1)
			 return true;
		if (ContentType.toLowerCase().indexOf("text") > -1)
			 return true;
		return false;			
	}
	public synchronized java.util.Date getPageDate()	{		return PageDate;	}

	/**
	 * Sends one fixed GET request and prints any exception that escapes.
	 */
	public static void main (String[] args) 
	{
		xdehttp httpSender = new xdehttp();

		try
		{
			httpSender.sendRequest("http://forms.example/servlet/FormCapture?fromurl=regUtility&EmailMessage=true&EmailSubject=Registration&Contact_Organization&COntact_Email=user@mail.example&bsubmit=Send+Form&Comments=ABC");
		}
		catch (Exception e)
		{
			System.out.println (e.toString());
		}
	}

	/**
	 * Swallows every exception and then returns "". The body is also kept in activeHTTPData.
	 */
	public String getUrlContent (String u)
	{
		activeHTTPData = "";
		try
		{
			activeHTTPData = sendRequest (u);
		}
		catch (Exception e)
		{
		}

		return activeHTTPData;
	}

   public BufferedReader getReader()
   {
      return activeReader;
   }

   /**
    * Closes the reader chain from getReader(String), ignoring errors, and drops all connection
    * references. closeReader calls it directly.
    */
   public void finalize()
   {
	  try{ activeReader.close(); }catch (Exception x){} 
	  try{ activeInputStreamReader.close(); }catch (Exception x){} 
	  try{ activeInputStream.close(); }catch (Exception x){} 
      activeReader = null;
      activeURL = null;
      activeConnection = null;
      activeInputStreamReader = null;
      activeInputStream = null;
   }

    public void closeReader()
    {
        finalize();
    }
   
   /**
    * Opens the URL and returns a reader over the body for the caller to consume; call closeReader
    * afterwards. If opening fails, activeReader has not been reassigned, so the previous reader or
    * null comes back.
    */
   public BufferedReader getReader (String u) 
   {
      totalTime = 0;
      try
      {
         // Prepare connection to a URL
         activeURL = new java.net.URL(u);
         activeConnection = activeURL.openConnection();
		 
		 activeConnection.setRequestProperty("User-Agent", "Mozilla/4.0(compatible; MSIE 5.0; Windows NT; DigExt)"); 
		 activeConnection.setRequestProperty("referer", u);
  		 activeConnection.setUseCaches(UseCaches);

		 activeConnection.setDoInput(true);

		 try
		 {
		 // getDate is 0 when the header is missing, which gives the epoch.
		 PageDate = new java.util.Date (activeConnection.getDate());
		 }catch (Exception t){}
		 ContentEncoding = activeConnection.getContentEncoding();
 ContentType = activeConnection.getContentType();

 		activeInputStream = activeConnection.getInputStream();
		activeInputStreamReader = new InputStreamReader (activeInputStream);
		activeReader = new BufferedReader (activeInputStreamReader);
	  }
      catch (Exception e)
      {
		return activeReader;}
     return activeReader;
   }

   public String sendRequest (String u) throws Exception 
   {
      // Data buffer for the data we get from server
      StringBuffer data = new StringBuffer(50000);
      totalTime = 0;
      try
      {
		 // The status starts as success and only the catch blocks below replace it.
		 setURLStatusCode(200);
         setURLStatus("OKAY");
         // Prepare connection to a URL
         URL url = new URL(u);
         URLConnection connection = url.openConnection();
		 connection.setRequestProperty("User-Agent", "Mozilla/4.0(compatible; MSIE 5.0; Windows NT; DigExt)"); 
		 if (getUseReferer() == null)
		 {
		 connection.setRequestProperty("referer", u);
		 }
		 else
		 {
		 connection.setRequestProperty("referer", getUseReferer());
		 }

  		 connection.setUseCaches(UseCaches);

         connection.setDoInput(true);
		 try
		 {
			PageDate = new java.util.Date (connection.getDate());
		 }catch (Exception t){}

		 ContentEncoding = connection.getContentEncoding();
		 
 ContentType = connection.getContentType();

  contentLength = connection.getContentLength();

         String newUrlstr = "";
         // When a Location header is present, this response's body is skipped and the target is
         // fetched by a recursive call. A target without "://" is first resolved against u.
         newUrlstr = connection.getHeaderField("Location");
         if (newUrlstr != null )
         {
            // a relative location is resolved against the requested URL
            if (newUrlstr.indexOf("://") < 0)
               newUrlstr = fixURL (u, newUrlstr);
			setUseReferer(u);
            return sendRequest (newUrlstr);
         }
		 InputStream inputStream = connection.getInputStream();
		 InputStreamReader reader = new InputStreamReader (inputStream);
		 BufferedReader bf = new BufferedReader (reader);
		 
	  int ic = 0;
	  long startTime = System.currentTimeMillis();
		 // Waits in 100 ms steps for the reader to report ready. After 101 polls (about 10 s) it
		 // returns "", unless a smaller timeoutSeconds first breaks out to the read loop.
		 while (bf.ready() != true)
		 {
           if ((System.currentTimeMillis() - startTime)  > (1000 * timeoutSeconds))
		   {
			 System.err.println("Timeout :" + u);
             break;
		   }
			 Thread.sleep(100);
			 ic ++;
			 if (ic > 100)
			 { bf.close(); return ""; }
		 }
      // Read response from web
      String line;
      while ((line = bf.readLine()) != null) 
      {
		// The same start time covers both waiting and reading, so timeoutSeconds bounds the total.
		if ((System.currentTimeMillis() - startTime)  > (1000 * timeoutSeconds))
		{
			System.err.println("Timeout :" + u);
			break;
		}


        // Example: with MaxRetrieve 1000 and 80-char lines, twelve lines hold 972 chars and the
        // thirteenth brings the total to 1053, so the next check stops the loop.
        if ((MaxRetrieve != 0) && (data.length() > MaxRetrieve))
        {
          break;
        }
        data.append(line + "\n");
      }
     
		bf.close();
		reader.close();
		try
		{
		if (inputStream!=null)
			inputStream.close();
		inputStream = null;
		}
		catch (Exception  e)
		{
			throw e;
		}
		finally
		{
     // totalTime is measured from the start of the ready-wait, and it is set even when closing the
     // stream throws.
     totalTime = System.currentTimeMillis() - startTime;
     reader = null;
     inputStream = null;
	 bf = null;
	 connection = null;
	 }
      }
      catch (FileNotFoundException e) 
	  { 
			// URLConnection reports an HTTP 404 as a FileNotFoundException from getInputStream, so
			// that exception maps to this code.
			setURLStatusCode(404);
            setURLStatus("Page not found");
	  }
      catch (Exception e)
      {
         e.printStackTrace();
		 // Any other failure becomes 500, with the full stack trace as the status message. The
		 // body read so far is still returned.
		 setURLStatusCode(500);
         setURLStatus(xdestring.getStackTraceAsString(e));
      }

	  return data.toString();
   }

   /**
    * Reads like sendRequest but ignores Location headers and leaves the status fields unchanged.
    * The body is decoded as text with the default charset. The timer starts only after the
    * ready-wait, so totalTime leaves that wait out.
    */
   public String getBinary (String u) throws Exception 
   {
      // Data buffer for the data we get from server
      StringBuffer data = new StringBuffer(50000);
      totalTime = 0;
      try
      {
      // Prepare connection to a URL
      URL url = new URL(u);
      URLConnection connection = url.openConnection();
		 connection.setRequestProperty("User-Agent", "Mozilla/4.0(compatible; MSIE 5.0; Windows NT; DigExt)"); 
		 connection.setRequestProperty("referer", u);
		 connection.setUseCaches(UseCaches);
		 connection.setDoInput(true);
		 try
		 {
			PageDate = new java.util.Date (connection.getDate());
		 }catch (Exception t){}

		 ContentEncoding = connection.getContentEncoding();
		 
 ContentType = connection.getContentType();

  contentLength = connection.getContentLength();


		 InputStream inputStream = connection.getInputStream();
		 InputStreamReader reader = new InputStreamReader (inputStream);
		 BufferedReader bf = new BufferedReader (reader);

      // Read response from web
	  int ic = 0;
	  long startTime = 0;
      while (bf.ready() != true)
	  {
		 ic ++;
		 Thread.sleep(100);
		 if (ic > 100)
		 { bf.close(); return ""; }
	  }
	  startTime = System.currentTimeMillis();
      String line;
      while ((line = bf.readLine()) != null) 
      {
		if ((System.currentTimeMillis() - startTime)  > (1000 * timeoutSeconds))
		{
			System.err.println("Timeout :" + u);
			break;
		}


        if ((MaxRetrieve != 0) && (data.length() > MaxRetrieve))
        {
           System.err.println (MaxRetrieve + " Size Exceeded on" + u);
          break;
        }
        data.append(line + "\n");
      }
     
		bf.close();
		reader.close();
		try
		{
		if (inputStream!=null)
			inputStream.close();
		inputStream = null;
		}
		catch (Exception  e)
		{
			throw e;
		}
		finally
		{
     totalTime = System.currentTimeMillis() - startTime;
     reader = null;
     inputStream = null;
	 bf = null;
	 connection = null;
	 }
      }
      catch (FileNotFoundException e) 
	  { 
	  }
      catch (Exception e)
      {
         System.err.println ("sendrequest error :" + e.getMessage());
		 e.printStackTrace();
      }

	  return data.toString();
   }
   
   
   public String dohttppost (String u, String DataToPost) throws Exception 
   {
      // "8859_1" is Java's alias for ISO-8859-1, used to encode the posted data.
      String charSet = "8859_1"; // or desired
      int ic = 0;
      StringBuffer data  = new StringBuffer();
      try
      {
      // Prepare connection to a URL
      URL url = new URL(u);
      URLConnection connection = url.openConnection();
	  connection.setDoOutput(true);
	  connection.setRequestProperty ("referer", "");
	  connection.setRequestProperty ("Content-type", "application/x-www-form-urlencoded");
	  connection.setRequestProperty ("User-Agent", "Mozilla/4.0(compatible; MSIE 5.0; Windows NT; DigExt)");
	  
	  OutputStream outputstream = connection.getOutputStream();
	  outputstream.write (DataToPost.getBytes(charSet));
	  outputstream.close();
	  outputstream = null;
	  InputStream inputStream = connection.getInputStream();
	  InputStreamReader ir = new InputStreamReader (inputStream);
	  BufferedReader bf = new BufferedReader (ir);
	  
	  // read the whole reply, not only what has already arrived
	  String line;
	  // Lines are joined with no separator, so the reply's line breaks do not appear in the
	  // result.
	  while ((line = bf.readLine()) != null) 
      {
        data.append(line);
        if ((MaxRetrieve != 0) && (data.length() > MaxRetrieve))
        {
           System.out.println (MaxRetrieve + " Size Exceeded on" + u);
          break;
        }
      }
      bf.close();
      
      }
     
      catch (Exception e)
      {
         e.printStackTrace();
      }

	  return data.toString();
   }  

/**
 * Returns the text before the first '|', or the whole string when there is none, and turns an
 * empty result into null. For example, "a|b" gives "a" and "|b" gives null.
 */
public static String getvalue (String s)
{
	String s1 = "";
	if (s == null)
	return null;
	int x = s.indexOf("|");
	if (x < 0)
		s1 = s;
	else
		s1 = s.substring(0,x);
	if (s1.equals(""))
		s1 = null;
	return s1;
}

/**
 * Resolves NewUrl against baseUrl using java.net.URL. A parse failure leaves "", and any result
 * shorter than 10 characters is also blanked to "".
 */
public String fixURL (String baseUrl, String NewUrl)
{ 
    String Result = "";
	try
	{
	URL newurl = new URL(baseUrl); 
	URL Finalurl = new URL(newurl, NewUrl);
	Result = Finalurl.toExternalForm(); 
  	}catch (Exception x) {}
	if (Result.length() < 10)
		Result = "";
	return Result;
}

  public int getMaxRetrieve()
  {
    return MaxRetrieve;
  }
  public void setMaxRetrieve(int newMaxRetrieve)
  {
    MaxRetrieve  = newMaxRetrieve ;
  }
  public boolean isUseCaches()
  {
    return UseCaches;
  }
  public void setUseCaches(boolean newUseCaches)
  {
    UseCaches  = newUseCaches ;
  }

  public long getTotalTime()
  { return totalTime ;  }
  public int getTimeoutSeconds()
  {
    return timeoutSeconds;
  }

  public void setTimeoutSeconds(int newTimeoutSeconds)
  {
    timeoutSeconds = newTimeoutSeconds;
  }
/**
 * Returns the host part parsed from the given URL string.
 */
public static String parseDomainName (String URLString) 
{
	URL serverURL = null;
      try 
	 {
		serverURL  = new URL(URLString);
      }
      catch (Exception e2)
	 {
      }
      return (serverURL.getHost());
}


public int getURLStatusCode()
{
	return URLStatusCode;
} 

public void setURLStatusCode(int newURLStatusCode)
{
	URLStatusCode = newURLStatusCode;
} 

public String getURLStatus()
{
	return URLStatus;
} 

public void setURLStatus(String newURLStatus)
{
	URLStatus = newURLStatus;
} 

public String getUseReferer()
{
	return useReferer;
}

public void setUseReferer(String newuseReferer)
{
	useReferer = newuseReferer;
}
public int getContentLength()
{
	// When the server sent no length (-1), the char length of the last getUrlContent body is used
	// instead and stored.
	if (contentLength == -1)
	   contentLength = activeHTTPData.length();
	return contentLength;
}

public void setContentLength(int newContentLength)
{
	contentLength = newContentLength;
}

}
