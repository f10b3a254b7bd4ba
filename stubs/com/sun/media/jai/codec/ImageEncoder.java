package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): writes an image in
 * its format through javax.imageio, with the quality of its JPEGEncodeParam.
 */
public class ImageEncoder
{
	String name;
	OutputStream os;
	JPEGEncodeParam param;

	ImageEncoder(String name, OutputStream os, JPEGEncodeParam param)
	{
		this.name = name;
		this.os = os;
		this.param = param;
	}

	public void encode(RenderedImage im) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName(name).next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		wp.setCompressionQuality(param.quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(os);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(im, null, null), wp);
		}
		finally {
			ios.close();
			writer.dispose();
		}
	}
}
