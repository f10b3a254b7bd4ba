package com.sun.media.jai.codec;

import java.io.OutputStream;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): makes decoders and
 * encoders that hand the work on to javax.imageio.
 */
public class ImageCodec
{
	/** A decoder reading format name (e.g. "tiff") from s. */
	public static ImageDecoder createImageDecoder(String name, SeekableStream s, TIFFDecodeParam param)
	{
		return new ImageDecoder(name, s);
	}

	/** An encoder writing format name (e.g. "JPEG") to os with param's quality. */
	public static ImageEncoder createImageEncoder(String name, OutputStream os, JPEGEncodeParam param)
	{
		return new ImageEncoder(name, os, param);
	}
}
