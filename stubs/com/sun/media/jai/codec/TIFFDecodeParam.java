package com.sun.media.jai.codec;

/*
 * Stand-in for the JAI codec class of the same name (no registry serves JAI): TIFF decoding
 * options; none are used.
 */
public class TIFFDecodeParam
{
}
