/*
 * Reads whole streams into byte arrays or strings, and can cut the first JPEG image out of a byte
 * stream. Byte reading uses two per-thread buffers held in ThreadLocals: a small read buffer and a
 * growable ByteArrayOutputStream. Each read borrows the output buffer through getBaBuf and returns
 * it through resetBaBuf in a finally block. readFirstJpegFromInputStream scans for the FF D8 FF
 * start bytes and copies data up to a caller-given end marker; when no marker is given it uses
 * readFromInputStream instead. If an IOException happens after some bytes were read, both byte
 * readers return the partial data.
 */
package com.obmetra.gametradein;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class ResourceUtils
{
	/**
	 * Size of each thread's read buffer, 2048 bytes; it also limits how far a mark can be reset in
	 * the JPEG scan.
	 */
	public static int READBUF_SIZE = 1024 * 2;

	/**
	 * Each thread gets its own read buffer, created on first use.
	 */
	private static ThreadLocal _readBuf = new ThreadLocal() {
		@Override protected synchronized Object initialValue() {
			byte[] buf = new byte[READBUF_SIZE];
			return buf;
		}
	};

	/**
	 * Per-thread output buffer that starts at 128 KB; getBaBuf clears it before each use.
	 */
	private static ThreadLocal _baBuf = new ThreadLocal() {
		@Override protected synchronized Object initialValue() {
			ByteArrayOutputStream baBuf = new ByteArrayOutputStream(1024 * 128);
			return baBuf;
		}
	};

	public static byte[] getReadBuf()
	{
		byte[] result = (byte[])_readBuf.get();
		return result;
	}

	public static String readAsStringFromInputStream(InputStream is) throws IOException
	{
		StringBuilder result = new StringBuilder();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(is));
			while (true)
			{
				String line = in.readLine();
				if (line == null)
					break;
				result.append(line).append("\n");
			}
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return result.toString();
	}

	private static ByteArrayOutputStream getBaBuf()
	{
		ByteArrayOutputStream result = (ByteArrayOutputStream)_baBuf.get();
		result.reset();
		return result;
	}

	/**
	 * Keeps buffers under 1 MB for reuse and replaces larger ones with a fresh 128 KB buffer, so
	 * one large read does not hold a large array on the thread. Example: after a 3 MB read, size()
	 * is over 1 MB, so the buffer is replaced.
	 */
	private static void resetBaBuf()
	{
		ByteArrayOutputStream baBuf = (ByteArrayOutputStream)_baBuf.get();
		int iBufLength = baBuf.size();
		if (iBufLength < 1024 * 1024)
			baBuf.reset();
		else
		{
			try { baBuf.close(); }
			catch (Exception e) { }
			baBuf = new ByteArrayOutputStream(1024 * 128);
			_baBuf.set(baBuf);
		}
	}

	static Field g_baBufArrayField;
	static
	{
		try
		{
			// Gets reflective access to the private buf array of ByteArrayOutputStream; the field
			// stays null if it is missing or cannot be made accessible.
			g_baBufArrayField = ByteArrayOutputStream.class.getDeclaredField("buf");
			if (g_baBufArrayField != null)
				g_baBufArrayField.setAccessible(true);
		}
		catch (Exception e)
		{
			g_baBufArrayField = null;
		}
	}

	/**
	 * Returns the internal array without copying when reflection works, otherwise a copy from
	 * toByteArray; the internal array can be longer than size().
	 */
	public static byte[] getBaBufArray(ByteArrayOutputStream baBuf)
	{
		byte[] result = null;
		if (g_baBufArrayField != null)
		{
			try
			{
				result = (byte[])g_baBufArrayField.get(baBuf);
			}
			catch (Exception e)
			{
			}
		}
		if (result == null)
		{
			result = baBuf.toByteArray();
		}
		return result;
	}

	public static byte[] readFirstJpegFromInputStream(InputStream is, final int iMaxSize, byte[] endMarker) throws Exception
	{
		byte[] result;

		if (endMarker == null)
		{
			result = readFromInputStream(is, iMaxSize);
		}
		else
		{
			ByteArrayOutputStream baBuf = getBaBuf();
			// Starts at 3 to count the FF D8 FF bytes written ahead of the body.
			int iTotal = 3;
			try
			{
				int iHeaderBytesFound = 0;

				try
				{
					byte[] buf = getReadBuf();
					// We move forward until we get to a valid start of image marker (FFD8FF)
					is.mark(buf.length);
					while (true)
					{
						int iRead = is.read(buf);
						if (iRead < 0)
							break;

						for (int i = 0; i < iRead; i++)
						{
							byte b = buf[i];
							// iHeaderBytesFound counts how many bytes of FF D8 FF have matched; on
							// a mismatch it restarts at 1 if the byte is FF, else at 0.
							if (iHeaderBytesFound == 0)
							{
								if (b == (byte)0xFF)
									iHeaderBytesFound = 1;
							}
							else if (iHeaderBytesFound == 1 && b == (byte)0xD8)
							{
								iHeaderBytesFound = 2;
							}
							else if (iHeaderBytesFound == 2)
							{
								iHeaderBytesFound = (b == (byte)0xFF) ? 3 : 0;
								if (iHeaderBytesFound != 3)
									iHeaderBytesFound = 0;
								else
								{
									// Example: FF D8 FF at buffer indices 4 to 6 gives i = 6;
									// reset goes back to the buffer start, and skipping 7 leaves
									// the stream on the first byte after the header.
									is.reset();
									// Skip up to the byte AFTER 0xFF (which
									// was the last byte read)
									is.skip(i + 1);
									break;
								}
							}
							else
							{
								iHeaderBytesFound = (b == (byte)0xFF) ? 1 : 0;
							}
						}

						if (iHeaderBytesFound == 3)
							break;
						else
							is.mark(buf.length);
					}

					if (iHeaderBytesFound < 3)
					{
						// We did not find a valid FFD8FF start of JPEG marker.
						return null;
					}
	
					baBuf.write(0xFF);
					baBuf.write(0xD8);
					baBuf.write(0xFF);

					// For limits under 2 MB, most of the body is copied in bulk without scanning.
					// Example: iMaxSize 100000 with the 2048-byte buffer reads at least 97824
					// bytes this way, overshooting by less than one buffer; only the rest is
					// scanned for the end marker.
					if (iMaxSize < 2 * 1024 * 1024)
					{
						// Read most of the image without looking for the end marker
						int iImageBytesBeforeParsingEndMarker = iMaxSize - (buf.length + 128);
						if (iImageBytesBeforeParsingEndMarker < 0)
							iImageBytesBeforeParsingEndMarker = 0;
						int iRead = 0;
						while (true)
						{
							if (iImageBytesBeforeParsingEndMarker <= 0)
								break;
							iRead = is.read(buf);
							if (iRead < 0)
								break;
							baBuf.write(buf, 0, iRead);
	
							iImageBytesBeforeParsingEndMarker -= iRead;
							iTotal += iRead;
						}
	
						// The stream ended inside the bulk part, so no end marker can follow, and
						// null is returned.
						if (iRead < 0)
							return null;
					}

					// Read the rest, checking every byte for the end marker
					int iEndIndex = 0;
					// Matches endMarker across buffer reads; on a mismatch the match restarts at 1
					// if the byte equals the marker's first byte, else at 0.
					byte bEndByte0 = endMarker[0];
					is.mark(buf.length);
					while (true)
					{
						int iRead = is.read(buf);
						if (iRead < 0)
							break;

						for (int i = 0; i < iRead; i++)
						{
							if (iEndIndex == 0)
							{
								if (buf[i] == bEndByte0)
									iEndIndex++;
							}
							else if (buf[i] == endMarker[iEndIndex])
							{
								iEndIndex++;
							}
							else
							{
								iEndIndex = (buf[i] == bEndByte0) ? 1 : 0;
							}

							if (iEndIndex >= endMarker.length)
							{
								// Counts the bytes in this buffer before the marker starts.
								// Example: a 2-byte marker ending at i = 10 gives 9, so bytes 0 to
								// 8 are written and the stream is reset and skipped to the
								// marker's first byte. A marker that began in the previous buffer
								// gives 0.
								iRead = i - (endMarker.length - 1);
								if (iRead <= 0)
									iRead = 0;
								is.reset();
								is.skip(iRead);
								break;
							}
						}
						if (iRead > 0)
						{
							baBuf.write(buf, 0, iRead);

							iTotal += iRead;
							if (iTotal >= iMaxSize)
							{
								break;
							}
						}

						if (iEndIndex >= endMarker.length)
						{
							baBuf.write(0xFF);
							baBuf.write(0xD9);
							baBuf.write(0x00);
							break;
						}
						else
						{
							is.mark(buf.length);
						}
					}
				}
				catch (IOException e)
				{
					// A read error after some bytes were collected is swallowed, and the partial
					// data is returned.
					if (baBuf.size() == 0)
					{
						throw e;
					}
				}
				
				result = baBuf.toByteArray();
			}
			finally
			{
				// The finally block hands the buffer back through resetBaBuf on every exit,
				// including the early null returns.
				getBaBufArray(baBuf);
				resetBaBuf();
			}
		}

		return result;
	}

	public static byte[] readFromInputStream(InputStream is, final int iMaxSize) throws Exception
	{
		byte[] result;
		ByteArrayOutputStream baBuf = getBaBuf();
		try
		{
			int iTotal = 0;

			try
			{
				byte[] buf = getReadBuf();
				while (true)
				{
					int iRead = is.read(buf);
					if (iRead < 0)
						break;

					baBuf.write(buf, 0, iRead);
					iTotal += iRead;

					// The limit is checked after each write, so the result can exceed iMaxSize by
					// up to one buffer less a byte. Example: iMaxSize 3000 with 2048-byte reads
					// can stop at 4096 bytes.
					if (iTotal >= iMaxSize)
						break;
				}
			}
			catch (IOException e)
			{
				if (baBuf.size() == 0)
				{
					throw e;
				}
			}
			
			result = baBuf.toByteArray();
		}
		finally
		{
			getBaBufArray(baBuf);
			resetBaBuf();
		}

		return result;
	}

}
