package utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/**
 * Create a covering tree of the catalog entries with facsimiles.
 *
 */
public class PanelCoveringTree extends JPanel implements ActionListener
{
  JEditorPane     instructions;
  ResourceInputStream ris;
  Config          config;
  Annotations     annotations;
  Catalog         catalog;
  Pages           pages;
  String          manuscript;

  /**
   * Initialize the object.
   *
   * @param  ris    The resource input stream.
   * @param  config The object holding the configuration parameters of the
   *                currently running application.
   *
   */
  public PanelCoveringTree(ResourceInputStream ris,  Config config)
  {
    this.ris = ris;
    this.config    = config;
    setLayout(new BorderLayout());

		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for creating covering tree</b>");
		add(instructions, BorderLayout.NORTH);

		JButton doit = new JButton("Doit");
		doit.addActionListener(this);
		add(doit, BorderLayout.SOUTH);

  } // constructor

  public void actionPerformed(ActionEvent ae)
  {
    // A new action is made per click, so the config fields are read at click time, not at
    // construction.
    PanelCoveringTreeAction pcta = new PanelCoveringTreeAction(config);

    String message;
    
    // doit prints the exception to the console and returns false, which is why the message points
    // there.
    if (pcta.doit()) {
			message = "Done.";
		} else {
		  message = "Error. See console.";
		}
		
		JOptionPane.showMessageDialog(null, message);
  } // actionPerformed

} // PanelCoveringTree
