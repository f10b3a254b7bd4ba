/*
 * Runs a SAX pass over one XML file and applies the rule tables taken from a ParseBiblLayout,
 * writing output through the buffer managers attached to those rules. startDocument must run
 * before any element event, because it opens the writer and hands it to every rewrite and trigger
 * buffer manager; endDocument closes it. characters collects text per dotted element path, and
 * endElement consumes that text. At each element end it applies subordinate formats, rewrite
 * expressions and rewrite rules, prints pending buffers at generation points and fires
 * after-triggers. startElement fires before-triggers and feeds attribute values to rules keyed as
 * path@attribute.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.torneren.StackEntry;
import org.torneren.catalogs.Buffer;
import org.torneren.catalogs.BufferManager;
import org.torneren.catalogs.FormatInfo;
import org.torneren.catalogs.RewriteExpression;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FormatWithBiblLayout extends SAXParserAdapter {

	private ParseBiblLayout layout;

	/**
	 * Line number of the most recent end tag; being static, it is shared by all instances and
	 * overwritten by every parse.
	 */
	public static int lastLineNumber = 0;
	private Hashtable<String,String> lang = new Hashtable<String,String>();
	private StringBuilder results = new StringBuilder();

	/**
	 * Keys are full dotted paths from the root, optionally with [name=value] predicates; attribute
	 * rules add a suffix such as TEI.bibl@type.
	 */
	private Hashtable<String,ArrayList<Buffer>> rewriteRules;
	private Hashtable<String,Boolean> generationPoints;
	private Hashtable<String,ArrayList<RewriteExpression>> rewriteExpressions = new Hashtable<String,ArrayList<RewriteExpression>>();
	private Hashtable<String,ArrayList<Buffer>> afterTriggers;
	private Hashtable<String,ArrayList<Buffer>> beforeTriggers;
	private Hashtable<String,ArrayList<FormatInfo>> formats;
	private ArrayList<FormatInfo> formatsGeneral;

	private String filename;
	private String outputFilename;

    private int bufferCount = 0;
    BufferedWriter out;

    class ValueInfo {
    	String value;
    	int idx;
    }

	/**
	 * Stores the tables the layout returns. rewriteRules and generationPoints are used without
	 * null checks, so the layout must supply both, while the trigger, format and expression tables
	 * may be null.
	 */
	public FormatWithBiblLayout(String filename, String outputFilename, ParseBiblLayout layout) throws Exception {
		this.filename = filename;
		this.outputFilename = outputFilename;
		this.layout = layout;
		this.rewriteRules = layout.getRewriteRules();
		this.generationPoints = layout.getGenerationPoints();
		this.rewriteExpressions = layout.getRewriteExpressions();
		this.afterTriggers = layout.getAfterTriggers();
		this.beforeTriggers = layout.getBeforeTriggers();
		this.formats = layout.getFormats();
		this.formatsGeneral = layout.getFormatsGeneral();
	}

	/**
	 * Parses with this object as the handler, so the SAX callbacks below do all the work; a
	 * failure is rethrown unchanged after the writer is closed.
	 */
	void format() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();

        try {
            saxParser.parse(new File(filename), this);
        }
        catch (Exception ex) {
        	// endDocument is not reached, so the writer is closed here.
        	if (out != null) out.close();
        	throw ex;
        }
	}

	public String getOutput() {
		return results.toString();
	}

	@Override
	public void startDocument() throws SAXException {
	    try {
	    	// Every buffer manager below is given this one stream, so it must be open before the
	    	// loops run.
	    	out = IOAssistance.openWriter(outputFilename);

	    	Enumeration<ArrayList<Buffer>> en = rewriteRules.elements();
	    	while (en.hasMoreElements()) {
	    		ArrayList<Buffer> bufferList = en.nextElement();
	    		for (Buffer buffer : bufferList) {
	    			buffer.bufferManager.setOutput(out);
	    		}
	    	}

	    	// The trigger tables are optional, unlike rewriteRules.
	    	if (afterTriggers != null) {
		    	en = afterTriggers.elements();
		    	while (en.hasMoreElements()) {
		    		ArrayList<Buffer> bufferList = en.nextElement();
		    		for (Buffer buffer : bufferList) {
		    			buffer.bufferManager.setOutput(out);
		    		}
		    	}
	    	}

	    	if (beforeTriggers != null) {
		    	en = beforeTriggers.elements();
		    	while (en.hasMoreElements()) {
		    		ArrayList<Buffer> bufferList = en.nextElement();
		    		for (Buffer buffer : bufferList) {
		    			buffer.bufferManager.setOutput(out);
		    		}
		    	}
	    	}
	    }
	    catch (Exception ex) {
	    	throw new SAXException(ex);
	    }

	}

	@Override
	public void endDocument() throws SAXException {
	    try {
	    	out.close();
	    }
	    catch (Exception ex) {
	    	throw new SAXException(ex);
	    }

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		if (locator.getLineNumber() == 4259)
			localName = null;

		// The element is pushed before buildPath and getCandidateKeys so that both include it.
		push(qName, atts, locator.getLineNumber());

		String path = buildPath();

		// report the start of each generation point, with its type and xml:id if present
		if (generationPoints.get(path) != null) {
			String msg = String.format("%d. start container %s", locator.getLineNumber(), path);

			String type = atts.getValue("type");
			if (type != null)
				msg += String.format(" type=%s", type);

			String id = atts.getValue("xml:id");
			if (id != null)
				msg += String.format(" xml:id=%s", id);

			PanelBiblLatex.debug(msg);
		}

		try {
	    	// get all keys that would match current path
			ArrayList<String> candidateKeys = null;

			// check to see if this endpoint might be awaiting a trigger
			if (beforeTriggers != null && beforeTriggers.size() > 0) {
				
				// These keys carry the current element's own attributes as predicates, so a
				// before-trigger can be registered under a key like TEI.bibl[type=book].
				candidateKeys = getCandidateKeys(true);
				for (String key : candidateKeys) {
					ArrayList<Buffer> triggers = beforeTriggers.get(key);
					if (triggers != null) {
						for (Buffer trigb : triggers)
							trigb.bufferManager.fireTrigger();
					}
				}
			}
			
			// put all matching rewrite rules on your list
			int length = atts.getLength();

			// These keys leave out the current element's predicates before an attribute name is
			// appended. For a stack TEI, bibl whose bibl carries type, the key checked is
			// TEI.bibl@type, plus variants with ancestor predicates.
			candidateKeys = getCandidateKeys(false);
			for (String prefix : candidateKeys) {
				for (int i = 0; i < length; i++) {
					String attName = atts.getQName(i);
					String key = String.format("%s@%s", prefix, attName);
					ArrayList<Buffer> rewriteBuffers = rewriteRules.get(key);
					if (rewriteBuffers != null) {
						String attValue = atts.getValue(i);
						for (Buffer buffer : rewriteBuffers) {
							buffer.bufferManager.addBuffer(path, pathStack, key, buffer.attribute, attValue);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			throw new SAXException(ex.getMessage());
		}
	}

	/**
	 * Builds every full path for the stack, each level optionally carrying one of its attributes
	 * as a predicate. For the stack a{k=v}, b with appendLastAttributes false: level 0 gives [a,
	 * a[k=v]]. Level 1 then gives [a.b, a[k=v].b], skipping b's attributes. With true, b{t=x}
	 * would add a.b[t=x] and a[k=v].b[t=x]. Variant order follows Hashtable enumeration and is not
	 * fixed.
	 */
	ArrayList<String> getCandidateKeys(boolean appendLastAttributes) {
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<String> delta = new ArrayList<String>();
		paths.add("");
		int numLevels = pathStack.size();
		for (int i = 0; i < numLevels; i++) {
			StackEntry se = pathStack.get(i);
			// first, add qName to current set of paths
			int len = paths.size();
			for (int j = 0; j < len; j++) {
				String path = paths.get(j);
				String delim = ".";
				if (path.length() == 0)
					delim = "";
				path += delim + se.qName;
				paths.set(j, path);
			}

			// now add each attribute
			if (se.atthash != null &&
				(appendLastAttributes || i != numLevels-1)) {
				// delta is built from the paths as they stood before this level, so each variant
				// carries at most one predicate per level. Two attributes add two variants per
				// path, not a combined one.
				delta.clear();
				for (String path : paths) {
					Enumeration<String> en = se.atthash.keys();
					while (en.hasMoreElements()) {
						String attname = en.nextElement();
						String attvalue = se.atthash.get(attname);
						delta.add(path + String.format("[%s=%s]", attname, attvalue));
					}
				}
				paths.addAll(delta);
			}
		}

		return paths;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String path = buildPath();
		lastLineNumber = locator.getLineNumber();

		if (locator.getLineNumber() == 4252)
			localName = null;

		if (qName.equals("relatedItem"))
			qName = "relatedItem";

		Hashtable<String, ArrayList<FormatInfo>> promotionRules = null;

		try {
			if (formats != null) {
				// check to see if any format rules involve the current element
				ArrayList<FormatInfo> fis = null;
				// Drops leading segments until a format table entry matches. For TEI.text.bibl it
				// tries TEI.text.bibl, then text.bibl, then bibl, and leaves fis null if none
				// match.
				while (true) {
					fis = formats.get(path);
					if (fis == null) {
						int idx = path.indexOf(".");
						if (idx != -1) {
							path = path.substring(idx+1);
							continue;
						}
					}

					break;
				}

				// Only subordinate formats whose conditions hold on the current stack are kept,
				// grouped under the element's qName.
				if (fis != null) {
					// subordinate formats whose conditions hold become promotion rules for this element
					for (FormatInfo fi : fis) {
						if (fi.subordinate && fi.testConditions(pathStack)) {
							if (promotionRules == null) 
								promotionRules = new Hashtable<String, ArrayList<FormatInfo>>(); 
							
							ArrayList<FormatInfo> rules = promotionRules.get(qName);
							if (rules == null) {
								rules = new ArrayList<FormatInfo>();
								promotionRules.put(qName, rules);
							}
							rules.add(fi);
						}
					}
				}
			}

			// The lookup loop shortened path, so the full path is rebuilt before reading the
			// element's text.
			path = buildPath();

			StringBuilder buffer = buffers.get(path);
			String value = "";
			if (buffer != null) {
				value = buffer.toString().trim();
				// Cleared after reading so a later element with the same path starts empty.
				buffer.setLength(0);
			}

			ArrayList<FormatInfo> fis = null;
			if (promotionRules != null)
				fis = promotionRules.get(qName);

			// These keys include the current element's attributes, and the same list is reused for
			// the after-triggers below.
			ArrayList<String> keys = getCandidateKeys(true);
			if (fis != null) {
				// Formats apply in list order, each taking the previous result. The final text is
				// appended to the parent path's buffer and joins the parent's own text. A root
				// element has no parent, so its value goes nowhere. In this branch no rewrite rule
				// or expression sees the value.
				for (FormatInfo fi : fis) {
					value = fi.format(value);
				}
				int idx = path.lastIndexOf(".");
				if (idx != -1) {
					String parent = path.substring(0,idx);
					StringBuilder sb = buffers.get(parent);
					if (sb == null) {
						sb = new StringBuilder();
						buffers.put(parent, sb);
					}
					sb.append(value);
				}
			}
			else {
				// see if this path is buffering out data for any rule
				if (rewriteExpressions != null)
					RewriteExpression.processExpressionBuffers(out, rewriteExpressions.get(path), path, value, pathStack);
				
				// Each rewrite buffer under any matching key receives the trimmed text, which may
				// be empty.
				for (String key : keys) {
					ArrayList<Buffer> rewriteBuffers = rewriteRules.get(key);
					if (rewriteBuffers != null) {
						for (Buffer rb : rewriteBuffers) {
							rb.bufferManager.addBuffer(path, pathStack, key, rb.attribute, value);
						}
					}
				}
			}

			path = buildPath();

			// print all pending data
			if (generationPoints.get(path) != null)
				BufferManager.printBuffers();

			if (afterTriggers != null) {
				// now respond to any afterTriggers
				for (String key : keys) {
					ArrayList<Buffer> triggers = afterTriggers.get(key);
					if (triggers != null) {
						for (Buffer trigb : triggers)
							trigb.bufferManager.fireTrigger();
					}
				}
			}
			
			if (BufferManager.bufferCount > 0)
				PanelBiblLatex.debug(String.format("%d. end %s, %d data lines printed\n", locator.getLineNumber(), path, BufferManager.bufferCount));
			else if (generationPoints.get(path) != null)
				PanelBiblLatex.debug(String.format("%d. end %s\n", locator.getLineNumber(), path));
		}
		catch (Exception ex) {
			// The message is prefixed with BufferManager.debugCount.
			throw new SAXException(String.format("%d. %s", BufferManager.debugCount, ex.toString()));
		}
		
		// Popped last so every step above still sees the closing element on the stack.
		pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node across several calls, so the chunks are appended. Text lands
		// under the innermost open element's path. A parent's buffer therefore gets only its
		// direct text plus any promoted child results.
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}

		sb.append(new String(ch, start, length));
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		// do nothing
	}
}
