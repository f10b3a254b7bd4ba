/*
 * Checks the cross-references in a set of TEI manuscript files by parsing each file with SAX, with
 * the pass number (1, 2 or 3) fixed per instance. Pass 1 records every xml:id as a "file#id" key
 * and every "#" token found in a reference attribute, and checks locus facs values against their
 * from and to attributes. Pass 2 resolves each token of each reference attribute against those
 * keys, against text files on disk, against catalogue files or, optionally, against live URLs, and
 * copies the markup of elements targeted by in-place attributes into xmlidContent. Results pass
 * between instances only through the static tables, so every file must go through pass 1 before
 * any goes through pass 2. Each problem is written as a "file:line.column message" line to the
 * shared error writer and counted in numErrors.
 */
package utilities.tei.manuscript;

import java.io.BufferedWriter;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.Config;
import org.torneren.ElementStack;
import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParser;
import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * extracts reference information from a text.
 */
public class References implements SAXParserHandler {

    /**
     * Maps "element.attribute" keys, such as "locus.facs", to LINK or INPLACE; only attributes
     * listed here are treated as references, and a "#" in any other attribute is reported in pass
     * 1.
     */
    public static final Hashtable<String, Integer> referenceAttributes;
    /**
     * Element name to attribute name for every INPLACE entry, derived in the static initialiser
     * below, so "rubric.corresp" gives rubric -> corresp.
     */
    public static Hashtable<String, String> hasInplaceAttribute;
    /**
     * Set once any file fails to parse as well-formed XML, and never cleared here.
     */
    public static boolean wellFormednessError = false;
    /**
     * When true, pass 2 sends a HEAD request for every http reference token; each such check is a
     * network round trip.
     */
    public static boolean checkURL = false;
    /**
     * Prefix that marks a token as a text reference; the text files themselves are read from
     * config.textsDirectory, not from this path.
     */
    public static String textsDirectory = "texts/";
    /**
     * "file#id" keys targeted by an INPLACE attribute in pass 1; pass 2 copies the markup of the
     * elements carrying those ids.
     */
    public static Hashtable<String, Boolean> inplace = new Hashtable<>();
    /**
     * Cache of text files by name: the file contents, or "?" when reading failed, so each file is
     * read at most once per run.
     */
    public static Hashtable<String, String> texts = new Hashtable<>();
    /**
     * Every xml:id seen in pass 1, keyed as shortname#id, e.g. "a.xml#r1"; pass 2 accepts a "#" or
     * "xml/" reference with an id only if its key is here.
     */
    public static Hashtable<String, Boolean> externalReferences = new Hashtable<>();
    /**
     * Keys built like externalReferences, but from every "#" token in a reference attribute, so
     * they name the ids that are pointed at.
     */
    static Hashtable<String, Boolean> internalReferences = new Hashtable<>();
    /**
     * Short file names whose parse hit a fatal error, consulted by parse and by the xml reference
     * check in pass 2.
     */
    public static Hashtable<String, Boolean> notWellFormed = new Hashtable<>();
    /**
     * In-place target key to the copied markup of that element, filled in pass 2.
     */
    public static Hashtable<String, XMLChunk> xmlidContent = new Hashtable<>();
    /**
     * Kinds stored in referenceAttributes: LINK for an ordinary pointer, INPLACE for one whose
     * target's content is copied in pass 2.
     */
    public static final int LINK = 1, INPLACE = 2;
    /**
     * Shared by all instances and set through setFile; if it is unset, the write fails and
     * writeError prints to standard output instead.
     */
    static BufferedWriter errorFile;
    private static Regex re = new Regex("", "#([^\\s]+)");
    /**
     * Folio facs token: "#f", an optional upper-case roman volume with optional letter and colon,
     * then one to three digits or a lower-case roman number, an optional letter and r or v;
     * "#f12r" and "#fII:5v" match, "#f12" does not.
     */
    private static Regex refacs = new Regex("", "^#f(?:[IVXLCDM]+[a-z]?:)?(?:\\d{1,3}|[ivxlcdm]+)[a-z]?[rv]$");
    /**
     * Splits "texts/name#verse" into name and verse; the name stops at the first "#" and the verse
     * may be empty.
     */
    private static Regex retext = new Regex("", "^texts/([^#]+)#(.*)");
    private static Regex rehttp = new Regex("", "^https?://(.*)");
    private ElementStack stack = new ElementStack();
    private boolean lineSkipDone = false;
    /**
     * Counts every reported problem across all files and instances.
     */
    public static int numErrors = 0;
    private String filename, shortname;
    private int currentLevel;
    private StringBuilder buffer = new StringBuilder();
    private Locator locator;
    /**
     * 1, 2 or 3 selects which pass-specific handlers the SAX callbacks run; any other value makes
     * the element and text callbacks do nothing.
     */
    private int passNumber;
    /**
     * True in pass 1 while inside a formula whose parent is foliation; its text goes into
     * formulaBuffer until the formula ends.
     */
    private boolean collectFormula = false;
    private StringBuilder formulaBuffer = new StringBuilder();
    SAXParser saxParser;
    /**
     * Open copy buffers in pass 2, outermost first; nested in-place targets each get their own
     * buffer, and an inner element's markup also goes into every enclosing buffer.
     */
    private ArrayList<CopyBuffer> copyBufferList = new ArrayList<>();
    private Config config;

