/*
 * Builds a panel whose button generates an accents table page from a TSV file. On each press it
 * reloads the template and a header and footer, chosen by the checkbox for JSP or HTML output. It
 * converts a fixed description from SLP1 to roman through the web service and makes it the intro
 * paragraph. It then turns the TSV rows into a single-quoted object literal, with each row's first
 * cell as the key and the other cells as an array. The four pieces are written into Accents.jsp or
 * Accents.html.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStream;
import org.torneren.TextFormatter;
import org.torneren.webservice.WebServices;

/**
 * Provide a GUI for generating an HTML or JSP table of accent characters from a TSV file.
 *
 */
public class PanelLIESTable extends JPanel implements ActionListener
{
  String    psDirectory = "";
	JEditorPane  instructions;
	JCheckBox jsp;
	ResourceInputStream ris;
  Config          config;
  /**
   * Path of the TSV file; it is only opened when the button is pressed, so the panel can be built
   * before the file exists.
   */
  String filename;
  String accentsTemplate;
  String header;
  String footer;

	/**
	 * Construct the LIESTable panel
	 * @param ris The interface into the LIES library files
	 * @param config Run-time parameters
	 * @param filename The name of the TSV file that describes the table
	 */
	public PanelLIESTable(ResourceInputStream ris, Config config, String filename) throws Exception
	{

    this.ris       = ris;
    this.config    = config;
    this.filename  = filename;

	  setLayout(new BorderLayout());

		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for preparing an SL document</b>");
		add(instructions, BorderLayout.NORTH);
		
	  jsp  = new JCheckBox("Generate JSP");
	  add(jsp, BorderLayout.CENTER);

		JButton doit = new JButton("Doit");
		doit.addActionListener(this);
		add(doit, BorderLayout.SOUTH);
	} // constructor

