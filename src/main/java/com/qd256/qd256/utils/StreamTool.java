/*
 * Reads a stream to its end into one byte array, copying through a 1024-byte buffer that is reused
 * for every read.
 */
package com.qd256.qd256.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具类
 *
 */
public class StreamTool {

	/**
	 * Reads the stream to its end and returns every byte read; the stream is left open.
	 */
	public static byte[] readInputStream(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inStream.read(buffer)) != -1) {
			// Writes only the len bytes this read filled, not the whole buffer, whose tail may
			// still hold bytes from an earlier read.
			outStream.write(buffer, 0, len);
		}
		return outStream.toByteArray();
	}

}
