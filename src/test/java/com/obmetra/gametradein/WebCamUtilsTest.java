/*
 * Tests WebCamUtils' text, form, cookie and image loaders against a loopback HTTP server that
 * plays a camera and answers by path. /text wants Basic credentials and /digest a Digest response.
 * /cookie and /form set a cookie. /jpeg serves a small JPEG on its own and /mjpeg as a multipart
 * stream. /nolength sends an unsized reply in two writes. Each loader is run through each of its
 * variants (plain, Manual, Apache and Digest), and the bitmap helpers are checked on real pixels
 * through native graphics.
 */
package com.obmetra.gametradein;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;

/** Native graphics, so that the bitmaps' pixels are really transformed. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WebCamUtilsTest
{
	/**
	 * The space, @ and : in these values test how the credentials are escaped; USER_VAR and
	 * PASSWORD_VAR hold the same values percent-encoded.
	 */
	static final String USER = "cam user", PASSWORD = "p@ss:1";
	/**
	 * The image is 24 by 16 pixels, so a loaded bitmap can be checked by its size, and a subsample
	 * of 2 halves the width to 12.
	 */
	static final byte[] JPEG = jpeg(24, 16);
	static final String BOUNDARY = "--myboundary";
	static ServerSocket g_server;
	static String g_url;
	/**
	 * Written by the server thread and read by the test thread, hence volatile.
	 */
	static volatile String g_referer;

	static byte[] jpeg(int width, int height)
	{
		try
		{
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Encoded with the JVM's ImageIO, so the test image does not depend on Android's
			// encoder.
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Lower-case hex MD5, the form that Digest authentication hashes and compares.
	 */
	static String md5(String text) throws Exception
	{
		StringBuilder output = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
			output.append(String.format("%02x", b));
		return output.toString();
	}

	/** The camera: a loopback HTTP server that answers one request a connection, by path. */
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 picks a free port, and the socket is bound to the loopback address only.
		g_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		g_url = "http://127.0.0.1:" + g_server.getLocalPort();
		// Loops until the socket is closed; accept then throws, the exception is swallowed, and
		// the loop ends. Errors while answering are swallowed too, so a bad request only drops its
		// own connection.
		Thread thread = new Thread(() -> {
			while (!g_server.isClosed())
			{
				try (Socket socket = g_server.accept())
				{
					answer(socket);
				}
				catch (Exception e)
				{
				}
			}
		});
		// A daemon thread, so the thread blocked in accept cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		g_server.close();
	}

	static String readLine(InputStream in) throws Exception
	{
		StringBuilder line = new StringBuilder();
		// Reads up to LF and drops CR, so CRLF and bare LF lines both work; end of stream also
		// ends the line.
		for (int c = in.read(); c != '\n' && c >= 0; c = in.read())
		{
			if (c != '\r')
				line.append((char)c);
		}
		return line.toString();
	}

	static void answer(Socket socket) throws Exception
	{
		InputStream in = socket.getInputStream();
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		// Header names are lower-cased so lookups do not depend on the client's capitalisation,
		// and each value is everything after the first colon, trimmed.
		for (String line = readLine(in); line.length() > 0; line = readLine(in))
			headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
		byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		// Keeps reading until the declared length arrives, because a single read may return fewer
		// bytes.
		for (int n = 0; n < body.length; n += in.read(body, n, body.length - n))
			;

		String status = "200 OK", extra = "";
		byte[] reply = "hello camera".getBytes();
		String auth = headers.getOrDefault("authorization", "");
		String path = request[1];
		g_referer = headers.get("referer");
		// /text needs the exact Basic header for USER and PASSWORD, and anything else gets a 401
		// with "denied".
		if (path.equals("/text") && !auth.equals("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes())))
		{
			status = "401 Unauthorized";
			reply = "denied".getBytes();
		}
		else if (path.equals("/digest"))
		{
			Map<String, String> params = new HashMap<String, String>();
			// Collects each key="value" pair from the Authorization header; unquoted parameters
			// are not captured.
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find())
				params.put(m.group(1), m.group(2));
			// A Digest response without qop, MD5(HA1:nonce:HA2), where HA1 hashes the user, realm
			// "cam" and password, and HA2 hashes GET and the uri the client sent.
			String expected = md5(md5(USER + ":cam:" + PASSWORD) + ":n0nce:" + md5("GET:" + params.get("uri")));
			if (!auth.startsWith("Digest ") || !USER.equals(params.get("username")) || !expected.equals(params.get("response")))
			{
				status = "401 Unauthorized";
				reply = "denied".getBytes();
				// The challenge that makes a Digest client retry with credentials.
				extra = "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n0nce\"\r\n";
			}
		}
		else if (path.equals("/cookie"))
			extra = "Set-Cookie: SID=get42; Path=/\r\n";
		else if (path.equals("/form"))
		{
			extra = "Set-Cookie: SID=post7; Path=/\r\n";
			reply = ("posted " + new String(body)).getBytes();
		}
		else if (path.equals("/jpeg"))
			reply = JPEG;

		OutputStream out = socket.getOutputStream();
		// These two paths write their own raw replies; every other path uses the status, extra
		// headers and reply set above.
		if (path.equals("/mjpeg"))
		{
			// A stream of frames, each behind a chunk header, with no length for the whole.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes());
			out.write(mjpegFrame());
			out.write(mjpegFrame());
		}
		else if (path.equals("/nolength"))
		{
			// No length, and the text in two parts, so that the reader gets the first alone.
			out.write("HTTP/1.0 200 OK\r\n\r\nhello camera".getBytes());
			out.flush();
			// The pause lets the first part arrive alone; without it both parts could come in one
			// read, and the test could not show that reading goes on to the end of the stream.
			Thread.sleep(200);
			out.write(", read to the end".getBytes());
		}
		else
		{
			// A sized HTTP/1.1 reply with Connection: close, so the client knows the body's length
			// from Content-Length.
			out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes());
			out.write(reply);
		}
		out.flush();
	}

	static byte[] mjpegFrame() throws Exception
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Each frame is the boundary line, part headers with the JPEG's length, a blank line, the
		// JPEG bytes and a CRLF.
		frame.write((BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + JPEG.length + "\r\n\r\n").getBytes());
		frame.write(JPEG);
		frame.write("\r\n".getBytes());
		return frame.toByteArray();
	}

	/**
	 * The server compares the plain USER and PASSWORD, so these encoded forms only pass if the
	 * loaders decode them.
	 */
	static final String USER_VAR = "cam%20user", PASSWORD_VAR = "p%40ss%3A1";

	@Test
	public void textThroughEachTransportWithAuth()
	{
		assertEquals("hello camera", WebCamUtils.loadWebCamText(g_url + "/text", USER_VAR, PASSWORD_VAR));
		assertEquals("hello camera", WebCamUtils.loadWebCamTextManual(g_url + "/text", USER_VAR, PASSWORD_VAR, 5000));
		assertEquals("hello camera", WebCamUtils.loadWebCamTextApache(g_url + "/text", USER_VAR, PASSWORD_VAR, 5000));
		// The Digest loader takes the credentials plain.
		assertEquals("hello camera", WebCamUtils.loadWebCamTextDigest(g_url + "/digest", USER, PASSWORD, 5000));
		// The Digest login's credentials stay with its host: another host's challenge gets none.
		assertEquals("denied", WebCamUtils.loadWebCamTextApache(g_url.replace("127.0.0.1", "localhost") + "/digest", null, null, 5000));
		// Apache gives the 401 page; HttpURLConnection fails on it.
		assertEquals("denied", WebCamUtils.loadWebCamTextApache(g_url + "/text", null, null, 5000));
		// Wrong credentials make this loader give null rather than the 401 body.
		assertNull(WebCamUtils.loadWebCamText(g_url + "/text", "x", "y"));
	}

	@Test
	public void rawSocketReplyWithoutLengthAfterOneWithLengthIsReadWhole()
	{
		// The first reply's Content-Length stands further on in the thread's read buffer than the second's headers reach.
		assertEquals("hello camera", WebCamUtils.loadWebCamTextManual(g_url + "/cookie", null, null, 5000));
		// The reply has no length, so it is read until the server closes, and the part sent after
		// the pause is included.
		assertEquals("hello camera, read to the end", WebCamUtils.loadWebCamTextManual(g_url + "/nolength", null, null, 5000));
	}

	@Test
	public void formPostsAndCookies()
	{
		// The manual post sends the body as given, and the server echoes it back.
		assertEquals("posted a=1&b=x+y", WebCamUtils.postWebCamTextManual(g_url + "/form", null, null, 5000, "a=1&b=x+y"));
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("b", "x y");
		// The Apache post form-encodes the map, so the space becomes +.
		assertEquals("posted b=x+y", WebCamUtils.postWebCamTextApache(g_url + "/form", form, null, null, 5000));

		// Only the name=value part of Set-Cookie comes back, without Path.
		assertEquals("SID=get42", WebCamUtils.getCookieApache(g_url + "/cookie", null, null));
		assertEquals("SID=post7", WebCamUtils.getCookieApache(g_url + "/form", form));
		// A reply without Set-Cookie gives null.
		assertNull(WebCamUtils.getCookieApache(g_url + "/plain", null, null));
	}

	static void assertImage(Bitmap bitmap)
	{
		assertNotNull(bitmap);
		assertEquals(24, bitmap.getWidth());
		assertEquals(16, bitmap.getHeight());
	}

	@Test
	public void jpegFromUrlAndMjpegStreamOnEachTransport() throws Exception
	{
		byte[] chunk = BOUNDARY.getBytes();
		for (String path : new String[] { "/jpeg", "/mjpeg" })
		{
			// Only the multipart stream needs the boundary marker; the plain JPEG reply is read
			// whole.
			byte[] marker = path.equals("/mjpeg") ? chunk : null;
			assertImage(WebCamUtils.loadWebCamBitmap(g_url + path, null, null, 1, marker, null, null));
			assertImage(WebCamUtils.loadWebCamBitmapManual(g_url + path, null, null, 1, marker, null));
			assertImage(WebCamUtils.loadWebCamBitmapApache(g_url + path, null, null, 1, marker, g_url, null));
			// The referer argument reaches the server as the Referer header.
			assertEquals(g_url, g_referer);
			assertImage(WebCamUtils.loadWebCamBitmapDigest(g_url + path, null, null, 1, marker, g_url, null));
			assertEquals(g_url, g_referer);
		}
		// Subsampling by 2 halves the 24-pixel width to 12.
		assertEquals(12, WebCamUtils.loadWebCamBitmap(g_url + "/jpeg", null, null, 2).getWidth());

		// The chunk's "Length:" header sets how much of the stream is read for the frame.
		InputStream stream = new BufferedInputStream(new ByteArrayInputStream(mjpegFrame()));
		// The frame begins with its boundary line and part headers, which the reader must get past
		// before the image.
		assertImage(WebCamUtils.readBitmapFromInputStream(stream, true, 1, chunk, null));
		// /plain returns text, which does not decode as an image, so the result is null.
		assertNull(WebCamUtils.loadWebCamBitmap(g_url + "/plain", null, null, 1));
	}

	@Test
	public void unreachableUrlGivesNull() throws Exception
	{
		String url;
		// A free port, closed before use, so every connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0))
		{
			url = "http://127.0.0.1:" + closed.getLocalPort() + "/text";
		}
		assertNull(WebCamUtils.loadWebCamText(url, null, null));
		assertNull(WebCamUtils.loadWebCamTextManual(url, null, null, 1000));
		assertNull(WebCamUtils.loadWebCamTextApache(url, null, null, 1000));
		assertNull(WebCamUtils.loadWebCamBitmapManual(url, null, null, 1));
	}

	@Test
	public void bitmapFlipSubsampleAndDeinterlace()
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		for (int x = 0; x < 4; x++)
			bitmap.setPixel(x, 0, Color.RED);
		// Row 0 is red and row 1 blue, and flipping swaps them.
		Bitmap flipped = WebCamUtils.flipUpsideDown(bitmap);
		assertEquals(Color.BLUE, flipped.getPixel(0, 0));
		assertEquals(Color.RED, flipped.getPixel(0, 1));

		// A factor of 2 halves both sides, 4x2 to 2x1.
		Bitmap half = WebCamUtils.manualSubSample(bitmap, 2);
		assertEquals(2, half.getWidth());
		assertEquals(1, half.getHeight());

		// Doubles the height, 4x2 to 4x4.
		Bitmap taller = WebCamUtils.deinterlaceByScalingUpVertically(bitmap, false);
		assertEquals(4, taller.getWidth());
		assertEquals(4, taller.getHeight());
		// Halves the width, 4x2 to 2x2; after this call with true the source is recycled, while
		// the earlier false call left it usable.
		Bitmap narrower = WebCamUtils.deinterlaceByScalingDownHorizontally(bitmap, true);
		assertEquals(2, narrower.getWidth());
		assertEquals(2, narrower.getHeight());
		assertTrue(bitmap.isRecycled());
		// A null bitmap gives null.
		assertNull(WebCamUtils.deinterlaceByScalingUpVertically(null, true));
	}

	@Test
	public void shutdownReplacesHttpClients()
	{
		DefaultHttpClient client = WebCamUtils.getDefaultHttpClient();
		WebCamUtils.shutdownHttpClients();
		// After shutdown the next get returns a new client, and a load through it still works.
		assertNotSame(client, WebCamUtils.getDefaultHttpClient());
		assertEquals("hello camera", WebCamUtils.loadWebCamTextApache(g_url + "/text", USER_VAR, PASSWORD_VAR, 5000));
	}
}
