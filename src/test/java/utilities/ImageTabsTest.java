/*
 * Exercises the two image-conversion tabs on files made on the fly. image writes blank pictures of
 * set sizes and formats into an input tree, the tab converts that tree into a mirrored output
 * tree, and describe reads each result back with ImageIO to check its format and size. The TIFF
 * test also captures System.out to find the failure line for a file that is not an image. It then
 * uses openFiles, which needs a Linux /proc, to check that no input file is still held open.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

class ImageTabsTest {

	/**
	 * Parent folders are made first so nested paths like imgtif_in/sub work; the assert fails at
	 * once when ImageIO has no writer for format, instead of leaving no file behind.
	 */
	static File image(String path, int w, int h, int type, String format) throws Exception {
		File f = new File(path).getAbsoluteFile();
		f.getParentFile().mkdirs();
		assertTrue(ImageIO.write(new BufferedImage(w, h, type), format, f));
		return f;
	}

	/** "format width height" of an image file. */
	static String describe(String path) throws Exception {
		try (ImageInputStream iis = ImageIO.createImageInputStream(new File(path))) {
			// Takes the first reader ImageIO offers; next() throws NoSuchElementException when no
			// reader knows the bytes, so an output that is not an image fails the test here.
			ImageReader r = ImageIO.getImageReaders(iis).next();
			r.setInput(iis);
			// Only image 0 is measured, and the format name is lowercased so the comparison does
			// not depend on the reader's casing.
			return r.getFormatName().toLowerCase() + " " + r.getWidth(0) + " " + r.getHeight(0);
		}
	}

	static String abs(String dir) {
		// Ends with a separator, the form in which the conversion methods get their source and
		// target folders.
		return new File(dir).getAbsolutePath() + File.separator;
	}

	/** The files this process holds open, as /proc lists them. */
	static String openFiles() throws Exception {
		StringBuilder sb = new StringBuilder();
		// listFiles returns null where /proc/self/fd does not exist, so this check works only on
		// systems with procfs.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				sb.append(Files.readSymbolicLink(fd.toPath())).append('\n');
			} catch (Exception ex) {
				// closed meanwhile
			}
		return sb.toString();
	}

	@Test
	void tiffToJpegMirrorsTheFolderAndSkipsABrokenTiff() throws Exception {
		image("imgtif_in/a.tif", 40, 30, BufferedImage.TYPE_INT_RGB, "tiff");
		image("imgtif_in/sub/b.tif", 20, 50, BufferedImage.TYPE_BYTE_GRAY, "tiff");
		TestFiles.write("imgtif_in/c.tif", "not a TIFF");
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Autoflush keeps each printed line in console before it is read; the finally puts the
		// real stream back even when process throws.
		System.setOut(new PrintStream(console, true));
		try {
			new PanelTIFF_JPEGConversion(null, null).process(new File("imgtif_in"), abs("imgtif_in"), abs("imgtif_out"), 0.5f);
		} finally {
			System.setOut(out);
		}
		assertEquals("jpeg 40 30", describe("imgtif_out/a.jpg"));
		assertEquals("jpeg 20 50", describe("imgtif_out/sub/b.jpg"));
		assertFalse(new File("imgtif_out/c.jpg").exists());
		assertTrue(console.toString().contains("Conversion of c.tif failed"), console.toString());
		// A reader left open on the broken TIFF would show up here as a link into imgtif_in.
		assertFalse(openFiles().contains("imgtif_in"), openFiles());
	}

	@Test
	void petiteScalesToAThirdOfTheShorterSide() throws Exception {
		image("imgpet_in/a.jpg", 90, 60, BufferedImage.TYPE_INT_RGB, "jpg");
		image("imgpet_in/sub/b.png", 30, 60, BufferedImage.TYPE_INT_RGB, "png");
		TestFiles.write("imgpet_in/.DS_Store", "Bud1");
		new PanelJPEG_PetiteConversion(null, null).resizeImages(abs("imgpet_in"), abs("imgpet_out"), 0.5f);
		// The longer side becomes a third of the shorter side and the other side scales with it:
		// 90x60 gives 60/3 = 20 and 60·20/90 ≈ 13, and 30x60 gives 30/3 = 10 and 30·10/60 = 5.
		assertEquals("jpeg 20 13", describe("imgpet_out/a.jpg"));
		assertEquals("png 5 10", describe("imgpet_out/sub/b.png"));
	}
}
