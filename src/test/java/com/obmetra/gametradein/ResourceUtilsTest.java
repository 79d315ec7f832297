/*
 * Checks ResourceUtils' stream readers on in-memory streams. The text reader ends every line with
 * \n. The byte reader stops at whole-buffer boundaries once a maximum is passed. The JPEG reader
 * takes the first image from its start marker up to the given boundary marker and leaves the
 * stream there.
 */
package com.obmetra.gametradein;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.*;

public class ResourceUtilsTest
{
	/**
	 * Takes ints, so byte values above 127 such as 0xFF can be written without a cast on each one.
	 */
	static byte[] bytes(int... values)
	{
		byte[] output = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			output[i] = (byte)values[i];
		return output;
	}

	@Test
	public void textLinesEachEndInNewline() throws Exception
	{
		// CRLF becomes LF, an empty line is kept, and a last line without a terminator gains one.
		assertEquals("a\nb\n\nc\n", ResourceUtils.readAsStringFromInputStream(new ByteArrayInputStream("a\r\nb\n\nc".getBytes())));
	}

	@Test
	public void readStopsOnceMaximumIsReached() throws Exception
	{
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte)7);
		// Whole buffers are read, so the read stops at the first buffer end at or past the maximum.
		assertEquals(2 * ResourceUtils.READBUF_SIZE, ResourceUtils.readFromInputStream(new ByteArrayInputStream(data), 3000).length);
		// With a limit above the data's length, the data comes back unchanged.
		assertArrayEquals(data, ResourceUtils.readFromInputStream(new ByteArrayInputStream(data), 10000));
	}

	@Test
	public void firstJpegIsReadUpToTheEndMarker() throws Exception
	{
		byte[] marker = "--frame".getBytes();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("Content-Type: image/jpeg\r\n\r\n".getBytes());
		stream.write(bytes(0xFF, 0xD8, 0xFF, 0xE0, 1, 2, 0xFF, 0xD9));
		stream.write(marker);
		stream.write(bytes(0xFF, 0xD8, 0xFF, 9));
		InputStream is = new ByteArrayInputStream(stream.toByteArray());

		byte[] jpeg = ResourceUtils.readFirstJpegFromInputStream(is, 2 * 1024 * 1024, marker);
		// The result is the image's own bytes followed by one more FF D9 pair and a 00 byte.
		assertArrayEquals(bytes(0xFF, 0xD8, 0xFF, 0xE0, 1, 2, 0xFF, 0xD9, 0xFF, 0xD9, 0x00), jpeg);
		// The stream is left at the marker, for the next frame.
		byte[] rest = new byte[marker.length];
		// The next read returns exactly the marker's bytes.
		assertEquals(marker.length, is.read(rest));
		assertArrayEquals(marker, rest);

		// A stream that ends before any marker gives null.
		assertNull(ResourceUtils.readFirstJpegFromInputStream(new ByteArrayInputStream(bytes(0xFF, 0xD8, 0, 0xFF, 0xD9)), 1000, marker));
		// With a null marker, every byte read is returned, even when there is no JPEG marker at
		// all.
		assertArrayEquals(bytes(1, 2, 3), ResourceUtils.readFirstJpegFromInputStream(new ByteArrayInputStream(bytes(1, 2, 3)), 1000, null));
	}
}