    public static void setFile(BufferedWriter errorFile) {
        References.errorFile = errorFile;
    }

    static {
        // referenceAttributes is filled before hasInplaceAttribute is derived from it below, since
        // a static block runs its statements in order.
        referenceAttributes = new Hashtable<>();
        referenceAttributes.put("bibl.corresp",            LINK);
        referenceAttributes.put("biblScope.corresp",       LINK);
        referenceAttributes.put("biblScope.from",          LINK);
        referenceAttributes.put("biblScope.to",            LINK);
        referenceAttributes.put("foreign.corresp",         LINK);
        referenceAttributes.put("quote.corresp",           LINK);
        referenceAttributes.put("note.corresp",            LINK);
        referenceAttributes.put("altIdentifier.corresp",   LINK);
        referenceAttributes.put("surrogates.corresp",      LINK);
        referenceAttributes.put("ref.target",              LINK);
        referenceAttributes.put("catRef.target",           LINK);
        referenceAttributes.put("link.target",             LINK);
        referenceAttributes.put("locus.target",            LINK);
        referenceAttributes.put("rubric.corresp",          INPLACE);
        referenceAttributes.put("incipit.corresp",         INPLACE);
        referenceAttributes.put("explicit.corresp",        INPLACE);
        referenceAttributes.put("finalRubric.corresp",     INPLACE);
        referenceAttributes.put("colophon.corresp",        INPLACE);
        referenceAttributes.put("locus.facs",              LINK);
        referenceAttributes.put("pb.facs",                 LINK);
        referenceAttributes.put("title.ref",               LINK);
        referenceAttributes.put("author.ref",              LINK);
        referenceAttributes.put("persName.ref",            LINK);
        referenceAttributes.put("locus.scheme",            LINK);
        referenceAttributes.put("keywords.scheme",         LINK);
        referenceAttributes.put("p.synch",                 LINK);
        referenceAttributes.put("seg.synch",               LINK);
        referenceAttributes.put("trailer.synch",           LINK);
        referenceAttributes.put("lg.corresp",              LINK);
        referenceAttributes.put("gap.corresp",             LINK);
        referenceAttributes.put("ab.corresp",              LINK);
        referenceAttributes.put("note.sameAs",             LINK);
        referenceAttributes.put("speaker.corresp",         LINK);

        hasInplaceAttribute = new Hashtable<String, String>();
        Enumeration<String> en = referenceAttributes.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            Integer status = referenceAttributes.get(key);
            if (status != null && status == INPLACE) {
                // Every key has exactly one dot, so "colophon.corresp" splits into colophon and
                // corresp and fields[1] always exists.
                String [] fields = key.split("\\.");
                hasInplaceAttribute.put(fields[0], fields[1]);
            }
        }
    }

    public void warning(SAXParseException exception) throws SAXException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void error(SAXParseException exception) throws SAXException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Records the file as not well-formed and aborts its parse by throwing; parse catches the
     * exception and prints its message, and later parse calls for the same short name return at
     * once, so the file's errors are reported only once.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        String msg = String.format("%s:%d.%d %s\n",
                shortname,
                locator.getLineNumber(), locator.getColumnNumber(),
                exception.getMessage());
        writeError(msg);
        wellFormednessError = true;
        notWellFormed.put(shortname, true);

        throw new SAXException("Boom!");
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startDocument() throws SAXException {
    }

    /**
     * Writes one blank line before the first error of each file, so each file's messages form a
     * separate block; parse clears lineSkipDone for every file.
     */
    private void skipLine () {
        if (!lineSkipDone) {
            try {
                errorFile.write("\n");
            } catch (Exception ex) {
                System.out.println();
            }
        }
        lineSkipDone = true;
    }

    private void writeError(String error) {
        // Counted before writing, so the count includes messages that fell back to standard
        // output.
        ++numErrors;
        skipLine();
        try {
            errorFile.write(error);
            errorFile.write("\n");
        } catch (Exception ex) {
            System.out.println(error);
        }
    }

    public void endDocument() throws SAXException {
        if (passNumber == 1) {
            endDocumentPass1();
        } else if (passNumber == 2) {
            endDocumentPass2();
        } else if (passNumber == 3) {
            endDocumentPass3();
        }
    }

    private void endDocumentPass1() {
    }

    private void endDocumentPass2() {
    }

    private void endDocumentPass3() {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Each instance runs a single pass; it owns its SAX parser and element stack but shares all
     * static tables with other instances.
     */
    public References(int passNumber, Config config) {
        this.passNumber = passNumber;
        this.config = config;
        saxParser = new SAXParser(this);
    }

    public void parse(String filename) throws Exception {
        lineSkipDone = false;
        this.filename = filename;
        shortname = new File(filename).getName();
        if (notWellFormed.get(shortname) != null) {
            return;
        }
        try {
            // Parse exceptions, including the one fatalError throws, are printed and swallowed, so
            // one broken file does not stop the run over the remaining files.
            saxParser.parse(filename);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    public void startElement(String uri, String localName,
            String qName, Attributes atts) throws SAXException {
        if (locator.getLineNumber() == 65) {
            localName = null;
        }
        if (passNumber == 1) {
            startElementPass1(uri, localName, qName, atts);
        } else if (passNumber == 2) {
            startElementPass2(uri, localName, qName, atts);
        } else if (passNumber == 3) {
            startElementPass3(uri, localName, qName, atts);
        }
    }

    /**
     * Pass 1: pushes the element, then examines each attribute; xml:id values become keys in
     * externalReferences, and reference tokens become keys in internalReferences.
     */
    private void startElementPass1(String uri, String localName,
            String qName, Attributes atts) throws SAXException {
        stack.pushElement(qName, atts);
        int numatts = atts.getLength();
        for (int i = 0; i < numatts; ++i) {
            String name = atts.getQName(i);
            String value = atts.getValue(i);
            String key = String.format("%s.%s", qName, name);
            Integer status = referenceAttributes.get(key);
            // xml:id is tested first, so an id value containing "#" is recorded rather than
            // reported.
            if (name.equals("xml:id")) {
                String refkey = String.format("%s#%s", shortname, value);
                externalReferences.put(refkey, true);
            } else if (value.contains("#")) {
                if (status == null) {
                    writeError(String.format("%s:%d.%d %s.%s has a reference (%s) but is not supposed to.",
                            shortname,
                            locator.getLineNumber(), locator.getColumnNumber(),
                            qName, name, value));
                } else {
                    String [] values = value.split(" ");
                    for (String _value : values) {
                        if (_value.startsWith("#")) {
                            // Joining shortname and the token keeps the "#", e.g. "a.xml" and
                            // "#r1" give "a.xml#r1", the same form as the xml:id keys.
                            key = String.format("%s%s", shortname, _value);
                            internalReferences.put(key, true);
                            if (status != null && status == INPLACE) {
                                inplace.put(key, true);
                            }
                        }
                    }
                }
            } else if (status != null) {
                if (!value.startsWith("xml/")) {
                    if (!value.startsWith("http") && !value.equals("unknown")) {
                        if (iskon.get(value) == null) {
                            writeError(String.format("%s:%d.%d %s.%s='%s'",
                                    shortname,
                                    locator.getLineNumber(), locator.getColumnNumber(),
                                    qName, name, value));
                        }
                    }
                }
            }
        }
        // The formula has just been pushed, so topIndex() - 1 is its parent.
        if (qName.equals("formula") && stack.getElement(stack.topIndex() - 1).qName.equals("foliation")) {
            collectFormula = true;
        }
    }

    /**
     * Pass 2: opens a copy buffer for an in-place target, copies the start tag into every open
     * buffer, then resolves each token of each listed attribute.
     */
    private void startElementPass2(String uri, String localName,
            String qName, Attributes atts) throws SAXException {
        stack.pushElement(qName, atts);
        String value = atts.getValue("xml:id");
        if (value != null) {
            final String key = String.format("%s#%s", shortname, value);
            // Both tables use shortname#id keys; inplace only gains keys that internalReferences
            // also gains, so the first test decides.
            if (inplace.get(key) != null && internalReferences.get(key) != null) {
                // The path is taken after the push, so it ends with this element and matches again
                // when the element closes.
                CopyBuffer cb = new CopyBuffer(key, stack.getPath());
                copyBufferList.add(cb);
            }
        }

        if (copyBufferList.size() > 0) {
            for (CopyBuffer cb : copyBufferList) {
                buffer = cb.buffer;
                buffer.append(String.format("<%s", qName));
                int numatts = atts.getLength();
                for (int i = 0; i < numatts; ++i) {
                    buffer.append(String.format(" %s='%s'", atts.getQName(i), atts.getValue(i)));
                }
                buffer.append(">");
            }
        }

        int numatts = atts.getLength();
        for (int i = 0; i < numatts; ++i) {
            String attname = atts.getQName(i);
            final String key = String.format("%s.%s", qName, attname);
            if (referenceAttributes.get(key) != null) {
                String[] fields = atts.getValue(i).split(" ");
                for (String field : fields) {
                    // An empty value, or a double space, gives an empty token, which is passed over.
                    if (field.length() == 0) continue;
                    // Tokens beginning with textsDirectory are checked with error reporting on.
                    if (field.startsWith(textsDirectory)) {
                        legalTextReference(field, true);
                    } else if (field.startsWith("xml/")) {
                        // Dropping xml/ turns "xml/b.xml#x" into "b.xml#x", looked up among the
                        // ids collected from all files in pass 1.
                        field = field.substring(4);

                        if (externalReferences.get(field) == null) {
                            int idx = field.indexOf("#");
                            String wfkey = null;
                            if (idx != -1) {
                                wfkey = field.substring(0, idx);
                            }
                            // Without "#" the token names a whole file, which only has to exist
                            // under config.catalogEntriesWithFacsimiles.
                            if (idx == -1) {
                                String xmlfilename = config.catalogEntriesWithFacsimiles + field;
                                File f = new File(xmlfilename);
                                if (!f.exists()) {
                                    String msg = String.format("%s:%d.%d file does not exist: %s='xml/%s'",
                                            shortname,
                                            locator.getLineNumber(), locator.getColumnNumber(),
                                            key, field);
                                    writeError(msg);
                                }
                            } else if (notWellFormed.get(wfkey) == null) {
                                // Reached only when the target file is not in notWellFormed; an id
                                // reference into a file that failed to parse is not reported, as
                                // that file's ids were never collected.
                                String msg = String.format("%s:%d.%d illegal xml reference: %s='xml/%s'",
                                        shortname,
                                        locator.getLineNumber(), locator.getColumnNumber(),
                                        key, field);
                                writeError(msg);
                            }
                        }
                    } else if (field.startsWith("http")) {
                        // URLs are only checked when checkURL is set; otherwise any http token
                        // passes.
                        if (checkURL) {
                            if (!exists(field)) {
                                writeError(String.format("%s:%d.%d value of %s.%s (%s) does not exist",
                                        shortname,
                                        locator.getLineNumber(), locator.getColumnNumber(),
                                        qName, attname, field));
                            }
                        }
                    } else if (field.charAt(0) == '#') {
                        // facs tokens such as "#f12r" name folios rather than ids, so they are not
                        // looked up; any other "#id" token must name an xml:id in this same file.
                        if (!attname.equals("facs")) {
                            String refkey = String.format("%s#%s", shortname, field.substring(1));
                            if (externalReferences.get(refkey) == null) {
                                String msg = String.format("%s:%d.%d illegal reference: %s='%s'",
                                        shortname,
                                        locator.getLineNumber(), locator.getColumnNumber(),
                                        key, field);
                                writeError(msg);
                            }
                        }
                    } else if (!legalTextReference(textsDirectory + field, false)) {
                        String[] sp = field.split("#");
                        String msg = null;
                        // If that attempt cached "?" for the text name, the text file could not be
                        // read and the message says so; otherwise, including a token without "#",
                        // which never loads a text, the generic message is used.
                        if (sp.length > 0 && texts.get(sp[0]) != null && texts.get(sp[0]).equals("?")) {
                            msg = String.format("%s:%d.%d illegal text reference - %s='%s'",
                                    shortname,
                                    locator.getLineNumber(), locator.getColumnNumber(),
                                    key, field);
                        } else {
                            msg = String.format("%s:%d.%d illegal reference -> %s='%s'",
                                    shortname,
                                    locator.getLineNumber(), locator.getColumnNumber(),
                                    key, field);
                        }
                        // The message is built first but only written when the token is neither
                        // "unknown" nor an exact iskon entry.
                        if (!field.equals("unknown") && iskon.get(field) == null) {
                            writeError(msg);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true only when the field matches retext and its verse part occurs in the named text;
     * showError decides whether a failure is reported, so a caller trying a guessed form can fail
     * quietly.
     */
    private boolean legalTextReference(String field, boolean showError) {
        retext.reset(field);
        if (retext.find()) {
            if (!checkTextReference(retext.getGroup(1), retext.getGroup(2), showError)) {
                if (showError) {
                    String msg = String.format("%s:%d.%d %s not found in texts",
                            shortname,
                            locator.getLineNumber(), locator.getColumnNumber(),
                            field);
                    writeError(msg);
                }
                return false;
            }
        } else {
            if (showError) {
                writeError(String.format("%s:%d.%d %s does not match retext",
                        shortname,
                        locator.getLineNumber(), locator.getColumnNumber(),
                        field));
            }
            return false;
        }
        return true;
    }

    private void startElementPass3(String uri, String localName,
            String qName, Attributes atts) throws SAXException {
    }

    /**
     * Loads the text on first use and tests the verse with a plain substring search; e.g. name
     * "foo" reads config.textsDirectory + "foo.slp", and verse "1.2" passes if that string occurs
     * anywhere in the file. An empty verse always passes.
     */
    private boolean checkTextReference(String textname, String verse, boolean showError) {

        if (texts.get(textname) == null) {
            try {
                String fn = String.format("%s%s", config.textsDirectory, textname);
                // Names already ending in slp are used as they are; others get the .slp extension.
                if (!fn.endsWith("slp")) {
                    fn += ".slp";
                }
                String slp = org.torneren.IOAssistance.readEntireFile(fn);
                texts.put(textname, slp);
            } catch (Exception ex) {
                // Caches the failure as "?" so the file is not retried and callers can tell a
                // missing text from a missing verse.
                texts.put(textname, "?");
                if (showError) {
                    writeError(String.format("%s not found", textname));
                }
            }
        }
        if (texts.get(textname).contains(verse)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a HEAD request and returns true for 200, 300, 301, 302 or 303; redirects are not
     * followed, so a redirect counts as existing. Any exception, such as a malformed URL or a
     * connection failure, gives false.
     */
    private boolean exists(String URLName) {
        try {
            // This is a static setting, so it changes redirect handling for every
            // HttpURLConnection in the JVM.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con
                    = (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            int responseCode = con.getResponseCode();
            boolean rc = responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
            if (!rc) {
                rc = false;
            }
            return rc;
        } catch (Exception e) {
            return false;
        }
    }

    private void displayIllegalReference(String element, String attribute, String value) {
        System.out.format("attribute %s of element %s references a non-existent key\n"
        );
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (passNumber == 1) {
            endElementPass1(uri, localName, qName);
        } else if (passNumber == 2) {
            endElementPass2(uri, localName, qName);
        } else if (passNumber == 3) {
            endElementPass3(uri, localName, qName);
        }
    }

    /**
     * Pass 1: on closing a locus, checks that from accompanies to and that facs agrees with from
     * and to.
     */
    private void endElementPass1(String uri, String localName, String qName) throws SAXException {
        org.torneren.ElementInfo ei = stack.popElement();
        if (qName.equals("locus")) {
            String to = ei.h.get("to");
            String from = ei.h.get("from");
            String facs = ei.h.get("facs");
            // A to without from is reported, and the facs checks are then skipped for this
            // element.
            if (from == null && to != null) {
                writeError(String.format("%s:%d.%d locus element has to attribute but no from attribute",
                        shortname,
                        locator.getLineNumber(), locator.getColumnNumber()));
            } else if (facs != null) {
                if (!facsOK(facs)) {
                    String msg = String.format("%s:%d.%d Illegal facs value: %s",
                            shortname,
                            locator.getLineNumber(), locator.getColumnNumber(),
                            facs);
                    writeError(msg);
                } else {
                    // Expected facs is built from from and to: from='12r' to='13v' gives "#f12r
                    // #f13v"; a missing to, or to equal to from, gives "#f12r". The comparison is
                    // exact, so a difference in spacing is reported too.
                    if (from != null) {
                        String s = null;
                        if (to != null && !to.equals(from)) {
                            s = String.format("#f%s #f%s", from, to);
                        } else {
                            s = String.format("#f%s", from);
                        }
                        if (!facs.equals(s)) {
                            String msg = String.format("%s:%d.%d locus from='%s' to=%s but facs='%s'",
                                    shortname,
                                    locator.getLineNumber(), locator.getColumnNumber(),
                                    from, to == null ? "" : String.format("'%s'", to), facs);
                            writeError(msg);
                        }
                    }
                }
            }
            // Clears the locus text collected by characters, ready for the next locus.
            buffer.setLength(0);
        } else if (qName.equals("formula")) {
            if (collectFormula) {
                formulaBuffer.setLength(0);
                collectFormula = false;
            }
        }
    }

    /**
     * "#cover" and any value starting with "#add" or "#acc" are accepted whole; otherwise every
     * space-separated token must match refacs, and an empty value fails because it splits into one
     * empty token.
     */
    private boolean facsOK(String facs) {
        boolean rc = true;
        if (facs.equals("#cover") || facs.startsWith("#add") || facs.startsWith("#acc")) {
            rc = true;
        } else {
            String[] fields = facs.split(" ");
            for (String field : fields) {
                refacs.reset(field);
                if (!refacs.find()) {
                    rc = false;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Pass 2: appends the closing tag to every open buffer before checking whether the innermost
     * one ends here.
     */
    private void endElementPass2(String uri, String localName, String qName) throws SAXException {
        if (copyBufferList.size() > 0) {
            for (CopyBuffer cb : copyBufferList) {
                cb.buffer.append(String.format("</%s>", qName));
            }

            String path = stack.getPath();
            int last = copyBufferList.size() - 1;
            CopyBuffer cb = copyBufferList.get(last);
            // Elements nest, so only the most recently opened buffer can close here; its path
            // equals the current path only at its own end tag, because the stack is popped after
            // this check.
            if (cb.path.equals(path)) {
                // Stores the copy with each "&" rewritten as "&amp;"; e.g. <rubric xml:id="r1">a
                // &amp; b</rubric> in a.xml yields "<rubric xml:id='r1'>a &amp; b</rubric>" under
                // "a.xml#r1", with the language and path from the stack.
                xmlidContent.put(cb.key, new XMLChunk(fixupAmpersand(cb.buffer.toString()),
                        stack.getLanguage(),
                        path));
                copyBufferList.remove(last);
            }
        }
        stack.popElement();
    }

    private String fixupAmpersand (String s) {
        return s.replaceAll("&", "&amp;");
    }

    private void endElementPass3(String uri, String localName, String qName) throws SAXException {
    }

    /**
     * In pass 1 text goes into the locus buffer when the innermost open element is a locus, and
     * into formulaBuffer while a foliation formula is open; in pass 2 it goes into every open copy
     * buffer. SAX may split one text node over several calls, so each call appends.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        switch (passNumber) {
            case 1:
                org.torneren.ElementInfo ei = stack.peekElement();
                if (ei.qName.equals("locus")) {
                    buffer.append(new String(ch, start, length));
                }
                if (collectFormula) {
                    formulaBuffer.append(new String(ch, start, length));
                }
                break;
            case 2:
                if (copyBufferList.size() > 0) {
                    for (CopyBuffer cb : copyBufferList) {
                        cb.buffer.append(new String(ch, start, length));
                    }
                }
                break;
            default:
                    break;
        }
    }

    /**
     * Snapshot of a position: the Locator reports the parser's current position, which moves on,
     * so line and column are copied at construction.
     */
    class Location {

        int row, col;

        public Location(Locator locator) {
            row = locator.getLineNumber();
            col = locator.getColumnNumber();
        }

        public int getLineNumber() {
            return row;
        }

        public int getColumnNumber() {
            return col;
        }
    }
    
    /**
     * Values exempt from reference errors in both passes; lookups compare the whole string.
     */
    static Hashtable<String,Boolean> iskon = new Hashtable<>();
    static String [] iskonData = {
"editions/purana/bhp/iskon/Sb03_0001.tif",
"editions/purana/bhp/iskon/Sb05_002.tif",
"editions/purana/bhp/iskon/Sb05_577.tif",
"editions/purana/bhp/iskon/Sb06_001.tif",
"editions/purana/bhp/iskon/Sb01_001.tif",
"editions/purana/bhp/iskon/Sb01_257.tif",
"editions/purana/bhp/iskon/Sb01_809.tif",
"editions/purana/bhp/iskon/Sb02_001.tif",
"editions/purana/bhp/iskon/Sb02_507.tif",
"editions/purana/bhp/iskon/Sb03_1240.tif",
"editions/purana/bhp/iskon/Sb04_001.tif",
"editions/purana/bhp/iskon/Sb04_805.tif",
"editions/purana/bhp/iskon/Sb06_605.tif",
"editions/purana/bhp/iskon/Sb07_001.tif",
"editions/purana/bhp/iskon/Sb07_584.tif",
"editions/purana/bhp/iskon/Sb08_002.tif",
"editions/purana/bhp/iskon/Sb08_025.tif",
"editions/purana/bhp/iskon/Sb08_140.tif",
"editions/purana/bhp/iskon/Sb08_560.tif",
"editions/purana/bhp/iskon/Sb09_001.tif",
"editions/purana/bhp/iskon/Sb09_536.tif",
"editions/purana/bhp/iskon/Sb10-1_0001.tif",
"editions/purana/bhp/iskon/Sb10-2_0094.tif",
"editions/purana/bhp/iskon/Sb10-2_0125.tif",
"editions/purana/bhp/iskon/Sb10-2_0133.tif",
"editions/purana/bhp/iskon/Sb10-2_0165.tif",
"editions/purana/bhp/iskon/Sb10-3_0868.tif",
"editions/purana/bhp/iskon/Sb10-4_989.tif",
"editions/purana/bhp/iskon/Sb10-5_0001.tif",
"editions/purana/bhp/iskon/Sb10-6_0583.tif",
"editions/purana/bhp/iskon/Sb10-6_0587.tif",
"editions/purana/bhp/iskon/Sb10-6_0608.tif",
"editions/purana/bhp/iskon/Sb10-6_0614.tif",
"editions/purana/bhp/iskon/Sb10-6_0818.tif",
"editions/purana/bhp/iskon/Sb10-6_0823.tif",
"editions/purana/bhp/iskon/Sb10-6_0841.tif",
"editions/purana/bhp/iskon/Sb10-6_0924.tif",
"editions/purana/bhp/iskon/Sb10-6_0932.tif",
"editions/purana/bhp/iskon/Sb10-6_1447.tif",
"editions/purana/bhp/iskon/Sb10-6_1680.tif",
"editions/purana/bhp/iskon/Sb11_0002.tif",
"editions/purana/bhp/iskon/Sb11_0800.tif",
"editions/purana/bhp/iskon/Sb11_0806.tif",
"editions/purana/bhp/iskon/Sb11_0814.tif",
"editions/purana/bhp/iskon/Sb11_0890.tif",
"editions/purana/bhp/iskon/Sb11_0895.tif",
"editions/purana/bhp/iskon/Sb11_1350.tif",
"editions/purana/bhp/iskon/Sb11_1354.tif",
"editions/purana/bhp/iskon/Sb12_001.tif",
"editions/purana/bhp/iskon/Sb12_002.tif",
"editions/purana/bhp/iskon/Sb12_047.tif",
"editions/purana/bhp/iskon/Sb12_075.tif",
"editions/purana/bhp/iskon/Sb12_343.tif" };
    
    static {
        // Runs after iskonData is initialised, because static initialisers run in textual order.
        for (String s : iskonData) {
            iskon.put(s, true);
        }
    }
    
}
