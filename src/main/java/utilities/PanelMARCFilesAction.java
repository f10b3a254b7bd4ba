package utilities;

import java.io.File;

import org.torneren.Config;

/**
 * Run the action associated with pressing the Doit button. It uses
 * a mapmarc.xml that must be accessible to the program.
 */
public class PanelMARCFilesAction {
    
    private Config config;
    /**
     * the constructor
     * @param config the parameters
     */
    public PanelMARCFilesAction(Config config) {
        this.config = config;
    }
    
    /**
     * Do the action
     * @return true on success
     */
    public boolean doit() {
        try {
            
            // mapmarc.xml is named without a directory.
            MARCXMLParse pmm = new MARCXMLParse("mapmarc.xml");            
            File dir = new File("MARCRecords");
            // Creates MARCRecords under the working directory; mkdirs does nothing if it already
            // exists.
            dir.mkdirs();
            String catalogs = this.config.catalogEntriesOriginal;
            dir = new File(catalogs);
            // listFiles returns null when the path is not a readable directory. The loop then
            // throws, and doit returns false.
            File [] files = dir.listFiles();
            for (File file : files) {
                String name = file.getName();
                // Only files with these case-sensitive prefixes and the .xml suffix are converted.
                if ((name.startsWith("br") || name.startsWith("penn") || name.startsWith("msindic5")) && name.endsWith(".xml")) {
                    System.out.format("Searching %s\n", name);
                    MARCFragmentCollector fc = new MARCFragmentCollector(file.getAbsolutePath(),pmm);
                    MARCCreationFromTEI sm = new MARCCreationFromTEI(file.getAbsolutePath(),pmm,fc);
                    sm.parse();
                }
            }
             
            return true;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return false;
        }
    }
    
}
