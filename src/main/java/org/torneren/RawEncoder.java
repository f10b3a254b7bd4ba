package org.torneren;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * The inverse of RawDecoder: each char up to 0xFF is written as the byte of the same value; a
 * char above 0xFF is unmappable.
 */
public class RawEncoder extends CharsetEncoder {

	public RawEncoder() {
		super(StandardCharsets.ISO_8859_1, 1.0f, 1.0f);
	}

	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
		while (in.hasRemaining()) {
			char c = in.get(in.position());
			if (c > 0xFF)
				return CoderResult.unmappableForLength(1);
			if (!out.hasRemaining())
				return CoderResult.OVERFLOW;
			out.put((byte) in.get());
		}
		return CoderResult.UNDERFLOW;
	}
}
