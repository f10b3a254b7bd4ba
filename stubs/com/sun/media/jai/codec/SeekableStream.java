package com.sun.media.jai.codec;

import java.io.InputStream;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): an input stream
 * that an ImageDecoder reads an image from.
 */
public abstract class SeekableStream extends InputStream
{
}
