/*
 * Uploads one local project file to a server in several HTTPS steps and reports the outcome in a
 * FileUploadStatus. UploadOneProjectFile drives the sequence: a web-service call for an auth URL,
 * then a plain request to that URL whose REQOK reply carries a session id, then a web-service call
 * for start, chunk and finish URLs. After that come the start request, one POST per chunk
 * streaming from a single FileInputStream, the finish request, and a last web-service call that
 * registers the file and returns its server path, length and timestamp. Each helper resets and
 * then fills the one shared status object, and the driver checks Success after every step and
 * returns at the first failure. Replies are read as text, gzip-decoded when the server says so,
 * and judged by their REQOK or AUTHREQ prefix.
 */
package com.Sydavio.Core.Integration;

import android.content.Context;

import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.Installation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds only static members, so there is no per-instance state; callers go through
 * UploadOneProjectFile and processUploadContentRequest.
 */
public class FileUpload
{
  public static final String TAG = "FileUpload";
  /**
   * Result of one upload attempt. On failure the explaining message goes in one of two fields:
   * TransientErrorMsg for network faults, null web-service responses and session timeouts,
   * FatalErrorMsg for server rejections, non-REQOK replies and unexpected exceptions. The three
   * Uploaded fields are filled only when the whole sequence succeeds.
   */
  public static class FileUploadStatus
  {
    public boolean Success;
    public String FatalErrorMsg;
    public String TransientErrorMsg;
    public String UploadedProjectFilePath;
    public long UploadedProjectFileLength;
    public Date UploadedProjectFileLastWriteTimeStamp;
  }

  /**
   * Picks the message to log: FatalErrorMsg when it is non-empty, otherwise TransientErrorMsg.
   * FatalErrorMsg is expected to be non-null here; both callers reach this after GetAuthUrl or
   * processRequest, which start by setting both fields to empty strings.
   */
  private static String GetFileUploadStatusErrorMsg(FileUploadStatus uploadStatus)
  {
    if (uploadStatus.FatalErrorMsg.length() == 0)
    {
      return uploadStatus.TransientErrorMsg;
    }

    return uploadStatus.FatalErrorMsg;
  }

  /**
   * Runs the full upload for localFile and returns a fresh status object, ending each failed step
   * in an early return with Success false. serverName, userToken and the project ids go into the
   * web-service requests; relativeServicePath is used only for the auth-link request.
   */
  public static FileUploadStatus UploadOneProjectFile(Context context, final Installation.ClientAppInformation clientAppInformation, final String serverName, final String userToken,
                                                      final String relativeServicePath, final String projectId, final String projectName, final String projectItemId, File localFile)
  {
    FileUploadStatus fileUploadStatus = new FileUploadStatus();
    String responseStringFromGetUploadLink;

    // Checked before any network traffic, so a missing file costs no server round trip;
    // TransientErrorMsg stays null on this path.
    if (!localFile.exists())
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.FatalErrorMsg = "Local file " + localFile.getAbsolutePath() + " does not exist.";
      return fileUploadStatus;
    }

    // GetAuthUrl sets Success itself, so the check below reads the outcome of that call alone.
    String authUrl = GetAuthUrl(context, serverName, userToken, relativeServicePath, projectId, projectItemId, fileUploadStatus);
    if (!fileUploadStatus.Success)
    {
      Log.e(TAG, "Unable to get the auth url:" + GetFileUploadStatusErrorMsg(fileUploadStatus));
      return fileUploadStatus;
    }

    // The auth URL is fetched as a plain HTTPS request; a reply starting with REQOK sets Success
    // and carries the session id after the prefix.
    responseStringFromGetUploadLink = processRequest(authUrl, fileUploadStatus);
    if (!fileUploadStatus.Success)
    {
      Log.e(TAG, "Unable to process auth url: " + GetFileUploadStatusErrorMsg(fileUploadStatus));
      return fileUploadStatus;
    }

    // Clears the status left by processRequest so the following phase starts from a failed,
    // message-free state.
    fileUploadStatus.Success = false;
    fileUploadStatus.TransientErrorMsg = "";
    fileUploadStatus.FatalErrorMsg = "";

