package com.sun.media.jai.codec;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): JPEG encoding
 * options, only the quality.
 */
public class JPEGEncodeParam
{
	float quality = 0.75f;

	/** Sets the quality, 0 (minimum) to 1.0 (maximum). */
	public void setQuality(float quality)
	{
		this.quality = quality;
	}
}
