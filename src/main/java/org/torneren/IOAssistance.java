package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Text is UTF-8 unless a charset, decoder or encoder is given; files are read
 * exactly as they are, line ends included.
 */
public class IOAssistance {

	private IOAssistance() {
	}

	public static String readEntireFile(String fileName) throws IOException {
		return readEntireFile(fileName, "UTF-8");
	}

	/** The options are not used: an empty array reads the file as UTF-8. */
	public static String readEntireFile(String fileName, String[] options) throws IOException {
		return readEntireFile(fileName);
	}

	public static String readEntireFile(String fileName, String encoding) throws IOException {
		return new String(Files.readAllBytes(new File(fileName).toPath()), Charset.forName(encoding));
	}

	public static String readEntireFile(String fileName, CharsetDecoder decoder) throws IOException {
		return decoder.decode(ByteBuffer.wrap(Files.readAllBytes(new File(fileName).toPath()))).toString();
	}

	/** A UTF-8 writer that overwrites the file, creating missing parent folders. */
	public static BufferedWriter openWriter(String fileName) throws IOException {
		return openWriter(fileName, StandardCharsets.UTF_8.newEncoder());
	}

	public static BufferedWriter openWriter(String fileName, CharsetEncoder encoder) throws IOException {
		File parent = new File(fileName).getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoder));
	}

	public static BufferedReader openReader(String fileName) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
	}
}