    // Reaching this line means processRequest returned a non-null reply beginning with REQOK, so
    // the prefix check inside always passes.
    String sessionId = getSessionIdFromResponse(responseStringFromGetUploadLink);

    //Get the upload chunk urls from WS
    MobileMessages.GetUploadProjectFileLinksResponse getUploadLinksResponse = null;
    MobileMessages.GetUploadProjectFileLinksRequest getUploadLinksRequest;

    getUploadLinksRequest = new MobileMessages.GetUploadProjectFileLinksRequest();
    getUploadLinksRequest.UserToken = userToken;
    getUploadLinksRequest.ProjectId = projectId;
    getUploadLinksRequest.ProjectName = projectName;
    getUploadLinksRequest.ProjectItemId = projectItemId;
    getUploadLinksRequest.ServerName = serverName;
    getUploadLinksRequest.SessionId = sessionId;
    getUploadLinksRequest.TotalLength = localFile.length();
    // 2000 * 1000 = 2,000,000 bytes per chunk requested from the server; the loop below follows
    // the chunk list the server returns, not this value.
    getUploadLinksRequest.ChunkSize = 2000 * 1000; //Chunk size of 2MB;

    // Handed into RequestInfo so the message of a failed call can be read back when
    // processRequestWrapper returns null.
    WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
    try
    {
      WebServices<MobileMessages.GetUploadProjectFileLinksResponse> gupflWebServices;
      WebServicesUtil.RequestInfo<MobileMessages.GetUploadProjectFileLinksResponse> responseReqInfo;
      gupflWebServices = new WebServices();
      responseReqInfo = new WebServicesUtil.RequestInfo<MobileMessages.GetUploadProjectFileLinksResponse>(
        null, false, TAG, "get upload file links", false, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, processRequestResult, null, null, serverName,
        null, "GetUploadProjectFileLinksRequest", getUploadLinksRequest, MobileMessages.GetUploadProjectFileLinksResponse.class);

      getUploadLinksResponse = gupflWebServices.processRequestWrapper(responseReqInfo);
    }
    catch(Exception ex)
    {
      Log.e(TAG, "Unable to get upload file links " + ex);
      fileUploadStatus.Success = false;
      fileUploadStatus.FatalErrorMsg = ex.getLocalizedMessage();
      return fileUploadStatus;
    }

