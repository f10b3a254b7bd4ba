package utilities;

import org.torneren.Config;

/**
 * A helper class for PanelCoveringTree from which the actual work is done.
 *
 */
public class PanelCoveringTreeAction
{
  private Config config;
  
  public PanelCoveringTreeAction(Config config)
  {
    this.config = config;
  } // construtor

  /**
   * Returns true only if all three steps finish. Paths are gathered first because the interface
   * definition is built from their list.
   */
  public boolean doit()
  {
    try {
      AllPaths         allPaths = new AllPaths(config.catalogEntriesWithFacsimiles);
      InterfaceDefinition intdef   = new InterfaceDefinition("index.xml", allPaths.pathList, config.transcoderDirectory);
      
      new CoveringTree(config.catalogEntriesWithFacsimiles, intdef, config.transcoderDirectory);
      return true;
    } catch (Exception ex) {
      // Any failure is printed and reported as false rather than thrown.
      System.out.format(" failed with %s\n", ex.getMessage());
      return false;
    }
  } // doit

} // PanelCoveringTreeAction
