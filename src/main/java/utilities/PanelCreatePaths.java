package utilities;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.torneren.Config;
import org.torneren.ResourceInputStream;

/**
 * Panel showing the instructions for creating paths.
 *
 */
public class PanelCreatePaths extends JPanel
{
  JEditorPane     instructions;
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
  public PanelCreatePaths(ResourceInputStream ris, Config config)
  {
    this.ris = ris;
    this.config    = config;

    // This panel has no action button or listener; it only displays instructions.
    setLayout(new BorderLayout());

		instructions = new JEditorPane();
		instructions.setContentType("text/html");
		instructions.setText("<b>Instructions for create paths</b>");
		add(instructions, BorderLayout.NORTH);

  } // constructor

} // PanelCreatePaths
