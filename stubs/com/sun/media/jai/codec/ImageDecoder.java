package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): reads one image of
 * its format through javax.imageio.
 */
public class ImageDecoder
{
	String name;
	SeekableStream s;

	ImageDecoder(String name, SeekableStream s)
	{
		this.name = name;
		this.s = s;
	}

	/** The first image of the stream; throws when the stream does not hold one of this format. */
	public RenderedImage decodeAsRenderedImage() throws IOException
	{
		ImageReader reader = ImageIO.getImageReadersByFormatName(name).next();
		ImageInputStream iis = ImageIO.createImageInputStream(s);
		try {
			reader.setInput(iis);
			return reader.read(0);
		}
		finally {
			reader.dispose();
			iis.close();
		}
	}
}
