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
import org.torneren.ResourceInputStream;

/**
 * Swing window with one tab per utility. Given the argument coveringTree, it runs that task
 * without a window.
 */
public class Main extends JFrame implements ActionListener,ResourceInputStream {
	JLabel lbl;
	/**
	 * Loaded from config.xml relative to the working directory.
	 */
	Config config = new Config("config.xml");
	
	public Main() throws Exception {
		super("Utilities");
		initComponents();
	}
	private void initComponents() throws Exception {
		int y = 0;
		GraphicsEnvironment.getLocalGraphicsEnvironment();
		String line = null;
		int n = 0;
		int total = 0;
		Toolkit tk = Toolkit.getDefaultToolkit();
		// Half the screen width, and 50 pixels short of the screen height.
		Dimension d = new Dimension(tk.getScreenSize().width / 2,
			tk.getScreenSize().height - 50);
		setMinimumSize(d);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		// build the tab panel
		JTabbedPane jtp = new JTabbedPane();
		jtp.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		add(jtp,BorderLayout.NORTH);
		jtp.addTab("Link texts to images", new PanelLinkableTexts(this,config));
		jtp.addTab("Query XML",new PanelSearchXML(this,config));
		jtp.addTab("Create covering tree",new PanelCoveringTree(this,config));
		jtp.addTab("TIFF to JPEG",new PanelTIFF_JPEGConversion(this,config));
		jtp.addTab("JPEG to Petite",new PanelJPEG_PetiteConversion(this,config));
		jtp.addTab("RTF conversion",new PanelRTFConversion(this,config));
		jtp.addTab("Create Astadhyayi app", new PanelAstadhyayi(this,config));
		jtp.addTab("Create Paths", new PanelCreatePaths(this,config));
		jtp.addTab("Prepare SL Document", new PanelPrepareSLDocumentV2(this,config));
		jtp.addTab("LIES table", 
				new PanelLIESTable(this,config,String.format("%s/Keymaps/slp1UnicodeDev2010Dec1.txt", config.transcoderDirectory)));
		jtp.addTab("Titus",new PanelTitus(this,config));
		jtp.addTab("Create TextsList.jsp",new PanelTextsList(this,config));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	public static void main(String[] args) throws Exception {
		// Any other first argument does nothing.
		if (args.length>0) {
			String command=args[0];
			if (command.equals("coveringTree")) {
				PanelCoveringTreeAction pcta = new PanelCoveringTreeAction(new Config("config.xml"));
				if (pcta.doit())
					System.out.println("Done");
				else
					System.out.println("Error occurred. See above.");
			}
		}
		else {
			// The window is built on the event dispatch thread, as Swing requires.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Must be set before the components are created to take effect.
					UIManager.put("swing.boldMetal", Boolean.FALSE);
					try {
						Main main = new Main();
						main.setVisible(true);
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("")) {
		}
	}
	@Override
	public InputStream[] getInputStreams(String sourceEncoding,
			String targetEncoding) {
			// One stream per file name, each resolved under the transcoder directory. A file that
			// cannot be opened leaves null at its index, and the remaining entries keep their
			// positions.
			String [] fileNames = FSM.createFileNames("", sourceEncoding, targetEncoding);
			InputStream [] iss=new InputStream[fileNames.length];
			int i=0;
			for (String name:fileNames) {
				String fname=String.format("%s/%s",config.transcoderDirectory,name);
				try {
					iss[i++]=new FileInputStream(fname);
				}
				catch (Exception ex) {
				}
			}
			return iss;
	}
}
