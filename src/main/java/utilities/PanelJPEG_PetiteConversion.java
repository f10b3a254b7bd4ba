package utilities;

import org.imgscalr.Scalr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/**
 * Conversion of JPEG's for a particular manuscript to a reduced size for the 
 *   petite version.
 *
 */
public class PanelJPEG_PetiteConversion extends JPanel implements ActionListener
{
  JEditorPane      instructions;
  ResourceInputStream ris;
  Config          config;

  /**
   * Initialize the object.
   *
   * @param  ris    The resource input stream.
   * @param  config The object holding the configuration parameters of the
   *                currently running application.
   *
   */
  public PanelJPEG_PetiteConversion(ResourceInputStream ris,  Config config)
  {
    this.ris = ris;
    this.config    = config;

    setLayout(new BorderLayout());

    instructions = new JEditorPane();
    instructions.setContentType("text/html");
    instructions.setText("<b>This still needs programmer intervention</b>");
    add(instructions, BorderLayout.NORTH);

    JButton doit = new JButton("Doit");
    doit.addActionListener(this);
    add(doit, BorderLayout.SOUTH);
  } // constructor

  public void actionPerformed(ActionEvent ae)
  {
    try {
      // Both directories end with a separator because output paths are formed by replacing the
      // input prefix.
      String inputDirectory  = "/Users/user/Downloads/mscoll390_item2184JPEG/";
      String outputDirectory = "/Users/user/Downloads/mscoll390_item2184JPEGPetite/";
      float  quality         = 0.5f;

      resizeImages(inputDirectory, outputDirectory, quality);

      JOptionPane.showMessageDialog(null, "Done.");
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage());
    }
  } // actionPerformed

  public void resizeImages(String in, String out, float quality)
  {
    File indirf = new File(in);
    resizeImages(indirf, in, out, quality);
  } // resizeImages

  public void resizeImages(File in, String startin, String startout, float quality)
  {
    File[] files = in.listFiles();

    for (File file : files) {
      if (file.isDirectory()) {
        resizeImages(file, startin, startout, quality);
      } else {
      	String fn = file.getName();
       	String filename      = file.getAbsolutePath();
       	// The absolute path must start with startin, e.g. startin "/in/", file "/in/x/p.tif",
       	// startout "/out/" gives "/out/x/p.tif".
       	String outfile       = String.format("%s%s", startout, filename.substring(startin.length()));

       	// Dropping the file name leaves the parent directory, e.g. "/out/x/p.tif" minus "p.tif"
       	// gives "/out/x/".
       	int fl = outfile.length() - fn.length();
       	String op = outfile.substring(0, fl);
       	File ofd = new File(op);
       	if (!ofd.exists()) {
       	  boolean b = ofd.mkdirs();
       	  if (!b) {
       	    // The failure is only reported, and the image is still processed.
       	    System.out.format("mkdirs for %s failed.\n", op);
       	  }
       	}
       	// The ".jpg" name makes saveImage choose the JPEG format; only a ".tif" or ".tiff" ending
       	// changes.
       	outfile  = outfile.replaceAll("\\.tiff?$", ".jpg");
    		BufferedImage bi = loadImage(file.getAbsolutePath());
    		// A file that is no image, such as a hidden system file, is skipped.
    		if (bi == null) continue;
        BufferedImage bio = this.resize(bi,3);
        System.out.format("%s\n\twidth %d->%d\n\theight %d->%d\n", file.getName(), bi.getWidth(), bio.getWidth(), bi.getHeight(), bio.getHeight());
        saveImage(bio, outfile);
      }
    }
    
   } // resizeImages 

  public BufferedImage loadImage(String ref)
  {	
    // Stays null if reading throws.
    BufferedImage bimg = null;

    try {
      bimg = ImageIO.read(new File(ref));
    } catch (Exception e) {
      e.printStackTrace();
    }
		
    return bimg;
  } // loadImage

  public BufferedImage resize(BufferedImage img, int n)
  {
    // The target size is the shorter side divided by n, using integer division, e.g. 3000x2000
    // with n 3 gives 666.
    int dim = img.getHeight();
    
    if (dim > img.getWidth()) dim = img.getWidth();

    new Scalr();

    return Scalr.resize(img, dim / n);
  } // public BufferedImage resize(BufferedImage img, int n)

  public void saveImage(BufferedImage img, String ref)
  {
    try {
      // Any name not ending in ".png" is written as JPEG.
      String format = (ref.endsWith(".png")) ? "png" : "jpg";
      ImageIO.write(img, format, new File(ref));
    } catch (IOException e) {
      e.printStackTrace();
    }
  } //public void saveImage(BufferedImage img, String ref) 
  
} // PanelJPEG_PetiteConversion