    // A null response without an exception is treated as transient and explained by
    // processRequestResult.ErrorMessage; a response the server marks unsuccessful is treated as
    // fatal.
    if (getUploadLinksResponse == null)
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.TransientErrorMsg = processRequestResult.ErrorMessage;
      return fileUploadStatus;
    }

    if (!getUploadLinksResponse.IsSuccessResponse())
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.FatalErrorMsg = getUploadLinksResponse.GetErrorString(context);
      return fileUploadStatus;
    }

    String URLStart = getUploadLinksResponse.URLStart;
    String URLFinish = getUploadLinksResponse.URLFinish;
    MobileMessages.GetUploadProjectFileLinksResponseChunkURLInfo[] URLChunks = getUploadLinksResponse.URLChunks;

    String responseString;

    //Send URL start request
    responseString = processRequest(URLStart, fileUploadStatus);
    // The AUTHREQ test comes before the Success test because processRequest files any non-REQOK
    // reply as fatal; a reply starting with AUTHREQ is reclassified here as a transient session
    // timeout. A null reply means a network or exception failure is already recorded in the
    // status.
    if (responseString != null && responseString.startsWith(AUTHREQ))
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.TransientErrorMsg = "Session has timed out. Please try again.";
      return fileUploadStatus;
    }

    if (!fileUploadStatus.Success)
    {
      return fileUploadStatus;
    }

    //upload file content
    int length = URLChunks.length;
    int startPosition;
    FileInputStream fis = null;
    try
    {
      int chunkLength;
      String chunkUrl;

      // One stream serves every chunk: each processUploadContentRequest call continues reading
      // where the previous one stopped, so StartPosition is only logged and the listed chunks must
      // cover the file contiguously and in order. For a 5,000,000-byte file listed as chunks of
      // 2,000,000, 2,000,000 and 1,000,000 bytes, the calls send bytes 0 to 1,999,999, then
      // 2,000,000 to 3,999,999, then the rest.
      fis = new FileInputStream(localFile);

      for (int i = 0; i < length; ++i)
      {
        startPosition = URLChunks[i].StartPosition;
        chunkLength = URLChunks[i].Length;
        chunkUrl = URLChunks[i].URLChunk;
        Log.v(TAG, "Uploading chunk " + i);
        Log.v(TAG, String.format(Locale.US, "Uploading start position %d, length %d, url %s", startPosition, chunkLength, chunkUrl));
        responseString = processUploadContentRequest(chunkUrl, fis, fileUploadStatus, chunkLength);
        // processUploadContentRequest returns an empty string rather than null on failure, so this
        // prefix test needs no null check; failures fall through to the Success test.
        if (responseString.startsWith(AUTHREQ))
        {
          fileUploadStatus.Success = false;
          fileUploadStatus.TransientErrorMsg = "Session has timed out during content upload. Please try again.";
          return fileUploadStatus;
        }

        if (!fileUploadStatus.Success)
        {
          return fileUploadStatus;
        }
      }
    }
    catch(FileNotFoundException gfex)
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.FatalErrorMsg = "File is not found!";
      return fileUploadStatus;
    }
    finally
    {
      // Runs on every exit from the try, including the early returns inside the loop, so the
      // stream is closed before any status is returned.
      try
      {
        if (fis != null)
        {
          fis.close();
        }
      }
      catch(Exception ex)
      {
        Log.e(TAG, "Unable to close the file stream after uploading:" + ex);
      }
    }

    //Send URL finish request
    responseString = processRequest(URLFinish, fileUploadStatus);
    // Same reclassification as for the start request: an AUTHREQ reply becomes a transient timeout
    // instead of the fatal error processRequest recorded.
    if (responseString != null && responseString.startsWith(AUTHREQ))
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.TransientErrorMsg = "Session has timed out for finish request. Please try again.";
      return fileUploadStatus;
    }

    if (!fileUploadStatus.Success)
    {
      return fileUploadStatus;
    }

    //Call Upload File WebService
    MobileMessages.UploadProjectFileResponse uploadProjectFileResponse;
    uploadProjectFileResponse = null;
    MobileMessages.UploadProjectFileRequest uploadProjectFileRequest;

    // Carries the same session id as the links request, plus the local file name and the client
    // app information.
    uploadProjectFileRequest = new MobileMessages.UploadProjectFileRequest();
    uploadProjectFileRequest.UserToken = userToken;
    uploadProjectFileRequest.ProjectId = projectId;
    uploadProjectFileRequest.ProjectName = projectName;
    uploadProjectFileRequest.ProjectItemId = projectItemId;
    uploadProjectFileRequest.SessionId = sessionId;
    uploadProjectFileRequest.FileName = localFile.getName();
    uploadProjectFileRequest.ClientInfo = clientAppInformation;

    // A fresh result object, so an error message from the links call cannot be mistaken for one
    // from this call.
    processRequestResult = new WebServicesUtil.ProcessRequestResult();
    try
    {
      WebServices<MobileMessages.UploadProjectFileResponse> upfWebServices;
      WebServicesUtil.RequestInfo<MobileMessages.UploadProjectFileResponse>  upfResponseReqInfo;

      upfWebServices = new WebServices();
      upfResponseReqInfo = new WebServicesUtil.RequestInfo<MobileMessages.UploadProjectFileResponse>(
        null, false, TAG, "Upload project file from Info Exchange Server to NPCS", false, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, processRequestResult, null, null, serverName,
        null, "UploadProjectFileRequest", uploadProjectFileRequest, MobileMessages.UploadProjectFileResponse.class);

      uploadProjectFileResponse = upfWebServices.processRequestWrapper(upfResponseReqInfo);
    }
    catch(Exception ex)
    {
      Log.e(TAG, "Unable to upload project file from info exchange server to NPCS " + ex);
      fileUploadStatus.Success = false;
      fileUploadStatus.FatalErrorMsg = ex.getLocalizedMessage();
      return fileUploadStatus;
    }

    if (uploadProjectFileResponse == null)
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.TransientErrorMsg = processRequestResult.ErrorMessage;
      return fileUploadStatus;
    }

    if (!uploadProjectFileResponse.IsSuccessResponse())
    {
      fileUploadStatus.Success = false;
      fileUploadStatus.FatalErrorMsg = uploadProjectFileResponse.GetErrorString(context);
      return fileUploadStatus;
    }

    // Success and the Uploaded fields are set only here, from the server's description of the
    // stored file rather than from the local file.
    fileUploadStatus.Success = true;
    fileUploadStatus.UploadedProjectFilePath = uploadProjectFileResponse.UncPath;
    fileUploadStatus.UploadedProjectFileLength = uploadProjectFileResponse.Length;
    // LastWriteTimeUtc arrives as web-service text and is converted by
    // DateTimeUtils.ParseWebServiceDateTime.
    fileUploadStatus.UploadedProjectFileLastWriteTimeStamp = DateTimeUtils.ParseWebServiceDateTime(uploadProjectFileResponse.LastWriteTimeUtc);

    return fileUploadStatus;
  }

  /**
   * Asks the web service for the auth URL. Returns the URL with Success true, or null with Success
   * false and one message set: transient for a null response, fatal for an unsuccessful response
   * or an exception. The status fields are reset first because the caller reads them after every
   * call.
   */
  private static String GetAuthUrl(Context context, final String serverName, final String userToken,
                                   final String relativeServicePath, final String projectId,
                                   final String projectItemId, FileUploadStatus uploadStatus)
  {
    String authUrl = null;

    uploadStatus.Success = false;
    uploadStatus.FatalErrorMsg= "";
    uploadStatus.TransientErrorMsg = "";

    try
    {
      Log.v(TAG, "File upload: about to get AUTH URL...");

      //Call Get File Auth URL WebService
      MobileMessages.GetUploadProjectFileAuthLinkResponse getAuthUrlResponse = null;
      MobileMessages.GetUploadProjectFileAuthLinkRequest getAuthUrlRequest;

      getAuthUrlRequest = new MobileMessages.GetUploadProjectFileAuthLinkRequest();
      getAuthUrlRequest.UserToken = userToken;
      getAuthUrlRequest.ProjectId = projectId;
      getAuthUrlRequest.ProjectItemId = projectItemId;
      getAuthUrlRequest.ServerName = serverName;

      WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
      WebServices<MobileMessages.GetUploadProjectFileAuthLinkResponse> gufalWebServices;
      WebServicesUtil.RequestInfo<MobileMessages.GetUploadProjectFileAuthLinkResponse> responseReqInfo;
      gufalWebServices = new WebServices();
      // Unlike the other two web-service calls, this one passes relativeServicePath instead of
      // null.
      responseReqInfo = new WebServicesUtil.RequestInfo<MobileMessages.GetUploadProjectFileAuthLinkResponse>(
        null, false, TAG, "Get upload file auth link", false, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, processRequestResult, null, null, serverName,
        relativeServicePath, "GetUploadProjectFileAuthLinkRequest", getAuthUrlRequest, MobileMessages.GetUploadProjectFileAuthLinkResponse.class);

      getAuthUrlResponse = gufalWebServices.processRequestWrapper(responseReqInfo);

      if (getAuthUrlResponse == null)
      {
        uploadStatus.TransientErrorMsg = processRequestResult.ErrorMessage;
        return null;
      }

      if (!getAuthUrlResponse.IsSuccessResponse())
      {
        uploadStatus.FatalErrorMsg = getAuthUrlResponse.GetErrorString(context);
        return null;
      }

      uploadStatus.Success = true;
      authUrl = getAuthUrlResponse.URL;
    }
    catch (Exception ex)
    {
      authUrl = null;
      Log.e(TAG, "File Upload: unexpected error during getting AUTH URL -" + ex.getMessage());
      // Any exception, including one raised while building the request, is reported as fatal with
      // its localized message.
      uploadStatus.FatalErrorMsg = ex.getLocalizedMessage();
    }
    finally
    {
      Log.v(TAG, "File Upload: done with getting AUTH URL.");
    }

    return authUrl;
  }

  /**
   * Extracts the session id from a reply such as "REQOK  abc123 ": the five characters of the
   * REQOK prefix are dropped and the rest is trimmed, giving "abc123". A reply without the prefix
   * yields an empty string. The argument must be non-null.
   */
  private static String getSessionIdFromResponse(final String responseStringFromGetUploadLink)
  {
    String sessionId = "";
    if (responseStringFromGetUploadLink.startsWith("REQOK"))
    {
      sessionId = responseStringFromGetUploadLink.substring(5);
      sessionId = sessionId.trim();
    }

    return sessionId;
  }

  /**
   * REQOK prefixes a successful reply; AUTHREQ prefixes a reply the driver treats as an expired
   * session.
   */
  private static final String REQOK = "REQOK";
  private static final String AUTHREQ = "AUTHREQ";

  /**
   * Sends one request to url and returns the decoded reply text, or null after a network or
   * parsing failure. Success is true only when the reply starts with REQOK; any other reply is
   * still returned, with its text stored as FatalErrorMsg, which lets the caller inspect the
   * prefix. Connection failures go to TransientErrorMsg, other exceptions to FatalErrorMsg.
   */
  private static String processRequest(String url, FileUploadStatus uploadStatus)
  {
    ByteArrayOutputStream outputStream = null;
     HttpsURLConnection conn;
     URL urlx;
     InputStream inputStream = null;

    uploadStatus.Success = false;
    uploadStatus.FatalErrorMsg = "";
    uploadStatus.TransientErrorMsg = "";

    byte[] output = null;
    int nRead;
    byte[] data = new byte[1024 * 4];

    try
    {
      Log.v(TAG, "File Upload - about to process request " + url);
      urlx = new URL(url);
      conn = (HttpsURLConnection)urlx.openConnection();

      // Timeout values are applied through WebServices.SetConnectionTimeoutValues before
      // connecting.
      WebServices.SetConnectionTimeoutValues(conn);
      // Indicate that we want to use gzip if we can receive it
      conn.addRequestProperty("Accept-Encoding","gzip");
      conn.setDoOutput(true);
      conn.connect();

      String contentEncoding = conn.getContentEncoding();
      String contentType = conn.getContentType();

      // A missing Content-Type is treated as a read that produced no data: the WebServices
      // read-timeout increment is called and a SocketTimeoutException is thrown, which the handler
      // below turns into a transient error.
      if (contentType == null )
      {
        WebServices.IncrementNetworkConnectionReadTimeoutValue();
        String errorMessage = "Socket timeout occurred: data is not available!";
        throw new java.net.SocketTimeoutException(errorMessage);
      }
      // Any charset other than UTF-8, or none at all, makes this throw IllegalArgumentException,
      // which ends as a fatal error in the generic handler.
      String charset = parseCharSetFromContentType(contentType);

      inputStream = conn.getInputStream();

      // Because Accept-Encoding is set explicitly, the body is decompressed here when the server
      // reports gzip; otherwise it is read as is.
      if ("gzip".equalsIgnoreCase(contentEncoding))
      {
        inputStream = new GZIPInputStream(inputStream);
      }

      outputStream = new ByteArrayOutputStream();
      // read returns -1 at end of stream, which ends the loop; each pass copies up to 4,096 bytes.
      while ((nRead = inputStream.read(data)) > 0)
      {
        outputStream.write(data, 0, nRead);
      }
      // Closed and nulled here so the finally block does not close it a second time.
      inputStream.close();
      inputStream = null;

      output = outputStream.toByteArray();
      String responseString = new String(output, charset);

      if (responseString.startsWith(REQOK))
      {
        uploadStatus.Success = true;
      }
      else
      {
        uploadStatus.FatalErrorMsg = responseString;
      }

      return responseString;
    }
    catch(java.net.UnknownHostException uhex)
    {
      Log.e(TAG, "File upload - UnknownHostException during process request: " + uhex.getMessage());
      uploadStatus.TransientErrorMsg = "The info exchange server is not reachable";
    }
    catch(java.net.ConnectException cex)
    {
      // ConnectException is a subclass of SocketException, so it has to be caught before the
      // SocketException handler; SocketTimeoutException is not a SocketException and reaches its
      // own handler.
      Log.e(TAG, "File upload - ConnectException during process request: " + cex.getMessage());
      uploadStatus.TransientErrorMsg = "The info exchange server is not running";
    }
    catch(java.net.SocketException sex)
    {
      Log.e(TAG, "File upload - SocketException during process request: " + sex.getMessage());
      String msg = sex.getLocalizedMessage();
      // An exception without a message still leaves a non-empty TransientErrorMsg.
      if (msg == null || msg.length() == 0)
      {
        msg = "Network unreachable!";
      }
      uploadStatus.TransientErrorMsg = msg;
    }
    catch(SocketTimeoutException stex)
    {
      Log.e(TAG, "File upload - SocketTimeoutException during process request: " + stex.getMessage());
      String msg = stex.getLocalizedMessage();
      if (msg == null || msg.length() == 0)
      {
        msg = "Socket timed out!";
      }
      uploadStatus.TransientErrorMsg = msg;
    }
    catch (Exception ex)
    {
      Log.e(TAG, "File Upload - unable to process request", ex);
      uploadStatus.FatalErrorMsg = ex.getLocalizedMessage();
    }
    finally
    {
      Log.v(TAG, "File Upload - done with process request " + url);

      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (Exception ex)
        {
          Log.e(TAG, "Error in cleaning up output stream: " + ex.getMessage());
        }
      }

      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception ex)
        {
          Log.e(TAG, "Error in cleaning up input stream: " + ex.getMessage());
        }
      }
    }
    // Reached only after an exception was handled; the status already holds the message.
    return null;
  }

  /**
   * Returns the Java charset name for a Content-Type header and accepts only UTF-8. For "text/xml;
   * charset=utf-8" it finds "charset=" (case-sensitive), collects characters up to whitespace, ';'
   * or the end, gets "utf-8", compares it ignoring case and returns "UTF8". Null, empty, no
   * charset parameter or any other charset throw IllegalArgumentException.
   */
  private static String parseCharSetFromContentType(final String contentType) 
  {
    if (contentType == null || contentType.length() ==0)
    {
      throw new IllegalArgumentException("contentType is null");
    }

    //The format of content type with charset has this format:
    //xml/text;charset=UTF-8

    final String CHAR_SET = "charset=";
    int i = contentType.indexOf(CHAR_SET);
    
    if (i == -1)
    {
      throw new IllegalArgumentException("no character set specified");
    }
    
    StringBuilder charSet = new StringBuilder();
    
    int len = contentType.length();
    
    for (int j = i + CHAR_SET.length(); j < len; ++j)
    {
      char c = contentType.charAt(j);
      
      if (Character.isWhitespace(c) || c == ';')
      {
        break;
      }
      charSet.append(c);
    }
    if (!charSet.toString().equalsIgnoreCase("utf-8"))
    {
       throw new IllegalArgumentException("unknown character");
    }

    // "UTF8" is the Java alias for UTF-8, returned however the header spelled the name.
    charSet = new StringBuilder();
    charSet.append("UTF8");
    
    return charSet.toString();
  }
    /**
     * POSTs the next chunk bytes of fis to url and returns the reply text. fis is read from its
     * current position and left just after the bytes sent. Status handling matches processRequest,
     * except that failures return an empty string instead of null.
     */
    public static String processUploadContentRequest(String url, FileInputStream fis, FileUploadStatus uploadStatus, int chunk)
    {
        uploadStatus.Success = false;
        uploadStatus.TransientErrorMsg = "";
        uploadStatus.FatalErrorMsg = "";

        ByteArrayOutputStream baos = null;
        InputStream responseStream = null;
        DataOutputStream outputStream = null;
        HttpsURLConnection conn;
        URL urlx;

        try
        {
            Log.v(TAG, "File Upload - about to upload content by using " + url);
            urlx = new URL(url);
            conn = (HttpsURLConnection) urlx.openConnection();

            WebServices.SetConnectionTimeoutValues(conn);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            // Enable output
            outputStream = new DataOutputStream(conn.getOutputStream());

            // Read file
            byte[] buffer = new byte[1024];

            // Reads at most min(chunk, 1024) bytes per pass so a read never goes past the chunk.
            // For chunk 2500, reads of 1024, 1024 and 452 bytes leave chunk at 1476, 452 and 0,
            // and the loop breaks. If the file ends first, read returns -1 and the loop stops with
            // fewer bytes sent.
            int i = (chunk < 1024) ? chunk : 1024;
            int nRead = fis.read(buffer,0,i);
            while (nRead > 0)
            {
                outputStream.write(buffer, 0, nRead);
                chunk = chunk - nRead;
                if (chunk == 0)
                {
                    Log.v(TAG, "Finish reading " +  chunk + " bytes");
                    break;
                }
                else if (chunk < 0)
                {
                    Log.e(TAG, "Logical error in reading chunks!");
                    break;
                }
                i = (chunk < 1024) ? chunk : 1024;
                nRead = fis.read(buffer,0,i);
            }

            // Flushed before asking for the Content-Type, since reading the response headers
            // completes the request.
            outputStream.flush();

            String contentEncoding = conn.getContentEncoding();
            String contentType = conn.getContentType();

            // As in processRequest, a missing Content-Type becomes a transient timeout error.
            if (contentType == null )
            {
                WebServices.IncrementNetworkConnectionReadTimeoutValue();
                String errorMessage = "Socket timeout occurred: data is not available!";
                throw new java.net.SocketTimeoutException(errorMessage);
            }
            String charset = parseCharSetFromContentType(contentType);

            responseStream = conn.getInputStream();

            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                responseStream =  new GZIPInputStream(responseStream);
            }

            baos = new ByteArrayOutputStream();
            int rc;
            byte[] responseBuffer = new byte[4096];
            while ((rc = responseStream.read(responseBuffer)) > 0)
            {
                baos.write(responseBuffer, 0, rc);
            }
            responseStream.close();
            responseStream = null;

            byte[] output = baos.toByteArray();

            String responseString = new String(output, charset);

            // An AUTHREQ reply is not recognised here; it is stored as fatal and left for the
            // caller to reclassify.
            if (responseString.startsWith(REQOK))
            {
                uploadStatus.Success = true;
            }
            else
            {
                uploadStatus.FatalErrorMsg = responseString;
            }

            return responseString;
        }
        catch (java.net.UnknownHostException uhex)
        {
            Log.e(TAG, "File content upload - UnknownHostException during process request: " + uhex.getMessage());
            uploadStatus.TransientErrorMsg = "The info exchange server is not reachable";
        }
        catch (java.net.ConnectException cex)
        {
            Log.e(TAG, "File content upload - ConnectException during process request: " + cex.getMessage());
            uploadStatus.TransientErrorMsg = "The info exchange server is not running";
        }
        catch (java.net.SocketException sex)
        {
            Log.e(TAG, "File content upload - SocketException during process request: " + sex.getMessage());
            String msg = sex.getLocalizedMessage();
            if (msg == null || msg.length() == 0) {
                msg = "Network unreachable!";
            }
            uploadStatus.TransientErrorMsg = msg;
        }
        catch (SocketTimeoutException stex)
        {
            Log.e(TAG, "File content upload - SocketTimeoutException during process request: " + stex.getLocalizedMessage());
            String msg = stex.getLocalizedMessage();
            if (msg == null || msg.length() == 0) {
                msg = "Socket timed out!";
            }
            uploadStatus.TransientErrorMsg = msg;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "File Upload - unable to upload content " + ex);
            uploadStatus.FatalErrorMsg = ex.getLocalizedMessage();
        }
        finally
        {
            Log.v(TAG, "File Upload - done with upload content");

            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Error in cleaning up baos stream: " + ex.getMessage());
                }
            }

            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                } catch (Exception ex)
                {
                    Log.e(TAG, "Error in cleaning up responseStream: " + ex.getMessage());
                }
            }

            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                } catch (Exception ex)
                {
                    Log.e(TAG, "Error in cleaning up outputStream: " + ex.getMessage());
                }
            }
        }

        // Empty rather than null so the caller's startsWith test works; the status already records
        // the failure.
        return "";
    }
}
