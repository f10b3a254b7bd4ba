package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): a SeekableStream
 * that reads a file.
 */
public class FileSeekableStream extends SeekableStream
{
	FileInputStream in;

	public FileSeekableStream(File file) throws IOException
	{
		in = new FileInputStream(file);
	}

	public int read() throws IOException
	{
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	public void close() throws IOException
	{
		in.close();
	}
}
