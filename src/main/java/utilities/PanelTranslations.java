/*
 * Swing panel with an instructions pane and one button. Each click runs
 * PanelTranslationsAction.doit with the panel's Config and reports success or failure in a dialog.
 */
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

public class PanelTranslations extends JPanel implements ActionListener
{

    JEditorPane instructions;
    ResourceInputStream ris;
    Config config;
    Annotations annotations;
    Catalog catalog;
    Pages pages;
    String manuscript;

    public PanelTranslations(ResourceInputStream ris, Config config)
    {
        this.ris = ris;
        this.config = config;

        this.setLayout(new BorderLayout());
        instructions = new JEditorPane();
        instructions.setContentType("text/html");
        instructions.setText("<b>Instructions for getting generating translation json</b>");

        this.add(instructions, BorderLayout.NORTH);
        JButton doit = new JButton("Doit");
        doit.addActionListener(this);
        this.add(doit, BorderLayout.SOUTH);
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // A new action is built per click, so no state carries over between runs. doit runs on the
        // Swing event thread, so the panel stays unresponsive until it returns.
        PanelTranslationsAction pmta = new PanelTranslationsAction(config);
        String message = "";
        if (pmta.doit())
        {
            message = "Done";
        } else
        {
            message = "Failed. See console.";
        }
        // With a null parent, JOptionPane uses a default frame, so the dialog is not tied to this
        // panel's window.
        JOptionPane.showMessageDialog(null, message);
    }

}
