/*
 * Parses an index definition XML file with SAX into field descriptions (LabelInfo), named groups
 * and trigger constraints. The constructor runs the whole parse. During the parse, startElement
 * pushes each element onto pathStack, characters buffers text under the dotted element path, and
 * endElement builds objects from that text before popping. endDocument then gives each label its
 * select numbers and flattens every field's paths, including concatenation chains, into allPaths.
 * getPaths must be called only after construction. The labels list is static, so all instances
 * share it, and each new instance clears it.
 */
package utilities;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.torneren.StackEntry;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class InterfaceDefinition extends DefaultHandler2 implements
		SAXParserHandler,Serializable {
	transient Locator locator;
	/**
	 * Open elements from the root to the current one; buildPath joins their qNames with dots, e.g.
	 * "index.fields.field.path".
	 */
	transient ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
	/**
	 * Text gathered for each element path; endElement reads it and empties it, so the next element
	 * with the same path starts blank.
	 */
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
	/**
	 * Group 1 captures everything before the first slash, e.g. "a.b/x/" gives "a.b", and that is
	 * the key for seenPaths.
	 */
	public static Regex reFormat = new Regex("", "^([^/]+)(?:/(.*)/)?");
	/**
	 * Static, so the flag set from the root element's proofreading attribute is seen by every
	 * instance.
	 */
	public static boolean proofreading = false;
	
	/**
	 * Static and shared by all instances; each constructor clears it before parsing.
	 */
	public static ArrayList<LabelInfo> labels = new ArrayList<LabelInfo>();
	LabelInfo currentLabelInfo = null;
	/**
	 * Paths gathered for the field now open; endElement hands this list to the field and starts a
	 * new one.
	 */
	ArrayList <PathInfo> currentPaths = new ArrayList<PathInfo>();
	/**
	 * First node of the concatenation chain being built; every PathInfo in the chain points back
	 * to it through head.
	 */
	PathInfo headNode;
	/**
	 * Latest path made from a field's path element; a constraint closing later targets this
	 * PathInfo.
	 */
	PathInfo currentPathInfo;
	ListNode lastListNode;
	String currentPath;
	/**
	 * These three constraint parts are not cleared after use, so a constraint that omits a child
	 * keeps the earlier constraint's value.
	 */
	String constraintPath;
	String constraintValue;
	String constraintTrigger;
	/**
	 * Filled by endDocument; getPaths reads it.
	 */
	ArrayList<PathInfo> allPaths=new ArrayList<PathInfo>();
	/**
	 * Keyed by trigger path; each list holds the constraints that share that trigger.
	 */
	Hashtable<String,ArrayList<TriggerInfo>> triggers=new Hashtable<String,ArrayList<TriggerInfo>>();
	// Triggers have a path, a value, and a path to the actual field being constrained. 
	// getPaths() creates a hashtable of the paths. The paths to be extracted from the
	// raw XML are combined with the paths in the triggers. 
	// This hashtable has an entry for each trigger path. The entry is a PathInfo object.
	Hashtable<String,PathInfo> triggerPathInfo=new Hashtable<String,PathInfo>();
	// Items with predicates need special handling. We want to be able to have multiple 
	// identical paths. These may have different predicate values so we have an ArrayList.
	// The key in the hash is the path with the predicate values removed.
	Hashtable<String,ArrayList<PathInfo>> predicates=new Hashtable<String,ArrayList<PathInfo>>();
	ArrayList<String> pathList;
	String transcoderDirectory;
	/**
	 * Kept in document order, and that order fixes the select numbers given in endDocument.
	 */
	ArrayList<GroupInfo> groups=new ArrayList<GroupInfo>();
	GroupInfo currentGroup;
	int currentSelectIndex=0;
	int debugID=0;
	/**
	 * Partial paths are kept here instead of in any field's path list.
	 */
	ArrayList<PathInfo> partialPaths=new ArrayList<PathInfo>();
	/**
	 * Keyed by the text before the first slash, so a second path with the same prefix reuses the
	 * first PathInfo.
	 */
	Hashtable<String,PathInfo> seenPaths=new Hashtable<String,PathInfo>();
	
	public InterfaceDefinition(String fileName, ArrayList<String> completePaths, String transcoderDirectory) throws Exception {
		labels.clear();
		pathList = completePaths;
		this.transcoderDirectory=transcoderDirectory;
		// External general and parameter entities are switched off before the parser is created,
		// so they must be set on the factory first.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();

		try {
			// Parsing runs to completion here, and any parse exception is rethrown unchanged to
			// the caller.
			saxParser.parse(new File(fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Puts pi into h by its full path, replacing any entry with the same string. A path with
	 * predicates is also listed under its stripped key, so "a.b[x=1]" and "a.b[x=2]" both go into
	 * the list for "a.b".
	 */
	private void savePath(Hashtable<String, PathInfo>h,PathInfo pi) {
		h.put(pi.path,pi);
		if (pi.predicates!=null) {
			String key = removePredicates(pi.path);
			ArrayList<PathInfo> a = predicates.get(key);
			if (a==null) {
				a = new ArrayList<PathInfo>();
				predicates.put(key,a);
			}
			a.add(pi);
		}
	}
	
	/**
	 * Call only after parsing, because allPaths is filled in endDocument. A trigger's constraint
	 * path is added only when no extracted path has exactly the same string; otherwise the
	 * constraint takes that path's PathInfo, which gathers the values.
	 */
	public Hashtable<String, PathInfo> getPaths() {
		Hashtable<String, PathInfo> h=new Hashtable<String, PathInfo>();
		for (PathInfo pi:allPaths) {
			savePath(h,pi);
		}
		Enumeration<String> en = triggers.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			ArrayList<TriggerInfo> tis = triggers.get(key);
			for (TriggerInfo ti:tis) {
				if (h.get(ti.constraint.path)==null)
					savePath(h,ti.constraint);
				else
					ti.constraint=h.get(ti.constraint.path);
			}
		}
		return h;
	}

	/**
	 * Drops everything from the first "[" in each dot-separated component, e.g. "a[1].b[x=2].c"
	 * becomes "a.b.c"; a path without brackets comes back unchanged.
	 */
	String removePredicates(String path) {
		StringBuilder sb = new StringBuilder();
		String [] components = path.split("\\.");
		String delim="";
		for (String component:components) {
			int idx = component.indexOf("[");
			if (idx==-1) {
				sb.append(String.format("%s%s", delim,component));
			}
			else {
				sb.append(String.format("%s%s", delim,component.substring(0, idx)));
			}
			delim=".";
		}
		return sb.toString();
	}
	
	/**
	 * Linear scan of the static labels; returns the first label with an equal name, or null.
	 */
	public LabelInfo findLabel(String name) {
		for (LabelInfo li:labels) {
			if (li.label.equals(name))
				return li;
		}
		return null;
	}
	/**
	 * For each label, reports on standard output every group the field names that exists but does
	 * not list the label. A group name that matches no group is not reported.
	 */
	public boolean validateFields() {
		boolean rc=true;
		ArrayList<String> missingGroups = new ArrayList<String>();
		StringBuilder sb=new StringBuilder();
		for (LabelInfo li:labels) {
			missingGroups.clear();
			for (String labelGroup:li.groups) {
			    for (GroupInfo gi:groups ) {
			    	if (gi.name.equals(labelGroup)) {
						boolean found=false;
			    		for (String label:gi.labels) {
			    			if (label.equals(li.label)) {
			    				found=true;
			    				break;
			    			}
			    		}
			    		if (!found)
				    		missingGroups.add(gi.name);
			    	}
			    }
			}
			if (missingGroups.size()!=0) {
				String delim = "";
			    for (String name:missingGroups) {
			    	sb.append(String.format("%s%s", delim,name));
			    	delim=", ";
			    }
			    System.out.format("The label '%s' is not found in these groups: %s\n",li.label,sb.toString());
			    // The builder is reused for the next label, so it is emptied after each report.
			    sb.setLength(0);
			 }
	    }
		return rc;
	}
	private void push(String qName, Attributes atts) {
		pathStack.add(new StackEntry(qName, atts));
	}

	/**
	 * Returns null instead of throwing when the stack is empty.
	 */
	private StackEntry pop() {
		int last = pathStack.size() - 1;
		StackEntry top = null;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	private StackEntry peek() {
		int last = pathStack.size() - 1;
		StackEntry top = null;
		if (last >= 0) {
			top = pathStack.get(last);
		}
		return top;
	}

	/**
	 * The path includes the element now open, because push runs before this in startElement and
	 * pop runs after it in endElement.
	 */
	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (StackEntry se : pathStack) {
			sb.append(String.format("%s%s", delim, se.qName));
			delim = ".";
		}
		return sb.toString();
	}

	/**
	 * Prefixes the message with the locator's current line; warning, error and fatalError only
	 * print through here and throw nothing themselves.
	 */
	private void displayError(String msg) {
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}

	// error handlers
	@Override
	public void warning(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	//
	// Methods of SAXParserHandler
	//

	// Locator
	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
		// selectNumber runs across the labels of all groups in order, so each place a label
		// appears gets its overall index. Example: groups A[x,y] and B[x] give x the numbers 0 and
		// 2, and give y the number 1.
		for (LabelInfo li:labels) {
			int selectNumber=0;
			for (GroupInfo gi:groups) {
				for (String label:gi.labels) {
					if (li.label.equals(label)) {
						li.selectNumbers.add(selectNumber);
					}
					++selectNumber;
				}
			}
		}
		// combine paths
		for (LabelInfo li:labels) {
			++debugID;
			// Each field path is added, then the nodes chained after it; Delimiter nodes are
			// skipped, so a chain P1 -> D -> P2 adds P1 and P2.
			for (PathInfo pi:li.paths) {
				allPaths.add(pi);
				ListNode node = pi.getNext();
				while (node!=null) {
					if (node instanceof PathInfo) {
						allPaths.add((PathInfo)node);
					}
					node = node.getNext();
				}
			}
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if (locator.getLineNumber()==662)
			localName=null;
		// Pushed before the path is built, so path names this element itself.
		push(qName, atts);
		String path = buildPath();
		if (path.equals("index")) {
			if (atts.getValue("proofreading")!=null)
				proofreading = atts.getValue("proofreading").equals("y");
		}
		else if (path.equals("index.fields.field")) {
			currentLabelInfo = new LabelInfo();
			// Only the exact value "y" turns these flags on; a missing attribute leaves them
			// false.
			currentLabelInfo.searchable=atts.getValue("searchable")!=null && atts.getValue("searchable").equals("y");
			currentLabelInfo.showMissing=atts.getValue("showMissing")!=null && atts.getValue("showMissing").equals("y");
			labels.add(currentLabelInfo);
		}
		else if (path.equals("index.fields.field.path")) {
			// Each path element overwrites lang, so the last path's xml:lang is the one kept.
			currentLabelInfo.lang=atts.getValue("xml:lang");
		}
		else if (path.equals("index.groups.group")) {
			currentGroup=new GroupInfo(atts.getValue("name"));
			groups.add(currentGroup);
		}
		else if (path.equals("index.fields.field.keywords")) {
			String s = atts.getValue("exactMatch");
			currentLabelInfo.exactKeywordMatch=(s!=null && s.equals("y"));
		}
		else if (path.equals("index.fields.field.stoplist")) {
			String s = atts.getValue("exactMatch");
			currentLabelInfo.exactStopListMatch=(s!=null && s.equals("y"));
		}
		else if (path.equals("index.fields.field.ranges")) {
			// The list exists only once a ranges element opens, and range elements inside it add
			// to that list.
			currentLabelInfo.ranges = new ArrayList<RangeInfo>();
		}
		else if (path.equals("index.fields.field.ranges.range")) {
			String start = atts.getValue("start");
			String end = atts.getValue("end");
			if (start!= null && end!=null)
				currentLabelInfo.ranges.add(new RangeInfo(start,end));
			else
				System.out.println("range is missing a start or end attribute");
		}
		else if (path.equals("index.fields.field.maps")) {
			currentLabelInfo.maps = new ArrayList<MapInfo>();
		}
		else if (path.equals("index.fields.field.maps.map")) {
			String from = atts.getValue("from"); 
			String to = atts.getValue("to");
			// A map is added even when from or to is absent, in which case that side is null.
			currentLabelInfo.maps.add(new MapInfo(from, to));
		}
	}

	/**
	 * Values that do not match reFormat are ignored. A path seen before gets this value's
	 * expression added to the existing PathInfo, which is then added to the current field again,
	 * and null is returned. A new partial path goes to partialPaths instead of the field's list.
	 * The path, seen before or new, becomes currentPathInfo, which the field's constraints restrict.
	 */
	private PathInfo createPathInfo(String value) throws SAXException {
		PathInfo pi = null;
		if (locator.getLineNumber()==504)
			pi = null;
		reFormat.reset(value);
		if (reFormat.find()) {
			String path = reFormat.getGroup(1);
			// A repeated prefix adds this value's expression to the existing PathInfo and lists it
			// again for the current field.
			if (seenPaths.get(path)!=null) {
				System.out.format("Dup path: %s\n",path);
				PathInfo pi2 = seenPaths.get(path);
				try {
					pi2.extractRegularExpression(value,currentLabelInfo);
				}
				catch (Exception ex) {
					throw new SAXException(ex.getMessage());
				}
				currentPaths.add(pi2);
				currentPathInfo = pi2;
			}
			else {
				try {
					pi = new PathInfo(value, currentLabelInfo);
				} catch (Exception ex) {
					throw new SAXException(ex.getMessage());
				}	
				seenPaths.put(path, pi);
				currentPathInfo = pi;
				// A partial path is still recorded in seenPaths and becomes currentPathInfo, so
				// later duplicates and constraints find it.
				if (pi.isPartial) {
					partialPaths.add(pi);
				}
				else {
					currentPaths.add(pi);
				}
			}
		}
		return pi;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (locator.getLineNumber()==742)
			localName=null;
		// Path and buffer are read before pop, so they belong to the element now closing.
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		String value = "";
		if (buffer != null) {
			// trim off leading and trailing white space
			value = buffer.toString().trim();
			buffer.setLength(0);
		}
		if (path.equals("index.fields.field")) {
			// The closing field takes every path gathered from its children.
			currentLabelInfo.paths = currentPaths;
			currentPaths = new ArrayList<PathInfo>(); 
		} else if (path.equals("index.fields.field.path")) {
			createPathInfo(value);
		} else if (path.equals("index.fields.field.label")) {
			currentLabelInfo.label = value;
		} else if (path.equals("index.fields.field.keywords")) {
			currentLabelInfo.keywords = createList(value);
		} else if (path.equals("index.fields.field.stoplist")) {
			currentLabelInfo.stopList = createList(value);
		} else if (path.equals("index.fields.field.concatenate")) {
			// The chain state is cleared when a concatenate ends, so the next concatenate starts a
			// new chain.
			lastListNode = null;
			headNode= null;
		} else 	if (path.equals("index.fields.field.concatenate.path")) {
			PathInfo pi = null;
			try {
				pi = new PathInfo(value,currentLabelInfo);
			}
			catch (Exception ex) {
				throw new SAXException(ex.getMessage());
			}
			// Only the first path of a chain goes into the field's list; later nodes are reached
			// through setNext. Example: path, delimiter, path gives P1 -> D -> P2, with only P1
			// listed and head set to P1 on both PathInfo nodes.
			if (lastListNode!=null) {
				lastListNode.setNext(pi);
			}
			else {
				currentPaths.add(pi);
			}
			if (headNode==null)
				headNode=pi;
			pi.head=headNode;
			lastListNode = pi;
		} else if (path.equals("index.fields.field.concatenate.delimiter")) {
			Delimiter delim = new Delimiter(value);
			// A delimiter needs an earlier path in the chain to attach to.
			if (lastListNode==null)
				throw new SAXException("Delimiter cannot be first");
			lastListNode.setNext(delim);
			lastListNode = delim;
		} else if (path.equals("index.fields.field.constraint.path")) {
			constraintPath=value;
		} else if (path.equals("index.fields.field.constraint.value")) {
			constraintValue=value;
		} else if (path.equals("index.fields.field.constraint.trigger")) {
			constraintTrigger=value;
		} else if (path.equals("index.fields.field.constraint")) {
			// Runs after the trigger, path and value children have closed. The first constraint
			// for a trigger also stores a PathInfo for the trigger path in triggerPathInfo.
			ArrayList<TriggerInfo> a = triggers.get(constraintTrigger);
			if (a==null) {
				a = new ArrayList<TriggerInfo>();
				triggers.put(constraintTrigger, a);
				// Save the trigger PathInfo
				try {
					triggerPathInfo.put(constraintTrigger, new PathInfo(constraintTrigger,null));
				}
				catch (Exception ex) {
					throw new SAXException(ex.getMessage());
				}
			}
			TriggerInfo ti = new TriggerInfo();
			a.add(ti);
			try {
				ti.constraint=new PathInfo(constraintPath,null);
			}
			catch (Exception ex) {
				throw new SAXException(ex.getMessage());
			}
			ti.value=constraintValue;
			// Constraints apply to the most recent path set by createPathInfo; concatenated paths
			// do not change currentPathInfo.
			ti.path=currentPathInfo;
		} else if (path.equals("index.fields.field.group")) {
			currentLabelInfo.groups.add(value);
		} else if (path.equals("index.groups.group.label")) {
			currentGroup.labels.add(value);
		}
		// Popping last keeps buildPath and peek pointing at this element during the handling
		// above.
		pop();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		// SAX may deliver one element's text in several calls, so the pieces are appended under
		// the element's path.
		sb.append(new String(ch, start, length));
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
	}

	private String[] createList(String value) {
		// Splits on commas with any following whitespace, e.g. "a, b,c" gives a, b and c.
		String[] list = value.split(",\\s*");
		// The top of the stack is the keywords or stoplist element being closed, whose attributes
		// give the language.
		StackEntry se = peek();
		if (se.atthash!=null) {
			String lang = peek().atthash.get("xml:lang");
			if (lang!=null && lang.equals("sa-Latn-x-SLP1")) {
				int len=list.length;
				for (int i=0;i<len;++i) {
					String word=list[i];
					try {
					// A word whose transcoding throws keeps its original text, and the message is
					// printed.
					list[i]=WebServices.transformString(word, "*:slp1->roman",transcoderDirectory);
					}
					catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}
			}
		}
		return list;
	}
}
