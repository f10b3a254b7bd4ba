package utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.torneren.Config;
import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStream;

public class Main extends JFrame implements ActionListener, ResourceInputStream {
	JLabel lbl;
	Config config;
	
	public Main() throws Exception {
		super("Utilities");
		String fn = IOAssistance.readEntireFile("config.txt");
		config = new Config(fn);
		initComponents();
	}
	
	private void initComponents() throws Exception {
		int y = 0;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();	
		String line = null;
		int n = 0;
		int total = 0;
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		// The minimum size is half the screen width and the full height less 50 pixels; a
		// 1920x1080 screen gives 960x1030.
		Dimension d = new Dimension(tk.getScreenSize().width / 2, tk.getScreenSize().height - 50);
		setMinimumSize(d);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());

		JTabbedPane jtp = new JTabbedPane();
		jtp.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		add(jtp, BorderLayout.NORTH);

		// Every panel gets the same frame and the same Config instance.
		jtp.addTab("TextGraphics",            new PanelTextToGraphics(this, config));
		jtp.addTab("Create bibltex",          new PanelBiblLatex(this, config));
		jtp.addTab("Create manuscript catalogs", new PanelCreateManuscriptHTML(this, config));
		jtp.addTab("Create text catalogs",    new PanelTextCatalogFromTEI(this, config));
		jtp.addTab("Create dictionary catalogs",    new PanelDictionaryCatalogFromTEI(this, config));
		jtp.addTab("Create JSON for translations", new PanelTranslations(this, config));
		jtp.addTab("Fetch text pages",        new PanelFormatTexts(this, config));
		jtp.addTab("Fetch transcoders",       new PanelFetchTranscoders(this, config));
		jtp.addTab("Titus",                   new PanelTitus(this, config));
		jtp.addTab("Create MARC files", 	  new PanelMARCFiles(this, config));
		jtp.addTab("Link texts to images", 	  new PanelLinkableTexts(this, config));
		jtp.addTab("Query XML", 	    	  new PanelSearchXML(this, config));
		jtp.addTab("Create covering tree",    new PanelCoveringTree(this, config));
		jtp.addTab("TIFF to JPEG", 			  new PanelTIFF_JPEGConversion(this, config));
		jtp.addTab("JPEG to Petite", 		  new PanelJPEG_PetiteConversion(this, config));
		jtp.addTab("RTF conversion",          new PanelRTFConversion(this, config));
		jtp.addTab("Create Astadhyayi app",   new PanelAstadhyayi(this, config));
		jtp.addTab("Create Paths",            new PanelCreatePaths(this, config));
        jtp.addTab("Prepare SL Document",     new PanelPrepareSLDocumentV2(this, config));
        jtp.addTab("LIES table",
        		   new PanelLIESTable(this, config,
        		   String.format("%s/Keymaps/slp1UnicodeDev2010Dec1.txt", config.transcoderDirectory)));
        jtp.addTab("Create TextsList.jsp",    new PanelTextsList(this, config));
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			String command = args[0];
			// The command-line modes use "config.xml" directly, while the window reads its config
			// text from config.txt.
			if (command.equals("coveringTree")) {
				PanelCoveringTreeAction pcta = new PanelCoveringTreeAction(new Config("config.xml"));
				if (pcta.doit())
					System.out.println("Done");
				else
					System.out.println("Error occurred. See above.");
			} else if (command.startsWith("format")) {
				//Get list of files to parse
				String[] fields = command.split("=");
				// The list file is named by the text after "=", for example "format=list.txt"
				// reads list.txt.
				String formatInfo = IOAssistance.readEntireFile(fields[1].trim());
				String[] lines = formatInfo.split("\n");
				String[] fileNames = new String[3];
				int n = 0;
				for (String line : lines) {
					line = line.trim();
					// Blank lines and lines starting with "#" are not counted toward a triple.
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					// Lines fill the three slots in order. For lines a, b, c, d, the triple a, b,
					// c runs and d is left pending and ignored at the end.
					fileNames[n++] = line;
					if (n == 3) {
						PanelBiblLatexAction pbla = new PanelBiblLatexAction(fileNames);
						if (pbla.doit())
							System.out.format("Success: %s, %s, %s\n", fileNames[0], fileNames[1], fileNames[2]);
						else
							System.out.format("Error occurred for triplet: %s, %s, %s. See previous line.", fileNames[0], fileNames[1], fileNames[2]);
						// Resetting the count reuses the same array for the next triple.
						n = 0;
					}
				}
			}
		} else {
			// With no arguments the window is built on the Swing event thread.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					//Make bold not be bold
					javax.swing.UIManager.put("swing.boldMetal", Boolean.FALSE); 
	
					try {
						new Main().setVisible(true);
					} catch (Exception ex) {
						// A failure while constructing the window is only printed, and no window
						// appears.
						System.out.println(ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Returns without acting on any command.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(""))
			return;
	}

	public InputStream[] getInputStreams(String sourceEncoding, String targetEncoding) {
		String[] fileNames = FSM.createFileNames("", sourceEncoding, targetEncoding);
		InputStream[] iss = new InputStream[fileNames.length];
		int i = 0;
		for (String name : fileNames) {
			String fname = String.format("%s/%s", config.transcoderDirectory, name);
			try {
				// The index is evaluated before the file is opened, so a file that cannot be
				// opened leaves a null in its slot and later files keep their positions.
				iss[i++] = new FileInputStream(fname);
			} catch (Exception ex) {
				/* Do nothing */
			}
		}
		// The array is as long as the list of names, with null entries for files that could not be
		// opened.
		return iss;
    }
}
