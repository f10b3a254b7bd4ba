package org.torneren;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Decodes each byte as the char of the same value (0x00-0xFF), so 8-bit legacy-font text is read
 * exactly as it is stored. The charset given is not used for decoding.
 */
public class RawDecoder extends CharsetDecoder {

	public RawDecoder() {
		this(StandardCharsets.ISO_8859_1, 1.0f, 1.0f);
	}

	public RawDecoder(Charset cs, float averageCharsPerByte, float maxCharsPerByte) {
		super(cs, averageCharsPerByte, maxCharsPerByte);
	}

	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
		while (in.hasRemaining()) {
			if (!out.hasRemaining())
				return CoderResult.OVERFLOW;
			out.put((char) (in.get() & 0xFF));
		}
		return CoderResult.UNDERFLOW;
	}
}