	public void actionPerformed(ActionEvent ae)
	{             
	  BufferedReader br = null;
	  BufferedWriter bw = null;
	  try {
	    String outputFile = null;
	    
	    // Template, header and footer are reread on every click, so edits to these files show up
	    // on the next run without rebuilding the panel.
	    accentsTemplate = IOAssistance.readEntireFile("accentsTemplate.html", new String[0]);
	    
      if (jsp.isSelected()) {
        header = IOAssistance.readEntireFile("jspHeader.html", new String[0]);
        footer = IOAssistance.readEntireFile("jspFooter.html", new String[0]);
        outputFile = "Accents.jsp";
      } else {
        header = IOAssistance.readEntireFile("htmlHeader.html", new String[0]);
        footer = IOAssistance.readEntireFile("htmlFooter.html", new String[0]);
        outputFile = "Accents.html";
      }

	    String columnDescriptions =
        "[Sanskrit Library Phonetic Basic - Devanagari Unicode Correspondence]\n" +
        "[The following table indicates the usage of characters just added to the Unicode Standard version 5.2 in the fall of 2009 for the proper " +
        "representation of Vedic texts.  Most of the characters occur in the Devanagari Extended and Vedic Extension blocks, though a few were added to the " +
        "Devanagari block.  Different characters are used for to indicate the same phonetics in different traditions.  The characters used in each " +
        "tradition are listed in the column proper to that tradition as indicated by the abbreviations explained by the key below.  The left hand column of " +
        "the table indicates the corresponding Sanskrit Library Phonetic encoding.  The phonetics of the Sanskrit Library Phonetic encoding are explained in " +
        "detail in Scharf and Hyman 2010 (Scharf, Peter and Malcolm Hyman. 2010. Linguistic Issues in Encoding Sanskrit. Providence: The Sanskrit Library.), " +
        "particularly in Appendix B, and also in Appendix C, where the corresponding symbol in the International Phonetic Alphabet is also given.]\n" +
        "[Key]\n" +
        "[RVS]\t{f}gveda {S}Akala {s}aMhitA\n" +
        "[RVV]\t{f}gveda {v}Azkala {s}aMhitA\n" +
        "[SVK]\t{s}Amaveda {k}OTuma {s}aMhitA\n" +
        "[SVR]\t{s}Amaveda {r}ARAyanIya {s}aMhitA\n" +
        "[SVJ]\t{s}Amaveda {j}EmanIya {s}aMhitA\n" +
        "[YVVM]\t{y}ajurveda {v}Ajasaneyi {s}aMhitA {m}ADyandina [Recension]\n" + 
        "[YVVK]\t{y}ajurveda {v}Ajasaneyi {s}aMhitA {k}ARva [Recension]\n" +
        "[YVM]\t{y}ajurveda {m}EtrAyaRI {s}aMhitA\n" +
        "[YVKp]\t{y}ajurveda {k}apizWala {s}aMhitA\n" +
        "[YVK]\t{y}ajurveda {k}AWaka {s}aMhitA [(An asterisk * indicates a deprecated sign " +
        "used in Schroeder's edition)]\n" +
        "[YVT]\t{y}ajurveda {t}EttirIya {s}aMhitA [(An asterisk * indicates a " +
        "deprecated sign)]\n" +
        "[AVS]\t{a}Tarvaveda {S}OnakIya {s}aMhitA\n" +
        "[AVP]\t{a}Tarvaveda {p}EppalAda {s}aMhitA\n" +
        "[SB]\t{S}atapaTabrAhmaRa\n" +
        "[(In YVK, an ]anusvAra[is used only before spirants.  In YVVM, YVVK, and YVT, " +
        "an ]anusvAra[ occurs before an ]r[ or in addition.  A dot (]bindu[) is used before " +
        "other consonants instead of the homorganic nasal.  In YVM, the ]anusvAra[appears " +
        "before ]y[, ]v[, and ]l[ as well.  In YVT, the double ]candrabindu[ is used before " +
        "]r[ or a spirant conjoined with another consonant, and uses a double length " +
        "]anusvAra[, indicated in writing by the ordinary ]candrabindu virAma[, before a " +
        "consonant followed by vocalic ]r[.)]\n";
	   
		  // The description is transliterated from slp1 to roman using the configured transcoder
		  // directory; the result is split on newlines below, so each source line becomes one line
		  // of the intro.
		  String romanText = WebServices.transformString(columnDescriptions, "slp1", "roman", config.transcoderDirectory);

  		StringBuilder sbIntro = new StringBuilder();
			// The reader is opened before the intro is built; if any later step throws, the catch
			// block closes it.
			br = IOAssistance.openReader(filename);

		  String[] fields = romanText.split("\n");
		  sbIntro.append("<p style='width:800px'>");
		  for (String field : fields) {
        // Each line is run through charToEntity and ended with a break, all inside one fixed-width
        // paragraph.
        sbIntro.append(String.format("%s<br/>", TextFormatter.charToEntity(field)));
		  }
      sbIntro.append("</p>");

      // On an empty file this is null and the split throws a NullPointerException, which the catch
      // block prints.
      String line = br.readLine();  // Header line; its field count gives the number of columns

      fields = line.split("\t");
      // The column count includes the key column, so each row's array should hold numcols - 1
      // cells.
      int numcols = fields.length;
			String delim1 = "";
			StringBuilder sbData = new StringBuilder();
			sbData.append("{");
			
			while ((line = br.readLine()) != null) {
			  String delim2 = "";
			  
			  fields = line.split("\t");
			  int col = 0;
			  
			  for (String field : fields) {
			    if (col == 0) {
			      // Row entries are separated by a comma and newline; delim1 is empty only before
			      // the first row.
			      sbData.append(String.format("%s'%s':[", delim1, fixup(field)));
			      delim1 = ",\n";
			    } else {
			      sbData.append(String.format("%s'%s'", delim2, formatField(field)));
            delim2 = ",";
          }
			    col++;
			  }
			  
			  // Pad short rows with empty cells; a row longer than the header keeps all its cells.
			  while (col < numcols) {
          // String.split drops trailing empty cells, so a row "k\tx\t\t" under a four-column
          // header yields only ["k","x"]; this loop adds two '' cells, giving 'k':['x','',''].
          sbData.append(String.format("%s''", delim2));
          delim2 = ",";
          col++;
        }
			  sbData.append("]");
			}
			sbData.append("}");

			bw = IOAssistance.openWriter(outputFile);
			// The template's four %s slots are filled in this order: header, data object, intro
			// paragraph, footer.
			bw.write(String.format(accentsTemplate, header, sbData.toString(), sbIntro.toString(), footer));

		  // Closed here on the success path; the catch block covers the failure path.
		  bw.close();
		  br.close();
		} catch (Exception ex) {
		  // Failures are only printed; no dialog is shown. The files are closed, a close failure
		  // being ignored.
		  System.out.println(ex.getMessage());
		  try {
		    if (br != null) br.close();
		    if (bw != null) bw.close();
		  } catch (Exception exx) {}
		}
  
	} // actionPerformed
	
  private String fixup(String s)
  {
    // Doubles each backslash so a key such as a\b is written as a\\b inside the single-quoted
    // literal.
    return s.replace("\\", "\\\\");
  } // fixup


  public static String formatField(String field) throws Exception
	{
	  StringBuilder sb = new StringBuilder();

    String delim  = "";
    // An empty field splits into one empty alternative, which is written as &nbsp;.
    String[] options = field.split("/");

    for (String option : options) {
      String asterisk = "";
      if (option.startsWith("{")) {
        // The first and last characters are dropped whatever they are, so "{}" leaves an empty
        // option; that option becomes &nbsp; and gets no asterisk.
        option   = option.substring(1, option.length() - 1);
        asterisk = "*";
      }
      sb.append(delim);
      delim = "<br/>";
      if (option.length() > 0) {
        String[] chars = option.split("\\+");

        int n = 0;
        for (String ch : chars) {
          if (n == 0) {
            ch = "\\u" + ch.substring(1);
          } else {
            ch = "\\u" + ch;
          }
          sb.append(TextFormatter.slashUToEntity(ch));
          n++;
        }
        sb.append(asterisk);
      } else {
        sb.append("&nbsp;");
      }
    }

    return sb.toString();
  } // formatField
  
} // PanelLIESTable
