/*
 * Reads a directory of XML catalog files with a SAX parser, collects the text and attribute values
 * found at the element paths configured in an InterfaceDefinition, and writes an HTML search
 * index, catindex.html, from them. The constructor parses each accepted file in turn and sets
 * catnum to that file's position in catindex. While a file is parsed, startElement, characters and
 * endElement share pathStack, bufferStack and buffers: they track the open elements, gather text
 * for matching paths and record each finished value with the current file number. Once every file
 * is read, createTree merges, filters and sorts each label's values and writes one select control
 * per label, plus a JavaScript table that maps each choice to the files that contain it.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.torneren.StackEntry;
import org.torneren.TextSorter;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * The transient fields hold parse-time state only and are left out of serialization, while the
 * collected paths, catalog index and definition are kept.
 */
public class CoveringTree extends DefaultHandler2 implements SAXParserHandler, Serializable {
   transient Locator locator;
   /**
    * Open elements from the document root down to the current element; its size is the current
    * depth, which BufferInfo and duplicateBuffer compare against.
    */
   transient ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
   /**
    * Text gathered so far for each open capture path, keyed by path string; endElement empties an
    * entry after reading it.
    */
   transient Hashtable<String,StringBuilder> buffers = new Hashtable<String, StringBuilder>();
   /**
    * Maps a dotted path without predicates to its PathInfo; it starts as the definition's map and
    * startElement adds to it when a partial path matches.
    */
   private Hashtable<String,PathInfo> paths;
   /**
    * Output page name for each accepted input file; a file's position here is the catalog number
    * stored in ValueInfo.catnums.
    */
   ArrayList<String> catindex = new ArrayList<String>();
   /**
    * Number of the file being parsed, equal to the size of catindex just before that file's entry
    * was added.
    */
   int catnum = 0;
   String filename;
   InterfaceDefinition intdef;
   String currentPath;
   String transcoderDirectory;
   TextSorter textSorter;
   public CoveringTree(String dir,InterfaceDefinition intdef,
                       String transcoderDirectory) throws Exception {
      this.intdef = intdef;
      this.transcoderDirectory = transcoderDirectory;
      this.paths = intdef.getPaths();
      this.textSorter = new TextSorter("*:slp1->roman",transcoderDirectory);
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser saxParser = factory.newSAXParser();
      try {
         File[] catalogEntries = (new File(dir)).listFiles();
         for (File ce: catalogEntries) {
            this.filename = ce.getName();
            // Hidden files are skipped, and so is anything that is not an .xml file whose name
            // starts with br, penn or msindic5.
            if (filename.charAt(0) == '.') continue;
            if (!filename.endsWith(".xml")) continue;
            if (!(filename.startsWith("br") || filename.startsWith("penn") || 
               filename.startsWith("msindic5"))) continue;

            // The first accepted file gets 0 and the next gets 1; an input such as br12.xml is
            // listed as br12.html.
            catnum = catindex.size();
            catindex.add(filename.substring(0, filename.length()-4) + ".html");
            try {
               // Cleared per file so that a parse that failed partway leaves no stale elements or
               // open buffers.
               pathStack.clear();
               bufferStack.clear();
               buffers.clear();
               // The same parser is reused for every file, and this handler receives all the
               // callbacks below.
               saxParser.parse(ce, this);
         
               // After a whole document has been read, every known path, including paths added
               // during this parse, is passed to dumpConcatenatedValue with this file's number.
               Enumeration<String> en = paths.keys();
               while (en.hasMoreElements()) {
                  PathInfo pi = paths.get(en.nextElement());
                  pi.dumpConcatenatedValue(paths, catnum,null);
               }
            } catch (Exception ex) {
               displayError(ex.getMessage());
            }
         }

         // The index is written only if validateFields returns true, and the label dump only in
         // proofreading mode.
         if (intdef.validateFields()) {
            if (InterfaceDefinition.proofreading) {
               dumpLabels();
            }
            createTree();
         }
      } catch (Exception ex) {
         displayError(ex.getMessage());
         throw ex;
      }
   }
   /**
    * Writes labelDump.txt: each label, then each of its paths with its first value and, when
    * known, the file and line where that value was last seen, or "No values".
    */
   private void dumpLabels() throws Exception {
      BufferedWriter dump = IOAssistance.openWriter("labelDump.txt");
      for (LabelInfo li: intdef.labels) {
         dump.write(String.format("\n\n****Label: %s\n", li.label));
         for (PathInfo pi: li.paths) {
            String value = null;
            if (pi.values.size() > 0) {
               ValueInfo vi = pi.values.get(0);
               if (vi.lastfile != null) {
                  value = String.format("%s [%s:%d]",vi.value,
                     vi.lastfile,vi.lastLineNumber);
               }
               else {
                  value = vi.value;
               }
            }
            else {
               value = "No values";
            }
            dump.write(String.format("\t%s --> %s\n",pi.path,value));
         }
      }
      dump.close();
   }
   private void push(String qName,Attributes atts) {
      pathStack.add(new StackEntry(qName,atts));
   }
   /**
    * Returns null instead of failing when the stack is empty; peek below does the same.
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
    * Joins the element names on the stack with dots, so a stack of catalog, entry and title gives
    * "catalog.entry.title"; this is the key form used by paths and predicates.
    */
   private String buildPath() {
      StringBuilder sb = new StringBuilder();
      String delim = "";
      for (StackEntry name: pathStack) {
         sb.append(String.format("%s%s",delim,name.qName));
         delim = ".";
      }
      return sb.toString();
   }
   /**
    * The line number comes from the locator that the parser supplies through setDocumentLocator.
    */
   private void displayError(String msg) {
      System.out.format("%s: Line %d: %s\n",filename,locator.getLineNumber(),msg);  
   }
   /**
    * All three error callbacks only print and return, so the parser decides whether to carry on.
    */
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
   @Override
   public void setDocumentLocator(Locator locator) {
      this.locator = locator;
   }
   @Override
   public void startDocument() throws SAXException {
   }

