/*
 * Builds a panel with an HTML instructions pane at the top and a "Doit" button at the bottom. Each
 * press of the button runs Katre.prepKatre with the panel's resource stream and its table of FSM
 * arrays, then shows a "Done." dialog. The same table, created once in the constructor, is passed
 * on every press.
 */
package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.FSM;
import org.torneren.ResourceInputStream;

/**
 * Prepare the Astadhyayi web pages.
 *
 */
public class PanelAstadhyayi extends JPanel implements ActionListener
{
  JEditorPane      instructions;
  ResourceInputStream ris;
  Config          config;
  Annotations     annotations;
  Catalog         catalog;
  Pages           pages;
  String          manuscript;
  Hashtable<String, FSM[]>  fsmh;

  /**
   * Initialize the object.
   *
   * @param  ris    The resource input stream.
   * @param  config The object holding the configuration parameters of the
   *                currently running application.
   *
   */
  public PanelAstadhyayi(ResourceInputStream ris,  Config config)
  {
    this.ris = ris;
    this.config    = config;

    // Created once per panel rather than per click, so every call to prepKatre receives this same
    // table.
    fsmh = new Hashtable<>();
    setLayout(new BorderLayout());

		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for Astadhyayi web page creation</b>");
		add(instructions, BorderLayout.NORTH);

		JButton doit = new JButton("Doit");
		doit.addActionListener(this);
		add(doit, BorderLayout.SOUTH);

  } // constructor

  public void actionPerformed(ActionEvent ae)
  {
    try {
      Katre.prepKatre(ris, fsmh);
			JOptionPane.showMessageDialog(null, "Done.");
		} catch (Exception ex) {
			// On failure only the exception message goes to standard output; no dialog is shown.
			System.out.format(" failed with %s\n", ex.getMessage());
		}
  } // actionPerformed

} // PanelAstadhyayi
