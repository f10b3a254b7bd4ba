/*
 * A Swing panel whose button walks a fixed input directory tree and re-encodes each file as a JPEG
 * with the JAI codecs, at quality 0.5. process recurses into subdirectories and passes the same
 * two roots down. Each output path is the output root plus the file's path below the input root,
 * so the folder layout is copied. A file that fails to convert is reported on the console and
 * skipped. Errors outside the per-file handler, such as a directory that cannot be listed, reach
 * the dialog instead.
 */
package utilities;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/*
 * Converts TIFF files to JPEG
 */
public class PanelTIFF_JPEGConversion extends JPanel implements ActionListener
{
    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;

    public PanelTIFF_JPEGConversion(ResourceInputStream ris,Config config)
    {
        this.ris = ris;
        this.config = config;

        setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>This still needs programmer intervention</b>");
        add(instructions,BorderLayout.NORTH);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        add(doit,BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent ae)
    {
    	try
    	{
    		String inputDirectory = "/Users/jdoe/Downloads/iskon/";
    		String outputDirectory = "/Users/jdoe/Downloads/iskonJPEG/";

    		// This is the middle of the encoder's quality range.
    		float quality = 0.5f;
	        // inroot must match the start of each file's absolute path, and outroot must end with
	        // a separator, because the two are joined by plain string operations in process.
	        this.process(new File(inputDirectory),inputDirectory,outputDirectory,quality);
	        JOptionPane.showMessageDialog(null,"Done.");
    	}
    	catch (Exception ex)
    	{
    		JOptionPane.showMessageDialog(null,ex.getMessage());    		
    	}
    }
/*
 * *=============================================================================================
 * *	process - convert each .tif file to .jpg
 * *=============================================================================================
 */
    public void process(File in,String inroot,String outroot,float quality) throws Exception
    {
    	// listFiles gives null for a directory that cannot be read; the loop then throws, and the
    	// exception goes up to actionPerformed.
    	File[] files = in.listFiles();
    	int count = 0;
    	for (File file : files)
    	{
    		if (file.isDirectory())
    			process(file,inroot,outroot,quality);
    		
    		else
    		{
    			count++;
    			{
	    			String fn = file.getName();
	    			String filename = file.getAbsolutePath();
	    	    	// For example, with inroot "/a/in/", outroot "/a/out/" and file
	    	    	// "/a/in/sub/p.tif", the suffix is "sub/p.tif" and outfile becomes
	    	    	// "/a/out/sub/p.tif".
	    	    	String outfile = String.format("%s%s",outroot,filename.substring(inroot.length()));
	    	    	// Cutting off the file name gives the output folder; in the example, this is
	    	    	// "/a/out/sub/".
	    	    	int fl = outfile.length() -fn.length();
	    	    	String op = outfile.substring(0,fl);
	    	    	File ofd = new File(op);
	    	    	if (!ofd.exists())
	    	    	{
	    	    		// A failed mkdirs is only printed; opening the output file then fails, and
	    	    		// the per-file catch reports it.
	    	    		boolean b = ofd.mkdirs();
	    	    		if (!b)
	    	    			System.out.format("mkdirs for %s failed.\n",op);
	    	    	}
	    	    	// Only a ".tif" or ".tiff" ending changes: "x.tif/p.tiff" becomes "x.tif/p.jpg".
	    	    	outfile = outfile.replaceAll("\\.tiff?$",".jpg");
	    	    	FileOutputStream fos = null;
	    	    	SeekableStream s = null;
	    	    	try
	    	    	{
			            // Every file that is not a directory reaches this point, not only TIFFs; a
			            // file the TIFF decoder cannot read ends in the catch below.
			            s = new FileSeekableStream(new File(filename));
			            // A null parameter asks the decoder for its default TIFF options.
			            TIFFDecodeParam param = null;
			            ImageDecoder dec = ImageCodec.createImageDecoder("tiff", s, param);
			            RenderedImage op1 = dec.decodeAsRenderedImage();
		
			            fos = new FileOutputStream(outfile);
			            JPEGEncodeParam jparam = new JPEGEncodeParam();
			            jparam.setQuality(quality); /* 0 is minimum, 1.0 is maximum */
			            ImageEncoder encoder = ImageCodec.createImageEncoder("JPEG", fos, jparam);
			            encoder.encode(op1);
			            // The streams are closed before the size check, so the length printed
			            // below is the flushed JPEG's size.
			            fos.close();
			            s.close();
			            File ofa = new File(outfile);
			            // Prints the file name, then the input size and the output size in bytes.
			            System.out.format("%s: %d --> %d\n",
			            		file.getName(),file.length(),ofa.length());
	    	    	}
			        catch (Exception ex)
			        {
			        	// Closes the streams on a failed conversion; a close failure is ignored so
			        	// the conversion error still gets printed.
			        	try {
			        		if (fos != null)
			        			fos.close();
			        		if (s != null)
			        			s.close();
			        	}
			        	catch (Exception exx) {}
			            System.out.format("Conversion of %s failed with error: %s\n",
			            			file.getName(),ex.getMessage());
			        }
    			}
    		}
    	}
    }
}