   @Override
   public void endDocument() throws SAXException {
   }
   /**
    * Builds the index page: a link list of groups, then one table per group with one row per
    * label, each row holding a text box or a select list of that label's values.
    */
   private void createTree() throws Exception {
      int n = 0;
      int debugCreateTree = 0;
      try {
         StringBuilder sbIndex = new StringBuilder(); 
         StringBuilder sbDataEntry = new StringBuilder(); 
         // The template takes three format arguments, filled in at the end: the file count, the
         // JavaScript text and the table markup.
         String indexTemplate = IOAssistance.readEntireFile("indexTemplate.html");
         BufferedWriter bwIndex = IOAssistance.openWriter("catindex.html"); 
         // Row arguments in order: an optional class attribute, the label text and the control
         // markup.
         String rowTemplate = 
              "\t<tr>\n" +
              "\t\t<td %s>%s</td>\n" +
              "\t\t<td>\n" +
              "%s" +
              "\t\t</td>\n" +
              "\t</tr>\n";
         String klass = "";
         
         // tables are grouped by labels, all but the first
         // are initially hidden.
         String tableClass = "visible";
         String spanClass = "selected";
         sbIndex.append("<ul>\n");
         for (GroupInfo gi: intdef.groups) {
            // Characters other than letters become underscores, so a group named "Date of copy"
            // gets the id Date_of_copy; the second loop builds the same id so each link reaches
            // its table.
            String id = gi.name.replaceAll("[^a-zA-Z]","_");
            sbIndex.append(String.format("<li><a href='#%s'>%s</a></li>\n", 
               id,gi.name));
            spanClass = "unselected";
         }
         sbIndex.append("</ul>\n<hr/>\n");
         int labelIndexNumber = 0;

         // Only the first group's table starts with class visible; tableClass becomes hidden for
         // all later tables.
         for (GroupInfo gi: intdef.groups) {
            String id = gi.name.replaceAll("[^a-zA-Z]","_");
            sbIndex.append(String.format("<table class='%s' id='%s'>\n",
               tableClass,id));
            tableClass = "hidden";
            for (String label: gi.labels) {
               if (label.equals("language")) {
                  label = "language";
               }
               LabelInfo labelInfo = intdef.findLabel(label);
               if (labelInfo == null) {
                  System.out.format("Group '%s' has label '%s' but no field found with that label.\n",
                     gi.name,label);
                  continue;
               }
               n++;
               if (labelInfo.label == null) continue;
               // A long label keeps its last 90 characters after "..."; the LabelInfo itself is
               // changed, so the JavaScript key uses the shortened text as well.
               if (labelInfo.label.length() > 90) {
                  labelInfo.label = "..." + labelInfo.label.substring(labelInfo.label.length()-90);
               }
               sbDataEntry.setLength(0);
               // Searchable labels get a free-text box; addValue never records values for them.
               // labelIndexNumber numbers every control in page order and is written into an HTML
               // comment.
               if (labelInfo.searchable) {
                  sbDataEntry.append(String.format("\t\t\t<input type='text'></input> <!--%d-->\n",labelIndexNumber++));
               } 
               else {
                  // The order of steps matters: values are merged, transcoded, mapped, filtered by
                  // the stop list and then by keywords, sorted, and only then grouped into ranges,
                  // because processRanges needs ascending input.
                  ArrayList<ValueInfo> combinedValues = combineValues(labelInfo);
                  // startElement marks a label transcoded when its element carries xml:lang, and
                  // characters has already converted SLP1 text in that case, so only untranscoded
                  // values go through the transcoder here.
                  if (labelInfo.lang != null && labelInfo.lang.endsWith("-Latn-x-SLP1") && !labelInfo.transcoded) {
                     for (ValueInfo vi: combinedValues) {
                        vi.value = WebServices.transformString(vi.value, "*:slp1->roman",transcoderDirectory);
                     }
                  }
                  if (labelInfo.stopList != null) {
                     System.out.println("x");
                  }
                  doMapping(combinedValues,labelInfo.maps);
                  processList(combinedValues, labelInfo.stopList,labelInfo.exactStopListMatch,true);
                  processList(combinedValues, labelInfo.keywords,labelInfo.exactKeywordMatch,false);
                  // SLP1 values are sorted with the TextSorter. Other values are sorted as
                  // integers only if all of them parse as integers, otherwise as doubles if they
                  // all do, otherwise as strings.
                  if (labelInfo.lang != null && labelInfo.lang.endsWith("-Latn-x-SLP1")) {
                     ValueInfo.sortSLP1(combinedValues,textSorter);
                  }
                  else {
                     if (ValueInfo.allIntegers(combinedValues)) {
                        ValueInfo.sortIntegers(combinedValues);
                     }
                     else if (ValueInfo.allDoubles(combinedValues)) {
                        ValueInfo.sortDoubles(combinedValues);
                     }
                     else {
                        ValueInfo.sortStrings(combinedValues);
                     }
                  }
                  if (labelInfo.ranges != null) {
                     combinedValues = processRanges(combinedValues,labelInfo.ranges);
                  }
                  // Stored so that createJavascriptArray can write the same values in the same
                  // order.
                  labelInfo.combinedValues = combinedValues;
                  sbDataEntry.append(String.format("\t\t\t<select> <!--%d-->\n\t\t\t\t<option>Any</option>\n",
                     labelIndexNumber++));
                  // Each option's value is its position in combinedValues, which is also its
                  // position in the label's choices array in the JavaScript.
                  int valnum = 0;
                  for (ValueInfo vi: combinedValues) {
                     String s = vi.value;
                     // Text longer than 100 characters is cut to 100 and followed by "...";
                     // escaping comes after truncation, so entities are never split.
                     if (s.length() > 100) {
                        s = s.substring(0,100) + "...";
                     }
                     if (InterfaceDefinition.proofreading) {
                        s = String.format("%s [%s:%d]",s,vi.lastfile,vi.lastLineNumber);
                     }
                     sbDataEntry.append(String.format(
                        "\t\t\t\t<option value='%d'>%s</option>\n",valnum,escapeHtml(s)));
                     valnum++;
                  }
                  // Adds a Missing choice when some file has no value for this label; hasMissing
                  // is written to the JavaScript as well.
                  if (valuesMissing(combinedValues,labelInfo.showMissing)) {
                     labelInfo.hasMissing = true;
                     sbDataEntry.append("\t\t\t\t<option>Missing</option>\n");
                  }
                  sbDataEntry.append("\t\t\t</select>\n");
               } 
              
               // Rows whose label has more than one choice get class c.
               if (labelInfo.combinedValues != null && labelInfo.combinedValues.size() > 1) {
                  klass = "class='c' ";
               } else {
                  klass = "";
               }
               sbIndex.append(String.format(rowTemplate,klass,labelInfo.label,
                  sbDataEntry.toString()));
            }
            sbIndex.append("</table>");
         }

         String json = createJavascriptArray();
         // Fills the template in the order it expects: the number of files, the labels and files
         // arrays, and the tables.
         bwIndex.write(String.format(indexTemplate,catindex.size(),json, sbIndex.toString()));
         bwIndex.close();
      } catch (Exception ex) {
         // The constructor prints the error and passes it on.
         throw ex;
      }
   }
   /**
    * Requires a list sorted ascending by valueInteger, and ranges in ascending order; an empty list
    * gives no ranges, and values outside every range are passed over.
    * For example, values 3, 7, 12 with ranges 1-5, 6-10, 11-20 yield "1-5", "6-10" and "11-20",
    * each carrying the file numbers of its values. Each range takes its file and line from its
    * first value.
    */
   private ArrayList<ValueInfo> processRanges(ArrayList<ValueInfo> combinedValues,
      ArrayList<RangeInfo> ranges) {
      ArrayList<ValueInfo> rangeValues = new ArrayList<ValueInfo>();
      int i = 0;
      int len = combinedValues.size();
      if (len == 0) return rangeValues;
      ValueInfo vi = combinedValues.get(0);
     
      for (RangeInfo ri: ranges) {
         // The values are presumed to be sorted in numerical order.
         // For each range, we spin through values until we no longer match
         // the range, and then just pick up the next range.
         while (vi.valueInteger < ri.start) {
            i++;
            if (i == len) return rangeValues;
            vi = combinedValues.get(i);
         }
         // A range is emitted only if the next value falls inside it, so ranges with no values
         // produce no entry.
         if (ri.start <= vi.valueInteger && vi.valueInteger <= ri.end) {
            ValueInfo rangeValue = new ValueInfo(String.format("%d-%d", 
               ri.start,ri.end));
            rangeValue.lastfile = vi.lastfile;
            rangeValue.lastLineNumber = vi.lastLineNumber;
            rangeValues.add(rangeValue);
            // Collects every following value up to the range's end, joining their file numbers
            // into the single range entry.
            while (vi.valueInteger <= ri.end) {
               rangeValue.addCatNums(vi.catnums);
               i++;
               if (i == combinedValues.size()) return rangeValues;
               vi = combinedValues.get(i);
            }
         }
      }
      return rangeValues;
   }

