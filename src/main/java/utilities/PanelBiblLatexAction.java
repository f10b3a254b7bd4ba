/*
 * Holds the names of a layout file, a source file and a target file. doit parses the layout with
 * ParseBiblLayout, then formats the source into the target with FormatWithBiblLayout. Any
 * exception from either step is printed and turned into a false result instead of being thrown.
 */
package utilities;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

public class PanelBiblLatexAction {
	String formattingFile;
	String sourceFile;
	String targetFile;
	
	/**
	 * The array needs at least three entries, in the order layout, source, target; any further
	 * entries are ignored.
	 */
	PanelBiblLatexAction(String[] fileName) {
		formattingFile = fileName[0];
		sourceFile = fileName[1];
		targetFile = fileName[2];
	}
	
	PanelBiblLatexAction(String formattingFile, String sourceFile, String targetFile) {
		this.formattingFile = formattingFile;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
	}

	public boolean doit() {
		boolean rc = true;
		// Parsing must succeed first because the formatter is built from the parsed layout. A
		// failure in either step skips the rest.
		try {
			ParseBiblLayout pbl = new ParseBiblLayout(formattingFile);
            FormatWithBiblLayout fwl = new FormatWithBiblLayout(sourceFile, targetFile, pbl);
            fwl.format();    
		} catch (Exception ex) {
			// The exception is printed here, so callers only need the boolean to report failure.
			System.out.format("Failed with: %s\n", ex.toString());
			rc = false;
		}
		return rc;
	}

	private void scriptTest() throws Exception {
	    //  Create a new ScriptEngineManager
	    ScriptEngineManager manager = new ScriptEngineManager();
	    // Get JavaScript engine
	    ScriptEngine engine = manager.getEngineByName ("JavaScript");
	    // define a variable
	    engine.put("x", "hello");
	    // evaluate JavaScript code from String
	    String result = (String) engine.eval("x = x + x;");
	    System.out.println  (result);
	      
	    //Use bindings and evaluate script
	    ScriptContext newContext = new SimpleScriptContext();
	    Bindings engineScope = newContext.getBindings(ScriptContext.ENGINE_SCOPE);
	    engineScope.put("x", "world");
	    engine.eval("println(x);", newContext);
	}
}
