package com.obmetra.gametradein;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.obmetra.callbacks.AsyncCallbackInterface;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;

import com.obmetra.jsputils.EncodingUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebCamUtils
{
    public final static String LOG_TAG = WebCamUtils.class.getSimpleName();
    /**
     * Cap on JPEG bytes, used when a caller passes a negative maxSize and as the starting cap in
     * the header-peeking overload.
     */
    final static int MAX_IMAGE_SIZE = 2097152; // 2MB
    /**
     * Cap, in characters, on text reads when the response carries no usable content length
     * (negative value).
     */
    final static int MAX_TEXT_SIZE = 102400; // 100KB
    /**
     * Number of decodes between forced collections; systemGcIfNeeded counts down from this value.
     */
    final static int SYSTEM_GC_SKIP = 2;
    /**
     * Countdown shared by all threads. With SYSTEM_GC_SKIP = 2, the first decode takes it from 2
     * to 1 with no collection, and the second takes it to 0, calls System.gc() and resets it to 2.
     */
    static volatile int _systemGcSkip = SYSTEM_GC_SKIP;
    /**
     * Connect timeout in milliseconds, applied by every transport: HttpURLConnection,
     * Socket.connect, and the per-thread DefaultHttpClient parameters.
     */
    public static final int CONN_TIMEOUT = 10000;
	/**
	 * Default read timeout for the image loaders and the short text overloads; the other methods
	 * take their own timeout.
	 */
	public static final int READ_TIMEOUT = 20000;
	/**
	 * Read timeout used by the getCookieApache helpers.
	 */
	public static final int	CMD_READ_TIMEOUT = 10000;
	/**
	 * Called once before each decode in readBitmapFromInputStream, so System.gc() runs on every
	 * SYSTEM_GC_SKIP-th decode across all threads rather than on each one.
	 */
	static void systemGcIfNeeded() {
        _systemGcSkip--;
        if (_systemGcSkip <= 0) {
            _systemGcSkip = SYSTEM_GC_SKIP;
            System.gc();
        }
	}
	/**
	 * Hook applied to the extracted JPEG bytes before decoding. It may return a replacement array,
	 * or null to make readBitmapFromInputStream return null. Only the HttpURLConnection loader
	 * forwards a caller's instance; the other loaders pass null.
	 */
	public static  interface BitmapPreDecoder {
	    byte[] preDecode(byte[] data);
	}
    /**
     * Extracts the first JPEG from the stream with ResourceUtils, optionally closes the stream,
     * applies preDecoder, then decodes the bytes with the cached Options for iSubSample while
     * holding the class monitor. Returns null when no image bytes were found, when preDecoder
     * returns null, when decoding fails or when decoding runs out of memory, because that error is
     * caught here. iSubSample must index _gScaleDownOptions, so it must be 0 to 9.
     */
    public static Bitmap readBitmapFromInputStream(
            InputStream is,
            boolean bCloseOnRead,
            int iSubSample,
            byte[] bytesHeaderChunkLength,
            BitmapPreDecoder preDecoder,
            int maxSize)
    throws Exception {
        Bitmap output = null;
        // Chooses the read cap. A maxSize of -1, as passed for an unknown content length, becomes
        // 2097152. A content length of 50000 caps the read at 50000 bytes.
        byte[] arrImage = ResourceUtils.readFirstJpegFromInputStream(is, maxSize < 0 ? MAX_IMAGE_SIZE : maxSize, bytesHeaderChunkLength);
        // The image is now held in arrImage, so the stream can be closed before the decode.
        if (bCloseOnRead) {
            CloseUtils.close(is);
        }
        // preDecoder runs only on a non-null array, and its result replaces the array, including a
        // null result.
        if ((arrImage != null) && (preDecoder != null))  {
            arrImage = preDecoder.preDecode(arrImage);
        }
        if (arrImage != null) {
            boolean bWipe = false;
            // Counted before taking the lock, so the collection runs outside the decode monitor.
            systemGcIfNeeded();
            // WebCamUtils.class is also the monitor of the static synchronized
            // deinterlaceByScalingUpVertically, so decodes and that method also exclude each
            // other.
            synchronized (WebCamUtils.class) { // only one decode at a time
                // The Options object is cached and shared for each iSubSample value; in this
                // method it is used only while the class monitor is held.
                BitmapFactory.Options options = getScaleDownOptions(iSubSample);
                try {
                    output = BitmapFactory.decodeByteArray(arrImage, 0, arrImage.length, options);
                    // The array is wiped only when a bitmap was produced; a plain decode failure
                    // (null result) leaves it untouched.
                    bWipe = (null != output);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError, LastBitmapCache.clearCache() is called and a collection
                    // is forced. The error is logged, not rethrown, so the method returns null.
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(LOG_TAG, "OutOfMemoryError", e);
                    bWipe = true;
                }
        
                if (bWipe) {
                    // Zeroes at most the first 1024 bytes. An 800-byte array is cleared entirely,
                    // while a 50000-byte array keeps bytes 1024 to 49999.
                    Arrays.fill(arrImage, 0, Math.min(1024, arrImage.length), (byte)0);
                }
            }
        }
        return output;
    }
    /**
     * Header-peeking overload. When bytesHeaderChunkLength is non-null, it reads up to 128 bytes,
     * looks for a "…ength: N" decimal value to use as the size cap, rewinds, and may skip past
     * that header before delegating. The stream must support mark/reset, which is why the
     * doForUrlContent* methods wrap their streams in BufferedInputStream. It returns null if the
     * stream is already at its end.
     */
    public static Bitmap readBitmapFromInputStream(
            InputStream is,
            boolean bCloseOnRead,
            int iSubSample,
            byte[] bytesHeaderChunkLength,
            BitmapPreDecoder preDecoder)
    throws Exception {
        int iMaxSize = MAX_IMAGE_SIZE;
        if (bytesHeaderChunkLength != null) {
            // peek at the chunk header for a "Length: " value to limit the image size
            byte[] buf = ResourceUtils.getReadBuf();
            // The 128-byte read limit matches the peek size, so reset() can return to this point.
            is.mark(128);
            // A single read, which may return fewer than 128 bytes; only what it returns is
            // searched.
            int iRead = is.read(buf, 0, 128);
            if (iRead < 0) {
                return null;
            }
            int iStart = 0;
            try {
                String strHeader = new String(buf, 0, iRead);
                if (strHeader != null) {
                    // Dropping the first letter lets both "Length: " and "length: " match. A match
                    // at offset 0 is not used, because the test is > 0.
                    iStart = strHeader.indexOf("ength: ");
                    if (iStart > 0) {
                        iStart += "ength: ".length();
                        int iLength = 0;
                        // Accumulates decimal digits until the first non-digit. For
                        // "Content-Length: 4821\r\n", iLength becomes 4821 and iStart ends one
                        // past the '\r', at the '\n'. If the digits reach the end of the 128
                        // bytes, charAt throws, the catch below swallows it and iMaxSize is left
                        // unchanged.
                        char c = strHeader.charAt(iStart++);
                        while ((c >= '0') && (c <= '9')) {
                            iLength *= 10;
                            c -= '0';
                            iLength += c;
                            c = strHeader.charAt(iStart++);
                        }
                        // A zero value, or no digits at all, keeps the default cap.
                        if (iLength > 0) {
                            iMaxSize = iLength;
                        }
                    }
                }
            } catch (Exception e) { }
            // Rewinds to the mark so either the full stream or the skip below starts from the
            // original position.
            is.reset();
            // The skip happens only when a value below MAX_IMAGE_SIZE was found. A value at or
            // above it is still passed on as the cap, but the header bytes then stay in the
            // stream. In the 4821 example, everything up to and including the '\r' is skipped.
            if (iMaxSize < MAX_IMAGE_SIZE) {
                is.skip(iStart);
            }
        }
        // The six-argument overload receives bytesHeaderChunkLength unchanged, for ResourceUtils
        // to use.
        return readBitmapFromInputStream(
                is,
                bCloseOnRead,
                iSubSample,
                bytesHeaderChunkLength,
                preDecoder,
                iMaxSize);
    }
    /**
     * Opens and connects an HttpURLConnection with the connect timeout, the given read timeout, a
     * fixed browser-style User-Agent, a Referer equal to the URL, the caller's headers and
     * optional Basic authentication. Connection errors surface as IOException. The caller owns the
     * returned connection and must disconnect it.
     */
    public static HttpURLConnection createHttpURLConnection(
            String strUrl,
            String strUsername,
            String strPassword,
            List<Header> requestHeaders,
            int iReadTimeoutMillis)
    throws IOException {
        URL url = new URL(strUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(iReadTimeoutMillis);
        conn.setRequestProperty(
                "User-Agent",
                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)");
        conn.setRequestProperty("Referer", strUrl);

        // Caller headers are applied after the defaults, and setRequestProperty replaces values,
        // so a caller-supplied User-Agent or Referer wins.
        if (requestHeaders != null) {
            for (Header h : requestHeaders) {
                conn.setRequestProperty(h.getName(), h.getValue());
            }
        }
        // Authentication is added only when the username has a non-whitespace character.
        // PASS_BLANK_USERNAME is the way to send an empty user name, giving credentials of the
        // form ":password". A null password is sent as empty.
        if ((strUsername != null) && (strUsername.trim().length() > 0)) {
            if (PASS_BLANK_USERNAME.equals(strUsername)) {
                strUsername = "";
            }
            if (strPassword == null) {
                strPassword = "";
            }
            String strAuth = new StringBuilder()
            .append(EncodingUtils.decodeVar(strUsername))
            .append(":")
            .append(EncodingUtils.decodeVar(strPassword))
            .toString();
            // The "user:password" text is turned into bytes with the platform default charset and
            // then base64-encoded for the Basic scheme.
            strAuth = EncodingUtils.base64Encode(strAuth.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + strAuth);
        }
        conn.connect();
        return conn;
    }
    /**
     * Carries a body stream and its content length (-1 when unknown) to a handler. Each thread has
     * one instance, refilled by getUrlResponse, and the stream is closed when the doForUrlContent*
     * call returns, so it is valid only inside notifySuccess.
     */
    public static class UrlResponse {
        UrlResponse() {}
        InputStream _is;
        int _contentLength;
        /**
         * Called only through getUrlResponse, which overwrites both fields on each request.
         */
        void set(
                InputStream is,
                int contentLength) {
            _is = is;
            _contentLength = contentLength;
        }
        public InputStream getInputStream() { return _is; }
        public int getContentLength() { return _contentLength; }
    }
    /**
     * Runs a GET through createHttpURLConnection and calls the handler on the same thread before
     * returning. If notifySuccess throws, the exception is caught below, so notifyFailure is
     * called too, and an exception from notifyFailure is only logged. The stream is closed and the
     * connection disconnected afterwards, so the handler must finish reading inside notifySuccess.
     */
    public static void doForUrlContent(
            String strUrl,
            String strUsername,
            String strPassword,
            AsyncCallbackInterface<UrlResponse> handler,
            List<Header> requestHeaders,
            int iReadTimeoutMillis) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = createHttpURLConnection(
                    strUrl,
                    strUsername,
                    strPassword,
                    requestHeaders,
                    iReadTimeoutMillis);
            is = conn.getInputStream();
            // Buffering provides mark/reset for the header-peeking readBitmapFromInputStream
            // overload.
            if (!is.markSupported()) {
                is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
            }
            // getContentLength gives -1 when the server sends no length, and the loaders then fall
            // back to their default caps.
            UrlResponse urlResponse = getUrlResponse(is, conn.getContentLength());
            handler.notifySuccess(urlResponse);
        } catch (Exception e) {
            Log.d(LOG_TAG, "failed to get content from url: " + strUrl, e);
            try {
                handler.notifyFailure(e);
            } catch (Exception x) {
                Log.d(LOG_TAG, "notifyFailure exceptioned", x);
            }
        }
        // Cleanup runs only if a connection was created. Any failure before that has already been
        // reported through notifyFailure.
        if (conn != null) {
            CloseUtils.close(is);
            try { conn.disconnect(); } catch (Exception e) {}
        }
    }
    /**
     * Fetches one JPEG frame through HttpURLConnection, using READ_TIMEOUT and the response
     * content length as the size cap. Returns null on any connection, read or decode failure;
     * failures are only logged.
     */
    public static Bitmap loadWebCamBitmap(
            final String strUrl,
            String strUsername,
            String strPassword,
            final int iSubSample,
            final byte[] bytesHeaderChunkLength,
            List<Header> requestHeaders,
            final BitmapPreDecoder preDecoder) {
        // The thread's holder is cleared first, so a failed fetch returns null instead of the
        // bitmap left from this thread's previous call.
        final Ptr<Bitmap> output = getPtrBitmap();
        doForUrlContent(
                strUrl,
                strUsername,
                strPassword,
                new AsyncCallbackInterface<UrlResponse>() {
                    // Failures leave the holder empty, so null is returned.
                    @Override    public void notifyFailure(Throwable t) { }
                    @Override
                    public void notifySuccess(UrlResponse urlResponse) {
                        final InputStream is = urlResponse._is;
                        try {
                            // The six-argument overload is used, so no "Length:" peek happens
                            // here; bytesHeaderChunkLength goes straight to ResourceUtils. A
                            // content length of -1 becomes the MAX_IMAGE_SIZE cap.
                            Bitmap b = readBitmapFromInputStream(is, true, iSubSample, bytesHeaderChunkLength, preDecoder, urlResponse._contentLength);
                            if (null == b) {
                                Log.d(LOG_TAG, "failed to decode image from url: " + strUrl);
                            } else {
                                output.set(b);
                            }
                        } catch (OutOfMemoryError e) {
                            LastBitmapCache.clearCache();
                            System.gc();
                            Log.e(LOG_TAG, "OutOfMemoryError", e);
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "failed to parse image from url: " + strUrl, e);
                        }
                    }                
                },
                requestHeaders,
                READ_TIMEOUT);
        // The bitmap, if any, was stored by notifySuccess during the synchronous call above.
        return output.get();
    }
    /**
     * Same as the full loader with no chunk-length bytes, request headers or preDecoder.
     */
    public static Bitmap loadWebCamBitmap(
            String strUrl,
            String strUsername,
            String strPassword,
            int iSubSample) {
        return loadWebCamBitmap(strUrl, strUsername, strPassword, iSubSample, null, null, null);
    }
    /**
     * Reads a response body as text through HttpURLConnection. Returns null if the connection
     * fails, or if reading fails before any text arrives. A read error after some text returns
     * that partial text.
     */
    public static String loadWebCamText(
            String strUrl,
            String strUsername,
            String strPassword,
            List<Header> requestHeaders,
            int iReadTimeoutMillis) {
        final Ptr<String> output = getPtrString();
        doForUrlContent(
                strUrl,
                strUsername,
                strPassword,
                new AsyncCallbackInterface<UrlResponse>() {
                    @Override    public void notifyFailure(Throwable t) { }
                    @Override
                    public void notifySuccess(UrlResponse urlResponse) {
                        final InputStream is = urlResponse._is;
                        int maxSize;
                        // Picks the cap. For example, -1 (no length) gives 102400 characters, and
                        // 350 gives 350.
                        if (urlResponse._contentLength < 0) {
                            maxSize = MAX_TEXT_SIZE;
                        } else {
                            maxSize = urlResponse._contentLength;
                        }
                        // The thread's StringBuilder is reset and reused. The String copied out at
                        // the end is what survives the next call.
                        StringBuilder out = getStringBuilder();
                        try {
                            final byte buffer[] = ResourceUtils.getReadBuf();
                            // The cap is checked only between reads, so the text can exceed it by
                            // less than one buffer length. The loop also ends at end of stream.
                            while (out.length() < maxSize) {
                                int n = is.read(buffer);
                                if (-1 == n) {
                                    break;
                                }
                                if (n > 0) {
                                    final String strText = new String(buffer, 0, n);
                                    out.append(strText);
                                }
                            }
                        } catch (Exception e) {
                            if (out.length() == 0) {
                                out = null;
                            }
                        }
                        if (out != null) {
                            output.set(out.toString());
                        }
                    }                
                },
                requestHeaders,
                iReadTimeoutMillis);
        return output.get();
    }
    /**
     * Uses no extra headers and READ_TIMEOUT.
     */
    public static String loadWebCamText(
            String strUrl,
            String strUsername,
            String strPassword) {
        return loadWebCamText(strUrl, strUsername, strPassword, null, READ_TIMEOUT);
    }
    /**
     * Username sentinel. A blank username turns authentication off, so passing this value instead
     * sends Basic credentials with an empty user name.
     */
    public static final String PASS_BLANK_USERNAME = "PASS_BLANK_USERNAME";
    /**
     * Writes a complete HTTP/1.0 request to a new socket and returns the socket with the response
     * unread. The request is a GET when strPostText is null and a form POST otherwise. The caller
     * owns and must close the socket.
     */
    public static Socket createSocketManual(
            String strUrl,
            String strUsername,
            String strPassword,
            List<Header> requestHeaders,
            int iReadTimeoutMillis,
            String strPostText)
    throws IOException {
        URL url = new URL(strUrl);
        String strIp = url.getHost();
        // getPort() is -1 when the URL has no explicit port, and port 80 is then used.
        int iPort = url.getPort();
        if (iPort < 0) {
            iPort = 80;
        }
        String strPath = url.getPath();
        String strQuery = url.getQuery();
        if ((strQuery != null) && (strQuery.length() > 0)) {
            strPath = strPath + "?" + strQuery;
        }
        
        StringBuilder buf = getStringBuilder();
        buf.append(strPostText == null ? "GET " : "POST ").append(strPath).append(" HTTP/1.0").append("\r\n");
        buf.append(
        "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)")
        .append("\r\n");
        buf.append("Host: ").append(strIp).append(iPort == 80 ? "" : ":" + iPort).append("\r\n");
        buf.append("Accept: */*").append("\r\n");
        // The default Referer is added only when no caller header is named exactly "Referer", and
        // the match is case-sensitive.
        boolean bSetReferer = true;
        if (requestHeaders != null) {
            for (Header h : requestHeaders) {
                final String strKey = h.getName();
                final String strValue= h.getValue();
                buf.append(strKey).append(": ").append(strValue).append("\r\n");
                if ("Referer".equals(strKey)) {
                    bSetReferer = false;
                }
            }
        }
        if (bSetReferer) {
            buf.append("Referer: ").append(strUrl).append("\r\n");
        }
        buf.append("Connection: Keep-Alive").append("\r\n");
        if (strPostText != null) {
            buf.append("Content-Type: application/x-www-form-urlencoded\r\n");
            // Content-Length counts the default-charset bytes of the body, which matches the
            // encoding used when the request is written below.
            buf.append("Content-Length: ").append(strPostText.getBytes().length).append("\r\n");
        }
        // Same Basic credential rules as createHttpURLConnection, including PASS_BLANK_USERNAME
        // and a null password.
        if ((strUsername != null) && (strUsername.trim().length() > 0)) {
            if (PASS_BLANK_USERNAME.equals(strUsername)) {
                strUsername = "";
            }
            if (strPassword == null) {
                strPassword = "";
            }
            String strAuth = new StringBuilder()
            .append(EncodingUtils.decodeVar(strUsername))
            .append(":")
            .append(EncodingUtils.decodeVar(strPassword))
            .toString();
            strAuth = EncodingUtils.base64Encode(strAuth.getBytes());
            buf.append("Authorization: Basic ").append(strAuth).append("\r\n");
        }
        // This empty line ends the header block; any form body follows it directly.
        buf.append("\r\n");
        if (strPostText != null) {
            buf.append(strPostText);
        }
        
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(strIp, iPort), CONN_TIMEOUT);
            // Linger is turned off, and the timeout value given with it has no effect while off.
            s.setSoLinger(false, 1);
            // The read timeout applies to every later read on this socket, including the header
            // read in readResponseHeaders.
            s.setSoTimeout(iReadTimeoutMillis);
            s.setTcpNoDelay(false);
            OutputStream out = s.getOutputStream();
            out.write(buf.toString().getBytes());
            out.flush();
        } catch (IOException e) {
            CloseUtils.close(s);
            throw e;
        }
        return s;
    }
    /**
     * Sends the request built by createSocketManual, reads the response headers, takes
     * Content-Length from them if present and passes the rest of the stream to the handler. The
     * status line is not examined, so the body of any response reaches notifySuccess. The failure
     * reporting and cleanup order are as in doForUrlContent.
     */
    public static void doForUrlContentManual(
            String strUrl,
            String strUsername,
            String strPassword,
            AsyncCallbackInterface<UrlResponse> handler,
            List<Header> requestHeaders,
            int iReadTimeoutMillis,
            String strPostText) {
        InputStream is = null;
        Socket s = null;
        try {
            s = createSocketManual(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, strPostText);
            is = s.getInputStream();
            if (!is.markSupported()) {
                is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
            }
            int length = -1;
            // Null means the stream ended before a blank line; the length then stays -1.
            String responseHeaders = readResponseHeaders(is);
            if (responseHeaders != null) {
                try {
                    // The search is case-sensitive. A match cannot be at 0 because the status line
                    // comes first. For "HTTP/1.0 200 OK\r\nContent-Length: 5120\r\n", the text up
                    // to '\n' is "5120\r", which trims to 5120.
                    int iStart = responseHeaders.indexOf("Content-Length: ");
                    if (iStart > 0) {
                        iStart += "Content-Length: ".length();
                        int iEnd = responseHeaders.indexOf('\n', iStart);
                        String strLength = responseHeaders.substring(iStart, iEnd).trim();
                        length = Integer.parseInt(strLength);
                    }
                } catch (Exception e) { }
            }
            UrlResponse urlResponse = getUrlResponse(is, length);
            handler.notifySuccess(urlResponse);
        } catch (Exception e) {
            Log.d(LOG_TAG, "failed to get content from url: " + strUrl, e);
            try {
                handler.notifyFailure(e);
            } catch (Exception x) {
                Log.d(LOG_TAG, "notifyFailure exceptioned", x);
            }
        }
        // The stream and the socket are closed only when a socket was created.
        if (s != null) {
            CloseUtils.close(is);
            try { s.close(); } catch (Exception e) {}
        }
    }
    /**
     * Reads one byte at a time until a blank line, so the stream is left at the first body byte.
     * The reading stops early if ResourceUtils.getReadBuf() fills up first, and the rest of the
     * headers then stay in the stream. Returns the bytes read, line ends included, as a
     * default-charset String, or null if the stream ends first. IOExceptions are logged and
     * rethrown.
     */
    static protected String readResponseHeaders(InputStream is)
    throws IOException {
        final byte[] headers = ResourceUtils.getReadBuf();
        headers[0] = 0;
        int iConsecutiveReturnsFound = 0;
        try {
            int iRead;
            int iIndex = 0;
            // read until an empty line ends the headers ('\r' is ignored)
            while((iIndex < headers.length) && (iConsecutiveReturnsFound < 2)) {
                iRead = is.read();
                if (-1 == iRead) {
                    Log.d(LOG_TAG, "failed to read response headers");
                    return null;
                }
                headers[iIndex++] = (byte)iRead;
                if (iRead == '\r') continue;
                if (iRead == '\n') {
                    iConsecutiveReturnsFound++;
                    continue;
                }
                if (iRead == 0) {
                    iConsecutiveReturnsFound++;
                    continue;
                }
                iConsecutiveReturnsFound = 0;
            }
            // The String is copied out of the read buffer, so later reuse of that buffer does not
            // change the result.
            return new String(headers, 0, iIndex);
        } catch (IOException e) {
            Log.d(LOG_TAG, "failed to read response headers", e);
            throw e;
        }
    }
    /**
     * Fetches one JPEG frame over a raw socket GET, using the parsed Content-Length as the cap and
     * READ_TIMEOUT. No preDecoder is applied. Returns null on failure.
     */
    public static Bitmap loadWebCamBitmapManual(
            String strUrl,
            String strUsername,
            String strPassword,
            final int iSubSample,
            final byte[] bytesHeaderChunkLength,
            List<Header> requestHeaders) {
        // Cleared so that a failed request yields null rather than this thread's previous bitmap.
        final Ptr<Bitmap> output = getPtrBitmap();
        doForUrlContentManual(
                strUrl,
                strUsername,
                strPassword,
                new AsyncCallbackInterface<UrlResponse>() {
                    @Override    public void notifyFailure(Throwable t) { }
                    @Override
                    public void notifySuccess(UrlResponse urlResponse) {
                        try {
                            Bitmap b = readBitmapFromInputStream(
                                    urlResponse._is,
                                    true,
                                    iSubSample,
                                    bytesHeaderChunkLength,
                                    null,
                                    urlResponse._contentLength);
                            if (null == b) {
                                Log.d(LOG_TAG, "failed to decode image from url: " + strUrl);
                            } else {
                                output.set(b);
                            }
                        } catch (OutOfMemoryError e) {
                            LastBitmapCache.clearCache();
                            System.gc();
                            Log.e(LOG_TAG, "OutOfMemoryError", e);
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "failed to parse image from url: " + strUrl, e);
                        }
                    }                
                },
                requestHeaders,
                READ_TIMEOUT,
                null);
        return output.get();
    }
    /**
     * Uses no chunk-length bytes and no extra request headers.
     */
    public static Bitmap loadWebCamBitmapManual(
            String strUrl,
            String strUsername,
            String strPassword,
            int iSubSample) {
        return loadWebCamBitmapManual(strUrl, strUsername, strPassword, iSubSample, null, null);
    }
    /**
     * Raw-socket GET of a text body with no caller headers. The cap and partial-text rules are the
     * same as in loadWebCamText.
     */
    public static String loadWebCamTextManual(
            String strUrl,
            String strUsername,
            String strPassword,
            int iReadTimeoutMillis) {
        final Ptr<String> output = getPtrString();
        doForUrlContentManual(
                strUrl,
                strUsername,
                strPassword,
                new AsyncCallbackInterface<UrlResponse>() {
                    @Override    public void notifyFailure(Throwable t) { }
                    @Override
                    public void notifySuccess(UrlResponse urlResponse) {
                        final InputStream is = urlResponse._is;
                        int maxSize;
                        if (urlResponse._contentLength < 0) {
                            maxSize = MAX_TEXT_SIZE;
                        } else {
                            maxSize = urlResponse._contentLength;
                        }
                        StringBuilder out = getStringBuilder();
                        try {
                            final byte buffer[] = ResourceUtils.getReadBuf();
                            while (out.length() < maxSize) {
                                final int n = is.read(buffer);
                                if (-1 == n) {
                                    break;
                                }
                                if (n > 0) {
                                    final String strText = new String(buffer, 0, n);
                                    out.append(strText);
                                }
                            }
                        } catch (Exception e) {
                            if (out.length() == 0) {
                                out = null;
                            }
                        }
                        if (out != null) {
                            output.set(out.toString());
                        }
                    }                
                },
                null,
                iReadTimeoutMillis,
                null);
        return output.get();
    }
    /**
     * Raw-socket POST that sends strPostText as an x-www-form-urlencoded body and returns the
     * response text. The cap comes from Content-Length or falls back to MAX_TEXT_SIZE. Returns
     * null if nothing could be read.
     */
    public static String postWebCamTextManual(
            String strUrl,
            String strUsername,
            String strPassword,
            List<Header> requestHeaders,
            int iReadTimeoutMillis,
            String strPostText) {
        final Ptr<String> output = getPtrString();
        doForUrlContentManual(
                strUrl,
                strUsername,
                strPassword,
                new AsyncCallbackInterface<UrlResponse>() {
                    @Override    public void notifyFailure(Throwable t) { }
                    @Override
                    public void notifySuccess(UrlResponse urlResponse) {
                        final InputStream is = urlResponse._is;
                        int maxSize;
                        if (urlResponse._contentLength < 0) {
                            maxSize = MAX_TEXT_SIZE;
                        } else {
                            maxSize = urlResponse._contentLength;
                        }
                        StringBuilder out = getStringBuilder();
                        try {
                            final byte buffer[] = ResourceUtils.getReadBuf();
                            while (out.length() < maxSize) {
                                final int n = is.read(buffer);
                                if (-1 == n) {
                                    break;
                                }
                                if (n > 0) {
                                    final String strText = new String(buffer, 0, n);
                                    out.append(strText);
                                }
                            }
                        } catch (Exception e) {
                            if (out.length() == 0) {
                                out = null;
                            }
                        }
                        if (out != null) {
                            output.set(out.toString());
                        }
                    }                
                },
                requestHeaders,
                iReadTimeoutMillis,
                strPostText);
        return output.get();
    }
    /**
     * Sends no extra request headers.
     */
    public static String postWebCamTextManual(
            String strUrl,
            String strUsername,
            String strPassword,
            int iReadTimeoutMillis,
            String strPostText) {
        return postWebCamTextManual(strUrl, strUsername, strPassword, null, iReadTimeoutMillis, strPostText);
    }
    
    
    /**
     * Returns this thread's DefaultHttpClient, creating it on first use or after
     * shutdownHttpClients cleared it. All HttpClient GETs and POSTs on the thread share this
     * client, along with its connection pool and any credentials set on it.
     */
    public static DefaultHttpClient getDefaultHttpClient() {
    	final ThreadLocalStruct struct = (ThreadLocalStruct)_threadLocal.get();
    	if (struct.httpClient == null) {
    		struct.httpClient = new DefaultHttpClient();
    		// Re-registers the struct after shutdownHttpClients emptied the queue; the contains
    		// check prevents a second entry.
    		if (!g_allThreadStructs.contains(struct)) {
    			g_allThreadStructs.add(struct);
    		}
    		struct.httpClient.getParams().setParameter("http.connection.timeout", CONN_TIMEOUT);
    	}
        return struct.httpClient;
    }
    /**
     * Every thread's struct is added here when it is created, so shutdownHttpClients can reach
     * clients owned by other threads. The concurrent queue allows that cross-thread iteration.
     */
    static ConcurrentLinkedQueue<ThreadLocalStruct> g_allThreadStructs = new ConcurrentLinkedQueue<WebCamUtils.ThreadLocalStruct>();
	/**
	 * Shuts down the connection manager of every registered client, one by one, logging failures.
	 * It then clears each client field and empties the registry. Later calls on any thread build a
	 * fresh client through getDefaultHttpClient.
	 */
	public static void shutdownHttpClients() {
		for (ThreadLocalStruct struct : g_allThreadStructs) {
			if (struct.httpClient != null) {
				try {
					struct.httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Log.e(LOG_TAG, "httpclient shutdown failed", e);
				}
				struct.httpClient = null;
			}
		}
		g_allThreadStructs.clear();
	}
    /**
     * Per-thread scratch state, so concurrent threads never share a result holder, builder,
     * response or client.
     */
    static class ThreadLocalStruct {
    	DefaultHttpClient httpClient;
    	Ptr<Bitmap> ptrBitmap;
    	Ptr<String>ptrString;
    	StringBuilder stringBuilder;
    	UrlResponse urlResponse;
    }
    /**
     * Creates and registers a thread's struct the first time that thread calls _threadLocal.get().
     */
    private static ThreadLocal _threadLocal = new ThreadLocal() {
        protected synchronized Object initialValue() {
        	final ThreadLocalStruct struct = new ThreadLocalStruct();
        	g_allThreadStructs.add(struct);
        	struct.ptrBitmap = new Ptr<Bitmap>();
        	struct.ptrString = new Ptr<String>();
        	struct.stringBuilder = new StringBuilder();
        	struct.urlResponse = new UrlResponse();
        	return struct;
        }
    };
	/**
	 * Clears and returns the thread's single bitmap holder. Each call on the same thread returns
	 * the same object, so a caller must read it before the next load on that thread.
	 */
	public static Ptr<Bitmap> getPtrBitmap() {
		Ptr<Bitmap> output = ((ThreadLocalStruct)_threadLocal.get()).ptrBitmap;
		output.clear();
		return output;
	}
	/**
	 * Same reuse rule as getPtrBitmap, for the text result holder.
	 */
	public static Ptr<String> getPtrString() {
		Ptr<String> output = ((ThreadLocalStruct)_threadLocal.get()).ptrString;
		output.clear();
		return output;
	}
	/**
	 * Empties and returns the thread's shared builder; its content is lost at the next call on
	 * that thread.
	 */
	public static StringBuilder getStringBuilder() {
		StringBuilder output = ((ThreadLocalStruct)_threadLocal.get()).stringBuilder;
		output.setLength(0);
		return output;
	}
	/**
	 * Overwrites and returns the thread's single UrlResponse; the previous stream and length are
	 * replaced.
	 */
	public static UrlResponse getUrlResponse(
		InputStream is,
		int contentLength) {
		UrlResponse output = ((ThreadLocalStruct)_threadLocal.get()).urlResponse; 
		output.set(is, contentLength);
		return output;
	}
	/**
	 * Built on the first Digest request and reused afterwards. It registers the Basic and Digest
	 * scheme factories under their own scheme names.
	 */
	static AuthSchemeRegistry g_authRegistry;
	static AuthScope g_authScope;
	/**
	 * Runs an HttpClient GET on the thread's client. It sets a browser-style User-Agent, the given
	 * Referer, a per-request socket timeout and, for a non-blank username, a preset Basic
	 * Authorization header, then applies the caller's headers. If responseHeaders is given, every
	 * response header is appended to it. The status code is not checked, and the caller must
	 * consume and close the entity content.
	 */
	public static HttpResponse createSocketInputStreamApache(
			String strUrl,
			String strUsername,
			String strPassword,
			List<Header> requestHeaders,
			int iReadTimeoutMillis,
			String strReferer,
			List<Header> responseHeaders)
	throws ClientProtocolException, IOException {
		HttpClient httpClient = getDefaultHttpClient();
		HttpGet method = new HttpGet(strUrl);
		method.setHeader(
	            "User-Agent",
	            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)");
		method.setHeader("Referer", strReferer);
		// This request-level parameter sets the read timeout for this request only; the client's
		// connect timeout still applies.
		method.getParams().setParameter("http.socket.timeout", iReadTimeoutMillis);
		if ((strUsername != null) && (strUsername.trim().length() > 0)) {
			if (PASS_BLANK_USERNAME.equals(strUsername)) {
				strUsername = "";
			}
			if (strPassword == null) {
				strPassword = "";
			}
			String strAuth = new StringBuilder()
			.append(EncodingUtils.decodeVar(strUsername))
			.append(":")
			.append(EncodingUtils.decodeVar(strPassword))
			.toString();
			strAuth = EncodingUtils.base64Encode(strAuth.getBytes());
			method.setHeader("Authorization", "Basic " + strAuth);
		}
		if (requestHeaders != null) {
			for (Header header : requestHeaders) {
				// setHeader replaces an existing header with the same name, so caller headers
				// override User-Agent, Referer or Authorization.
				method.setHeader(header);
			}
		}
		final HttpResponse response = httpClient.execute(method);
		// Headers are appended, not replaced, so any earlier contents of the list are kept.
		if (responseHeaders != null) {
			for (Header h : response.getAllHeaders()) {
				responseHeaders.add(h);
			}
		}
		return response;
	}
	/**
	 * HttpClient counterpart of doForUrlContent. It wraps the entity stream for mark/reset and
	 * passes the entity length to the handler, then closes only the stream, leaving the per-thread
	 * client open. The rules for notifySuccess, notifyFailure and logging are the same.
	 */
	public static void doForUrlContentApache(
			final String strUrl,
			final String strUsername,
			final String strPassword,
			final List<Header> requestHeaders,
			final List<Header> responseHeaders,
			AsyncCallbackInterface<UrlResponse> handler,
			int iReadTimeoutMillis,
			final String strReferer) {
		InputStream is = null;
		try {
			final HttpResponse response = createSocketInputStreamApache(
					strUrl,
					strUsername,
					strPassword,
					requestHeaders,
					iReadTimeoutMillis,
					strReferer,
					responseHeaders);
			is = response.getEntity().getContent();
			if (!is.markSupported()) {
				is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
			}
			// The long length is cast to int. The unknown value -1 stays -1, and an ordinary
			// length such as 48213 is passed unchanged.
			UrlResponse urlResponse = getUrlResponse(is, (int)response.getEntity().getContentLength());
			handler.notifySuccess(urlResponse);
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to get content from url: " + strUrl, e);
			try {
				handler.notifyFailure(e);
			} catch (Exception x) {
				Log.d(LOG_TAG, "notifyFailure exceptioned", x);
			}
		}
		if (is != null)
		{
			try{is.close();}catch ( Exception ignored ){}		}
	}
	/**
	 * Fetches one JPEG frame through the preset-Basic HttpClient GET, with READ_TIMEOUT and the
	 * entity length as the cap. Returns null on failure.
	 */
	public static Bitmap loadWebCamBitmapApache(
            final String strUrl,
            String strUsername,
            String strPassword,
            final int iSubSample,
            final byte[] bytesHeaderChunkLength,
			String strReferer,
            List<Header> requestHeaders) {
        final Ptr<Bitmap> output = getPtrBitmap();
        doForUrlContentApache(
                strUrl,
                strUsername,
                strPassword,
                requestHeaders,
                null,
                new AsyncCallbackInterface<UrlResponse>() {
                    @Override    public void notifyFailure(Throwable t) { }
                    @Override
                    public void notifySuccess(UrlResponse urlResponse) {
                        final InputStream is = urlResponse._is;
                        try {
                            Bitmap b = readBitmapFromInputStream(is, true, iSubSample, bytesHeaderChunkLength, null, urlResponse._contentLength);
                            if (null == b) {
                                Log.d(LOG_TAG, "failed to decode image from url: " + strUrl);
                            } else {
                                output.set(b);
                            }
                        } catch (OutOfMemoryError e) {
                            LastBitmapCache.clearCache();
                            System.gc();
                            Log.e(LOG_TAG, "OutOfMemoryError", e);
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "failed to parse image from url: " + strUrl, e);
                        }
                    }                
                },
                READ_TIMEOUT,
                strReferer);
        return output.get();
    }
    /**
     * Uses the URL itself as the Referer, with no chunk-length bytes or extra headers.
     */
    public static Bitmap loadWebCamBitmapApache(
            String strUrl,
            String strUsername,
            String strPassword,
            int iSubSample) {
        return loadWebCamBitmapApache(strUrl, strUsername, strPassword, iSubSample, null, strUrl, null);
    }
	/**
	 * Text GET through the preset-Basic HttpClient path. responseHeaders is filled once execute
	 * succeeds, even if reading the body later fails. The cap and partial-text rules are the same
	 * as in loadWebCamText.
	 */
	public static String loadWebCamTextApache(
			String strUrl,
			String strUsername,
			String strPassword,
			int iReadTimeoutMillis,
			String strReferer,
			List<Header> requestHeaders,
			List<Header> responseHeaders) {
		final Ptr<String> output = getPtrString();
		doForUrlContentApache(
				strUrl,
				strUsername,
				strPassword,
				requestHeaders,
				responseHeaders,
				new AsyncCallbackInterface<UrlResponse>() {
					@Override
					public void notifyFailure(Throwable t) {}

					@Override
					public void notifySuccess(UrlResponse urlResponse) {
						final InputStream is = urlResponse._is;
						int maxSize;
						if (urlResponse._contentLength < 0) {
							maxSize = MAX_TEXT_SIZE;
						} else {
							maxSize = urlResponse._contentLength;
						}
						StringBuilder out = getStringBuilder();
						try {
							final byte buffer[] = ResourceUtils.getReadBuf();
							while (out.length() < maxSize) {
								final int n = is.read(buffer);
								if (-1 == n) {
									break;
								}
								if (n > 0) {
									final String strText = new String(buffer, 0, n);
									out.append(strText);
								}
							}
						} catch (Exception e) {
							if (out.length() == 0) {
								out = null;
							}
						}
						if (out != null) {
							output.set(out.toString());
						}
					}
				},
				iReadTimeoutMillis,
				strReferer);
		return output.get();
	}
    /**
     * Uses the URL as the Referer and collects no headers.
     */
    public static String loadWebCamTextApache(
            String strUrl,
            String strUsername,
            String strPassword,
            int iReadTimeoutMillis) {
        return loadWebCamTextApache(strUrl, strUsername, strPassword, iReadTimeoutMillis, strUrl, null, null);
    }
	/**
	 * Like createSocketInputStreamApache, but instead of a preset header it installs Basic and
	 * Digest schemes and a credentials provider on the thread's client, so HttpClient answers the
	 * server's challenge. The schemes and credentials stay on that shared client and also apply to
	 * later requests from this thread, until they are replaced or the clients are shut down.
	 */
	public static HttpResponse createSocketInputStreamDigest(
			String strUrl,
			String strUsername,
			String strPassword,
			List<Header> requestHeaders,
			int iReadTimeoutMillis,
			String strReferer,
			List<Header> responseHeaders)
	throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = getDefaultHttpClient();
		HttpGet method = new HttpGet(strUrl);
		method.setHeader(
	            "User-Agent",
	            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)");
		method.setHeader("Referer", strReferer);
		method.getParams().setParameter("http.socket.timeout", iReadTimeoutMillis);
		if (g_authRegistry == null) {
			AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();
	        BasicScheme basicScheme = new BasicScheme();    
	        authRegistry.register(basicScheme.getSchemeName(), new BasicSchemeFactory());
	        DigestScheme digestScheme = new DigestScheme();    
	        authRegistry.register(digestScheme.getSchemeName(), new DigestSchemeFactory());
	        g_authRegistry = authRegistry;
	        g_authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
		}
		// The username rules match the other transports: a blank name sets no credentials,
		// PASS_BLANK_USERNAME becomes an empty name, and a null password becomes empty.
		if ((strUsername != null) && (strUsername.trim().length() > 0)) {
			if (PASS_BLANK_USERNAME.equals(strUsername)) {
				strUsername = "";
			}
			if (strPassword == null) {
				strPassword = "";
			}
			httpClient.setAuthSchemes(g_authRegistry);
	        httpClient.setCredentialsProvider(new BasicCredentialsProvider());
	        // The credentials are scoped to the URL's host and port. A URL without an explicit
	        // port gives -1, which AuthScope treats as any port.
	        httpClient.getCredentialsProvider().setCredentials(new AuthScope(method.getURI().getHost(), method.getURI().getPort()), new UsernamePasswordCredentials(strUsername, strPassword));
		}
		if (requestHeaders != null) {
			for (Header header : requestHeaders) {
				method.setHeader(header);
			}
		}
		final HttpResponse response = httpClient.execute(method);
		if (responseHeaders != null) {
			for (Header h : response.getAllHeaders()) {
				responseHeaders.add(h);
			}
		}
		return response;
	}
	/**
	 * Digest counterpart of doForUrlContentApache, with the same buffering, length handling,
	 * callback rules and stream-only cleanup.
	 */
	public static void doForUrlContentDigest(
			final String strUrl,
			final String strUsername,
			final String strPassword,
			final List<Header> requestHeaders,
			final List<Header> responseHeaders,
			AsyncCallbackInterface<UrlResponse> handler,
			int iReadTimeoutMillis,
			final String strReferer) {
		InputStream is = null;
		try {
			final HttpResponse response = createSocketInputStreamDigest(
					strUrl,
					strUsername,
					strPassword,
					requestHeaders,
					iReadTimeoutMillis,
					strReferer,
					responseHeaders);
			is = response.getEntity().getContent();
			if (!is.markSupported()) {
				is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
			}
			UrlResponse urlResponse = getUrlResponse(is, (int)response.getEntity().getContentLength());
			handler.notifySuccess(urlResponse);
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to get content from url: " + strUrl, e);
			try {
				handler.notifyFailure(e);
			} catch (Exception x) {
				Log.d(LOG_TAG, "notifyFailure exceptioned", x);
			}
		}
		if (is != null)
		{
			try{is.close();}catch ( Exception ignored ){}		}
	}
	/**
	 * Fetches one JPEG frame with challenge-based Basic/Digest authentication, READ_TIMEOUT and
	 * the entity length as the cap. Returns null on failure.
	 */
	public static Bitmap loadWebCamBitmapDigest(
            final String strUrl,
            String strUsername,
            String strPassword,
            final int iSubSample,
            final byte[] bytesHeaderChunkLength,
			String strReferer,
            List<Header> requestHeaders) {
		final Ptr<Bitmap> output = getPtrBitmap();
		doForUrlContentDigest(
	            strUrl,
	            strUsername,
	            strPassword,
	            requestHeaders,
	            null,
	            new AsyncCallbackInterface<UrlResponse>() {
	                @Override    public void notifyFailure(Throwable t) { }
	                @Override
	                public void notifySuccess(UrlResponse urlResponse) {
	                    final InputStream is = urlResponse._is;
	                    try {
	                        Bitmap b = readBitmapFromInputStream(is, true, iSubSample, bytesHeaderChunkLength, null, urlResponse._contentLength);
	                        if (null == b) {
	                            Log.d(LOG_TAG, "failed to decode image from url: " + strUrl);
	                        } else {
	                            output.set(b);
	                        }
	                    } catch (OutOfMemoryError e) {
	                        LastBitmapCache.clearCache();
	                        System.gc();
	                        Log.e(LOG_TAG, "OutOfMemoryError", e);
	                    } catch (Exception e) {
	                        Log.d(LOG_TAG, "failed to parse image from url: " + strUrl, e);
	                    }
	                }                
	            },
	            READ_TIMEOUT,
	            strReferer);
		return output.get();
	}
    /**
     * Uses the URL as the Referer, with no chunk-length bytes or extra headers.
     */
    public static Bitmap loadWebCamBitmapDigest(
            String strUrl,
            String strUsername,
            String strPassword,
            int iSubSample) {
    	return loadWebCamBitmapDigest(strUrl, strUsername, strPassword, iSubSample, null, strUrl, null);
	}
	/**
	 * Text GET with challenge-based authentication. Headers are collected as in
	 * loadWebCamTextApache, and the cap and partial-text rules are the same as in loadWebCamText.
	 */
	public static String loadWebCamTextDigest(
			String strUrl,
			String strUsername,
			String strPassword,
			int iReadTimeoutMillis,
			String strReferer,
			List<Header> requestHeaders,
			List<Header> responseHeaders) {
		final Ptr<String> output = getPtrString();
		doForUrlContentDigest(
				strUrl,
				strUsername,
				strPassword,
				requestHeaders,
				responseHeaders,
				new AsyncCallbackInterface<UrlResponse>() {
					@Override
					public void notifyFailure(Throwable t) {}

					@Override
					public void notifySuccess(UrlResponse urlResponse) {
						final InputStream is = urlResponse._is;
						int maxSize;
						if (urlResponse._contentLength < 0) {
							maxSize = MAX_TEXT_SIZE;
						} else {
							maxSize = urlResponse._contentLength;
						}
						StringBuilder out = getStringBuilder();
						try {
							final byte buffer[] = ResourceUtils.getReadBuf();
							while (out.length() < maxSize) {
								final int n = is.read(buffer);
								if (-1 == n) {
									break;
								}
								if (n > 0) {
									final String strText = new String(buffer, 0, n);
									out.append(strText);
								}
							}
						} catch (Exception e) {
							if (out.length() == 0) {
								out = null;
							}
						}
						if (out != null) {
							output.set(out.toString());
						}
					}
				},
				iReadTimeoutMillis,
				strReferer);
		return output.get();
	}
    /**
     * Uses the URL as the Referer and collects no headers.
     */
    public static String loadWebCamTextDigest(
            String strUrl,
            String strUsername,
            String strPassword,
            int iReadTimeoutMillis) {
        return loadWebCamTextDigest(strUrl, strUsername, strPassword, iReadTimeoutMillis, strUrl, null, null);
    }
	/**
	 * Sends hashParams as a UTF-8 url-encoded form POST on the thread's HttpClient and passes the
	 * raw entity stream to the handler, without buffering or a length. Response headers are
	 * appended to responseHeaders, and the stream is closed after the handler returns. The
	 * callback rules are the same as in doForUrlContent.
	 */
	public static void postForUrlContentApache(
			final String strUrl,
			HashMap<String, String>hashParams,
			final List<Header> requestHeaders,
			final List<Header> responseHeaders,
			AsyncCallbackInterface<InputStream> handler,
			int iReadTimeoutMillis) {
		InputStream is = null;
		try {
			HttpClient httpClient = getDefaultHttpClient();
			HttpPost method = new HttpPost(strUrl);
			method.setHeader(
		            "User-Agent",
		            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)");
			method.setHeader("Referer", strUrl);
			method.getParams().setParameter("http.socket.timeout", iReadTimeoutMillis);
			// The final Referer is the caller's header when one is named exactly "Referer", and
			// strUrl otherwise.
			boolean bSetReferer = true;
			if (requestHeaders != null) {
				for (Header header : requestHeaders) {
					method.setHeader(header);
					if ("Referer".equals(header.getName())) {
						bSetReferer = false;
					}
				}
			}
			if (bSetReferer) {
				method.setHeader("Referer", strUrl);
			}
			// A null map sends an empty form. HashMap iteration order decides the order of the
			// form fields.
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			if (hashParams != null) {
				for (Map.Entry<String, String> e : hashParams.entrySet()) {
					nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
			method.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(method);
			if (responseHeaders != null) {
				for (Header h : response.getAllHeaders()) {
					responseHeaders.add(h);
				}
			}
			is = response.getEntity().getContent();
			handler.notifySuccess(is);
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to post content to url: " + strUrl, e);
			try {
				handler.notifyFailure(e);
			} catch (Exception x) {
				Log.d(LOG_TAG, "notifyFailure exceptioned", x);
			}
		}
		CloseUtils.close(is);
	}
	/**
	 * Posts a form and returns the whole response as text. Unlike the GET text loaders, it has no
	 * size cap and reads until end of stream. Returns null if nothing could be read.
	 */
	public static String postWebCamTextApache(
			String strUrl,
			HashMap<String, String> hashParams,
			final List<Header> requestHeaders,
			final List<Header> responseHeaders,
			int iReadTimeoutMillis) {
		final Ptr<String> output = getPtrString();
		postForUrlContentApache(
				strUrl,
				hashParams,
				requestHeaders,
				responseHeaders,
				new AsyncCallbackInterface<InputStream>() {
					@Override
					public void notifyFailure(Throwable t) {}

					@Override
					public void notifySuccess(InputStream is) {
						StringBuilder out = getStringBuilder();
						try {
							final byte buffer[] = ResourceUtils.getReadBuf();
							while (true) {
								final int n = is.read(buffer);
								if (-1 == n) {
									break;
								}
								if (n > 0) {
									final String strText = new String(buffer, 0, n);
									out.append(strText);
								}
							}
						} catch (Exception e) {
							if (out.length() == 0) {
								out = null;
							}
						}
						if (out != null) {
							output.set(out.toString());
						}
					}
				},
				iReadTimeoutMillis);
		return output.get();
	}
    /**
     * Runs a GET with CMD_READ_TIMEOUT and returns the text before the first ';' of the first
     * Set-Cookie header, for example "SID=ab12" from "SID=ab12; Path=/". The header-name match is
     * case-sensitive. Returns null when there is no such header, when it has no ';', or when the
     * ';' comes first.
     */
    public static String getCookieApache(String strUrl, String strUsername, String strPassword) {
		String output = null;
		ArrayList<Header> responseHeaders = new ArrayList<Header>();
		loadWebCamTextApache(
				strUrl,
				strUsername,
				strPassword,
				CMD_READ_TIMEOUT,
				strUrl,
				null,
				responseHeaders);
		for (Header h : responseHeaders) {
			if ("Set-Cookie".equals(h.getName())) {
				String value = h.getValue();
				int iEnd = value.indexOf(';');
				if (iEnd > 0) {
					String strCookie = value.substring(0, iEnd);
					if ((strCookie != null) && (strCookie.length() > 0)) {
						output = strCookie;
					}
				}
				// Only the first Set-Cookie header is examined, even when it yields nothing.
				break;
			}
		}
		return output;
    }
    /**
     * Same cookie extraction as the GET overload, but the request is a form POST of hashParams.
     */
    public static String getCookieApache(String strUrl, HashMap<String, String> hashParams) {
		String output = null;
		ArrayList<Header> responseHeaders = new ArrayList<Header>();
		postWebCamTextApache(
				strUrl,
				hashParams,
				null,
				responseHeaders,
				CMD_READ_TIMEOUT);
		for (Header h : responseHeaders) {
			if ("Set-Cookie".equals(h.getName())) {
				String value = h.getValue();
				int iEnd = value.indexOf(';');
				if (iEnd > 0) {
					String strCookie = value.substring(0, iEnd);
					if ((strCookie != null) && (strCookie.length() > 0)) {
						output = strCookie;
					}
				}
				break;
			}
		}
		return output;
    }
	/**
	 * Vertical mirror matrix, scaling y by -1, built on first use and shared by all callers.
	 */
	static Matrix g_flipMatrix;
	/**
	 * Returns a new bitmap mirrored top to bottom, without filtering; the input bitmap is left as
	 * it was.
	 */
	public static Bitmap flipUpsideDown(Bitmap input) {
		if (g_flipMatrix == null) {
			Matrix matrix=new Matrix();
			matrix.preScale(1, -1);
			g_flipMatrix = matrix;
		}
		Bitmap output = Bitmap.createBitmap(
				input,
				0,
				0,
				input.getWidth(),
				input.getHeight(),
				g_flipMatrix,
				false);
		return output;
	}
    /**
     * Shrinks a bitmap by 1/iSubSample on both axes with filtering; for example, 640x480 with 4
     * becomes 160x120. iSubSample must be at least 1.
     */
    public static Bitmap manualSubSample(Bitmap old, int iSubSample) {
    	float fScale = 1.0f / iSubSample;
        Matrix matrix = new Matrix();
        matrix.postScale(fScale, fScale);
        Bitmap b = Bitmap.createBitmap(
                old,
                0,
                0,
                old.getWidth(),
                old.getHeight(),
                matrix,
                true);
        return b;
	}
    /**
     * One lazily built Options per subsample value, so valid values are 0 to 9. BitmapFactory
     * treats inSampleSize as a power of two, so 2 halves the width and height, and values of 1 or
     * less decode at full size.
     */
    static BitmapFactory.Options[] _gScaleDownOptions = new BitmapFactory.Options[10];
    /**
     * The returned Options object is shared; readBitmapFromInputStream uses it only under the
     * class monitor.
     */
    public static BitmapFactory.Options getScaleDownOptions(int iSubSample) {
        BitmapFactory.Options output = _gScaleDownOptions[iSubSample];
        if (null == output) {
            output = new BitmapFactory.Options();
            output.inSampleSize = iSubSample;
            _gScaleDownOptions[iSubSample] = output;
        }
        return output;
    }
    /**
     * Doubles the height with filtering to fill in the missing lines of a half-height field;
     * 640x240 becomes 640x480. It holds the same class monitor as decoding, and when bRecycleOld
     * is true the old bitmap must not be used afterwards.
     */
    public static synchronized Bitmap deinterlaceByScalingUpVertically(Bitmap old, boolean bRecycleOld) {
    	if (old == null) {
    		return null;
    	}
        Bitmap scaled = Bitmap.createScaledBitmap(
                old,
                old.getWidth(),
                old.getHeight() * 2,
                true);
        if (bRecycleOld) {
        	old.recycle();
        }
        return scaled;
    }
    /**
     * Halves the width with filtering so a single-field frame keeps its proportions; 640x480
     * becomes 320x480. The width must be at least 2 so the result is not zero wide, and with
     * bRecycleOld the input is recycled after the copy is made.
     */
    public static Bitmap deinterlaceByScalingDownHorizontally(Bitmap old, boolean bRecycleOld) {
    	if (old == null) {
    		return null;
    	}
    	Bitmap scaled = Bitmap.createScaledBitmap(
                old,
                old.getWidth() / 2,
                old.getHeight(),
                true);
        if (bRecycleOld) {
        	old.recycle();
        }
        return scaled;
    }
}