   /**
    * Each value is replaced by the target of the first map whose source equals it exactly; values
    * with no matching map stay as they are.
    */
   private void doMapping(ArrayList<ValueInfo> combinedValues,
           ArrayList<MapInfo> maps) {
      if (maps != null) {
         for (ValueInfo vi: combinedValues) {
            for (MapInfo mi: maps) {
               if (mi.from.equals(vi.value)) {
                  vi.value = mi.to;
                  break;
               }
            }
         }
      }
   }
   /**
    * With setToNullCondition true, the words are a stop list and matching values are removed. With
    * false, they are keywords: unmatched values are removed and a matched value becomes the
    * keyword itself, so "Hindu Law texts" with keyword "law" becomes "law".
    */
   private void processList(ArrayList<ValueInfo> combinedValues, String[] words,
           boolean exactMatch, boolean setToNullCondition) {
      if (words != null) {
         for (ValueInfo vi: combinedValues) {
            String value = vi.value;
            boolean found = false;
            // Exact matching is case-sensitive. Partial matching lowercases only the value, so a
            // keyword containing capitals never matches.
            if (exactMatch) {
               for (String word: words) {
                  if (value.equals(word)) {
                     found = true;
                     break;
                  }
               }
            }
            else {
               value = vi.value.toLowerCase();
               for (String keyword: words) {
                  if (value.contains(keyword)) {
                     vi.value = keyword;
                     found = true;
                     break;
                  }
               }
            }
            // Several values can end up as the same keyword; they remain separate entries.
            if (found == setToNullCondition) {
               vi.value = null;
            }
         }
         // After processing each of the values, eliminate the
         // entries that were excluded.
         int len = combinedValues.size();
         // Entries are removed from the end toward the front so that removing one does not shift
         // the indexes still to be checked.
         for (int i = len - 1; i >= 0; i--) {
            ValueInfo vi = combinedValues.get(i);
            if (vi.value == null) {
               combinedValues.remove(i);
            }
         }
      }

   }
   /**
    * Merges the values of all the label's paths into one entry per distinct string and joins their
    * file numbers without repeats. When a path has a regular expression for this label and it
    * matches, capture group 1 replaces the value; otherwise the value is kept whole.
    */
   private ArrayList<ValueInfo> combineValues(LabelInfo labelInfo) {
      ArrayList<ValueInfo> a = null;
      if (labelInfo.label.equals("Sanskrit Library subject heading")) {
         labelInfo.label = "Sanskrit Library subject heading";
      }
      if (labelInfo.paths.size() > 0) {
         Hashtable<String,ValueInfo> h = new Hashtable<String, ValueInfo>();
         for (PathInfo pi: labelInfo.paths) {
            for (ValueInfo vi: pi.values) {
               String value = vi.value;
               if (pi.re != null) {
                  Regex re = pi.re.get(labelInfo.label);
                  if (re != null) {
                     re.reset(value);
                     if (re.find()) {
                        value = re.getGroup(1);
                        vi = new ValueInfo(value,vi);
                     }
                  }
               }
               if (value != null) {
                  // The first ValueInfo seen for a string is stored itself, so later file numbers
                  // are added to that object's list.
                  if ( h.get(value) == null) {
                     h.put(value,vi);
                  } 
                  else {
                     ValueInfo vih = h.get(value);
                     for (int cn: vi.catnums) {
                        if (vih.catnums.indexOf(cn) == -1) {
                           vih.catnums.add(cn);
                        }
                     }
                  }
               }
            }
         }
         // Hashtable enumeration order is not sorted; createTree sorts the list afterwards.
         Enumeration<String> en = h.keys();
         a = new ArrayList<ValueInfo>();
         while (en.hasMoreElements()) {
            a.add(h.get(en.nextElement()));
         }
      } else {
         System.out.format("%s is empty\n",labelInfo.label);
         a = new ArrayList<ValueInfo>();
      }
      return a;
   }
   /**
    * Checked only in proofreading mode or when the label asks for it. For example, with three
    * files and values covering files 0 and 2, file 1 has no value and the result is true;
    * brdebug.html is never counted as missing.
    */
   private boolean valuesMissing(ArrayList<ValueInfo> values, boolean showMissing) {
      if (InterfaceDefinition.proofreading || showMissing) {
         boolean b = false;
         int len = catindex.size();
         boolean[] exists = new boolean[len];
         for (ValueInfo vi: values) {
            for (int cn: vi.catnums) {
               // File numbers at or beyond the number of listed files are not counted.
               if (cn < len) {
                  exists[cn] = true;
               } else {
                  System.out.println("why?");
               }
            }
         }
         len = exists.length;
         for (int i = 0; i < len; i++) {
            b = exists[i];
            if (!b) {
               if (!catindex.get(i).equals("brdebug.html")) {
                  return true;
               }
            }
         }
      }
      return false;
   }
   /**
    * Produces "var labels", keyed by label, with each label's control numbers, its hasMissing flag
    * and, for each choice in option order, the files that contain it, followed by "var files" with
    * one entry per page name. File numbers are written 1-based, so catnums 0 and 2 appear as
    * [1,3].
    */
   private String createJavascriptArray() {
      StringBuilder sbIndices = new StringBuilder();
      StringBuilder sb = new StringBuilder();
      int n = 0;
      sb.append("var labels = {\n");
      for (LabelInfo labelInfo: intdef.labels) {
         // Labels without a name, and labels with no combined values (searchable ones), get no
         // entry.
         if (labelInfo.label != null && labelInfo.combinedValues != null) {
            sbIndices.setLength(0);
            sbIndices.append("[");
            String delim = "";
            for (int i = 0; i < labelInfo.selectNumbers.size(); i++) {
               sbIndices.append(String.format("%s%d",delim,labelInfo.selectNumbers.get(i)));
               delim = ", ";
            }
            sbIndices.append("]");
            sb.append(String.format(
               "\t'%s': {\n" + 
               "\t\tindices:%s,\n" +
               "\t\thasMissing:%s,\n" + 
               "\t\tchoices: [",
               fixup(labelInfo.label),sbIndices.toString(),
               labelInfo.hasMissing ? "true" : "false"));
            String vdelim = "";
            for (ValueInfo vi: labelInfo.combinedValues) {
               sb.append(String.format("%s[",vdelim));
               vdelim = ",\n\t\t\t";
               delim = "";
               for (int cn: vi.catnums) {
                  sb.append(String.format("%s%d",delim,cn+1));
                  delim = ",";
               }
               sb.append("]");
            }
            sb.append("]}");
            n++;
            // A comma follows each entry until n reaches the total number of labels.
            if (n != intdef.labels.size()) {
               sb.append(",");
            }
            sb.append("\n");
         }
      }
      sb.append("}\n");
      sb.append("var files = [\n");
      for (String fn: catindex) {
         sb.append(String.format("\t'%s',\n", fn));
      }
      sb.append("];\n");
      return sb.toString();
   }
   /**
    * Replaces the five characters that are special in HTML text and attributes: "a<b & 'c'"
    * becomes "a&lt;b &amp; &#39;c&#39;".
    */
   public static String escapeHtml(String value) {
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   /**
    * Makes a label usable as a single-quoted JavaScript key: each apostrophe gets a backslash in
    * front, and line breaks become spaces.
    */
   private String fixup(String value) {
      value = value.replaceAll("'","\\\\'");
      value = value.replaceAll("\n", " ");
      value = value.replaceAll("\r", " ");
      return value;
   }
   private boolean displayKey(String key) {
      return true;
   }
   @Override
   public void startPrefixMapping(String prefix, String uri) throws SAXException {
   }
   @Override
   public void endPrefixMapping(String prefix) throws SAXException {
   }
   int debugElementNumber = 0;
   /**
    * Looks up the path ending at this element. For a known path, it opens a text buffer and
    * registers the path with any matching partial-path label. Otherwise, each matching partial
    * path creates a new PathInfo: one with predicates is listed under intdef.predicates for this
    * path, and one without is added to paths. A buffer is opened unless the partial path only
    * holds attributes.
    */
   @Override
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      this.debugElementNumber++;
      if (this.debugElementNumber == 53960) {
         this.debugElementNumber = 53960;
      }
      push(qName, atts);
      currentPath = buildPath();
      if (filename.equals("penn2363.xml") && locator.getLineNumber() == 171) {
         filename = "penn2363.xml";
      }
      PathInfo pi = getPath(currentPath);
      if (pi != null) {
         // duplicateBuffer prevents a second buffer at the same depth or for the same path.
         if (!duplicateBuffer(pi.path)) {
            bufferStack.add(new BufferInfo(pathStack,pi.path));
         }
         for (PathInfo ppi: intdef.partialPaths) {
            if (ppi.startsWith(pathStack) && ppi.endsWith(pathStack)) {
               try {
                  if (!ppi.attributeContainer()) {
                     ppi.labelInfo.addPath(currentPath, pi);
                  }
               } catch (Exception ex) {
                  throw new SAXException(ex.getMessage());
               }
            }
         }
      } else {
         for (PathInfo ppi: intdef.partialPaths) {
            if (ppi.startsWith(pathStack) && ppi.endsWith(pathStack)) {
               PathInfo newPath = null;
               try {
                  newPath = ppi.labelInfo.addPath(currentPath, ppi);
               } catch (Exception ex) {
                  throw new SAXException(ex.getMessage());
               }
               if (newPath.predicates != null) {
                  ArrayList<PathInfo> predpis = intdef.predicates.get(currentPath);
                  if (predpis == null) {
                     predpis = new ArrayList<PathInfo>();
                     intdef.predicates.put(currentPath, predpis);
                  }
                  predpis.add(newPath);
               } else {
                  paths.put(newPath.pathNoPredicates, newPath);
               }
               if (!ppi.attributeContainer()) {
                  if (!duplicateBuffer(currentPath)) {
                     bufferStack.add(new BufferInfo(pathStack,currentPath));
                  }
               }
            }
         }
      } 
      if (bufferStack.size() > 1) {
         localName = null;
      }

      int len = atts.getLength();
      for (int i = 0; i < len; i++) {
         String name = atts.getQName(i);
         String value = atts.getValue(i);
         // xml:lang sets the language of the path's label and marks it transcoded. Every other
         // attribute is recorded as a value of the path plus "@" and its name, such as
         // "catalog.entry@type", which is kept only if that path is known.
         if (name.equals("xml:lang")) {
            if (pi != null) {
               pi.labelInfo.lang = value;
               pi.labelInfo.transcoded = true;
            }
         } else {
            addValue(null, currentPath + "@" + name, value);
         }
      }
   }
   /**
    * depth is the stack size when the buffer opened, which is the depth of the element that opened
    * it; endElement flushes a buffer only at that same depth.
    */
   class BufferInfo {
      int depth;
      String path;
      BufferInfo(ArrayList<StackEntry> pathStack,String path) {
         this.depth = pathStack.size();
         this.path = path;
      }
   }
   /**
    * Open capture buffers, outermost first and innermost last.
    */
   ArrayList<BufferInfo> bufferStack = new ArrayList<BufferInfo>();
   /**
    * True when a buffer already exists at the current depth or for the same path, so a nested
    * repeat of a captured path leaves its text in the outer buffer.
    */
   private boolean duplicateBuffer(String name) {
      boolean dupBuffer = false;
      for (BufferInfo bi: bufferStack) {
         if (bi.depth == pathStack.size() || bi.path.equals(name)) {
            dupBuffer = true;
            break;
         }
      }
      return dupBuffer;
   }
   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException {
      // The path is built before pop, so it still ends with the closing element.
      String path = buildPath();
      PathInfo pi = getPath(path);
      int top = bufferStack.size() -1;
      if (pi != null && top >= 0) {
         // Verify that we are at the correct level.
         if (bufferStack.get(top).depth == pathStack.size()) {
            BufferInfo bi = bufferStack.get(top);
            StringBuilder buffer = buffers.get(bi.path);
            String value = "";
            if (buffer != null) {
                // Text is trimmed and recorded only if something remains; the buffer is emptied so
                // that the next element with the same path starts fresh.
                value = buffer.toString().trim();
                if (value.length() > 0) {
                   addValue(null,pi.path,value);
                }
                buffer.setLength(0); // Reset for next tag.
             }
            bufferStack.remove(top);
            // Once a buffer closes, any trigger whose path matches the current stack checks its
            // constraints.
            ArrayList<TriggerInfo> ti = getTrigger();
            if (ti != null) {
               evaluateConstraints(ti);
            }
         }
      }
      pop();
   }
   /**
    * Returns the triggers for the first matching trigger path; if several match, Hashtable order
    * decides which.
    */
   private ArrayList<TriggerInfo> getTrigger() {
      Enumeration<String> en = intdef.triggers.keys();
      while (en.hasMoreElements()) {
         String trigger = en.nextElement();
         if (intdef.triggerPathInfo.get(trigger).matches(pathStack)) {
            return intdef.triggers.get(trigger);
         }
      }
      return null;
   }
   /**
    * When a constraint's current value differs from the expected value, the current file's number
    * is removed from the constrained path's current value, so that value no longer counts for this
    * file; only the first occurrence is removed.
    */
   private void evaluateConstraints(ArrayList<TriggerInfo> tis) {
      for (TriggerInfo ti: tis) {
         ValueInfo cvi = ti.constraint.values.get(ti.constraint.indexOfCurrentValue);
         if (!cvi.value.equals(ti.value)) {
            ValueInfo vi = ti.path.values.get(ti.path.indexOfCurrentValue);
            int len = vi.catnums.size();
            for (int i = 0; i < len; i++) {
               int cn = vi.catnums.get(i);
               if (cn == this.catnum) {
                  vi.catnums.remove(i);
                  break;
               }
            }
         }
      }
   }
   /**
    * Predicate variants of a path are tested against the stack first and the first match wins;
    * otherwise the plain entry in paths is used, which may be null.
    */
   private PathInfo getPath(String path) {
      PathInfo pi;
      if (intdef.predicates.get(path) != null) {
         ArrayList<PathInfo> pis = intdef.predicates.get(path);
         for (PathInfo pi1: pis) {
            if (pi1.matches(pathStack)) {
               return pi1;
            }
         }
         pi = paths.get(path);
         return pi;
      } else {
         pi = paths.get(path);
      }
      return pi;
   }
   /**
    * Does nothing for an unknown path, a null value or a searchable label; otherwise it stores the
    * value with the file number, file name and current line, then lets the path check its
    * concatenation.
    */
   private void addValue(PathInfo pi, String path, String value) {
      if (pi == null) {
         pi = getPath(path);
      }
      if (pi != null) {
         boolean searchable = false;
         if (pi.labelInfo != null) {
            searchable = pi.labelInfo.searchable;
         }
         if (value != null && !searchable) {
            pi.addValue(paths, value, catnum,filename,locator.getLineNumber());
            pi.checkConcatenation(paths,catnum);
         }
      }
   }
   @Override
   public void characters(char[] ch, int start, int length) throws SAXException {
      int len = bufferStack.size();
      String text = null;
      if (len > 0) {
         for (int i = len-1; i >= 0; i--) {
            BufferInfo bi = bufferStack.get(i);
            StringBuilder sb = buffers.get(bi.path);
            if (sb == null) {
               sb = new StringBuilder();
               buffers.put(bi.path,sb);
            }

            // The loop runs from the innermost buffer outward, so text is built once on the first
            // pass and reused for the outer buffers.
            if (i == len - 1) {
               text = new String(ch,start,length);

               StackEntry se = peek();
               // Only the innermost element's xml:lang is consulted; text in an element whose
               // language ends in -SLP1 goes through the transcoder before it is stored.
               if (se.atthash != null) {
                  String lang = se.atthash.get("xml:lang");
                  if (lang != null) {
                     if (lang.endsWith("-SLP1")) {
                        try {
                           text = WebServices.transformString(text, "*:slp1->roman",transcoderDirectory);
                        } catch (Exception ex) {
                           displayError(ex.getMessage());
                        }
                     }
                  }
               }
            }
            sb.append(text);
         }
      }
   }

   @Override
   public void comment(char[] ch, int start, int length) throws SAXException {
   }
   /**
    * Lists each label, its paths, and each value with the page names of the files that contain it.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (LabelInfo labelInfo: intdef.labels) {
         sb.append(String.format("%s\n",labelInfo.label));
         for (PathInfo pi: labelInfo.paths) {
            sb.append(String.format("\t%s",pi.path));
            for (ValueInfo vi: pi.values) {
               sb.append(String.format("\t\t%s ",vi.value)); 
               String delim = "";
               for (int cn: vi.catnums) {
                  sb.append(String.format("%s%s",delim,catindex.get(cn)));
                  delim = ", ";
               }                  
               sb.append("\n");
            }   
         }     
      }     
      return sb.toString();
   }
}
