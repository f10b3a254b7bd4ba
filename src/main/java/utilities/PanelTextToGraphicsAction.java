/*
 * Renders lines of BhG.slp as PNG images, each paired with a .txt file that holds the source line.
 * doit reads the file through getText and transcodes lines with toDevanagari. It sizes one ARGB
 * image from the font metrics of the transcoded longest source line, then redraws that same image
 * for each written line and saves it under OCR/BhG. readLines works on its own: it scans a text
 * file under config.textsDirectory and returns start and end offsets for every run of non-control
 * characters, numbered in order.
 */
package utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.LineInfo;
import org.torneren.webservice.WebServices;

public class PanelTextToGraphicsAction
{
    private Config config;

    public PanelTextToGraphicsAction(Config config)
    {
        this.config = config;
    }

    /**
     * Needs at least two lines in BhG.slp, because lines 0 and 1 are drawn unconditionally.
     * Returns false when a file cannot be written, and true unless an exception escapes.
     */
    public boolean doit() throws Exception
    {
        // Lengths below are counted on the source text before transcoding, so maxidx picks the
        // line with the most source characters, not the widest drawn one.
        String[] lines = getText("BhG.slp");
        // get maxlen
        int maxlen = 0, maxidx = 0;
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            // Strict comparison keeps the first line when several share the maximum length.
            if (line.length() > maxlen)
            {
                maxlen = line.length();
                maxidx = i;
            }
        }
        String text = toDevanagari(lines[maxidx]);
        // Determine dimensions required
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // The 1x1 scratch image only supplies a Graphics2D for measuring. Its metrics give the
        // width and the one-line height used to size the real image.
        Graphics2D g2d = img.createGraphics();
        Font font = new Font("Monotype", Font.PLAIN, 24);
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        int width = fm.stringWidth(text);
        int height = fm.getHeight();
        g2d.dispose();
        // Draw the lines on the graphics
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // This image and Graphics2D are reused for every saved line, and no per-line size is
        // computed.
        g2d = img.createGraphics();
        g2d.setColor(Color.black);
        g2d.setBackground(Color.white);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setFont(font);
        fm = g2d.getFontMetrics();
        // The directory is relative to the working directory and the mkdirs result is not checked,
        // so a failed create shows up as an exception from the writes below.
        File dir = new File("OCR/BhG");
        dir.mkdirs();
        BufferedWriter bw = null;
        for (int i = 0; i < 2; i++)
        {
            // Fills with the white background so no line is drawn over the previous one or on a
            // transparent image.
            g2d.clearRect(0, 0, width, height);
            // Using the ascent as the y coordinate puts the baseline so that the tallest glyphs
            // start at the image's top edge.
            g2d.drawString(toDevanagari(lines[i]), 0, fm.getAscent());
            try
            {
                ImageIO.write(img, "png", new File(String.format("OCR/BhG/line%d.png", i)));
                // The .txt file keeps the untranscoded source line, so each image is paired with
                // its text.
                bw = IOAssistance.openWriter(String.format("OCR/BhG/line%d.txt", i));
                bw.write(lines[i]);
                bw.close();
            } catch (IOException ex)
            {
                // The first write failure ends the loop, and pairs already written stay on disk.
                System.out.println(ex.getMessage());
                return false;
            }
        }
        g2d.dispose();

        return true;
    }

    private String[] getText(String textName) throws Exception
    {
        // Joins with an explicit slash, unlike readLines.
        String fn = String.format("%s/%s", config.textsDirectory, textName);
        String lines = IOAssistance.readEntireFile(fn);

        // String.split drops trailing empty strings, so blank lines at the end of the file are not
        // returned, and a \r before each \n stays at the end of its line.
        return lines.split("\n");
    }

    /**
     * Prints the face name of every font in the local graphics environment, one per line.
     */
    private void listFonts()
    {
        GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Font[] fonts = e.getAllFonts();
        for (Font f : fonts)
        {
            System.out.println(f.getFontName());
        }
    }

    private String toDevanagari(String text) throws Exception
    {
        // Transcodes from slp1 to deva through WebServices, passing config.transcoderDirectory.
        // Any failure propagates as an exception to doit.
        String transcodersDirectory = config.transcoderDirectory;
        return WebServices.transformString(text, "slp1", "deva", transcodersDirectory);
    }

    /**
     * textsDirectory is joined with no separator here, so it must end with one. Any character
     * below 32, tab included, ends a line, and a run of them counts as one break. Example:
     * "ab\n\ncd" gives (start 0, end 2, lineno 0) and (start 4, end 5, lineno 1).
     */
    public ArrayList<LineInfo> readLines(String filename, String encoding) throws Exception
    {
        ArrayList<LineInfo> lineInfo = new ArrayList<>();

        String fn = String.format("%s%s.%s", config.textsDirectory, filename, encoding);
        File f = new File(fn);
        // Only the name BagavadgItA.deva has a fallback: when that file is absent, BhG.deva in the
        // same directory is read instead.
        if (!f.exists() && f.getName().equals("BagavadgItA.deva"))
        {
            fn = String.format("%s%s.%s", config.textsDirectory, "BhG", "deva");
        }
        String text = IOAssistance.readEntireFile(fn);
        int len = text.length();

        LineInfo li = new LineInfo();
        // start is true while the next printable character opens a new entry. end is true while
        // the scan sits in a run of control characters, so a run adds only one entry.
        boolean start = true;
        boolean end = false;
        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            if (ch < 32) // Treat control characters as line breaks
            {
                if (!end)
                {
                    // lineno is the entry's index in the list, so numbers run 0, 1, 2 with no gaps
                    // for blank lines.
                    li.lineno = lineInfo.size();
                    li.end = i;
                    lineInfo.add(li);

                    li = new LineInfo();
                    end = true;
                    start = true;
                }
            } else if (start)
            {
                // Records the first printable character after a break. Later printable characters
                // of the same line fall through both branches and change nothing.
                li.start = i;
                start = false;
                end = false;
            }
        }
        // If unterminated line, add it out here
        if (!end)
        {
            li.lineno = lineInfo.size();
            li.end = len - 1;
            lineInfo.add(li);
        }

        return lineInfo;
    }
}
