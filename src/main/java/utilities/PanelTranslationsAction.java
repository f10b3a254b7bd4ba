/*
 * Converts source text files into ASCII copies and a JavaScript data file keyed by verse. doit
 * reads each listed file as raw bytes and swaps bytes above 127 for text from the table built by
 * initializeMap. It writes the result to a per-file .txt and splits it at carriage returns into
 * lines whose first five characters form a verse key, with one slot per file index under each key.
 * createJSON then writes those rows, sorted by key, through the writeProperty overloads and fixup.
 * The first place each non-ASCII byte value is seen becomes a LineInfo, and these are sorted by
 * compare and listed in chars.txt.
 */
package utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.Config;
import org.torneren.IOAssistance;

/**
 * Raw Comparator over LineInfo objects; doit passes this instance to Collections.sort to order the
 * chars.txt report.
 */
public class PanelTranslationsAction implements Comparator
{
    Config config;

    String[] directories = { "pntn" };
    /**
     * The index of a name here is the row slot its lines fill, and createJSON names slot i with
     * property[i], so both arrays must keep the same length and order.
     */
    String[] files = {"2Roman","3Ansan","4Grammar","SktProse","6Notes","7English"};
    /**
     * Length of the verse key taken from the start of each line; single-line values in createJSON
     * drop this many leading characters.
     */
    int verseNumberLength = 5;

    PanelTranslationsAction(Config config)
    {
        this.config = config;
    }
    // replacement text for the non-ASCII bytes of the source files
    void initializeMap(String[] map)
    {
        // Clearing every entry first makes each byte value not assigned below read as null, and
        // doit then drops that byte from the output.
        for(int i=0;i<map.length;i++) map[i] = null;

        map[ 136 ]="A";
        map[ 139 ]="I";
        map[ 140 ]="U";
        map[ 141 ]="f";
        map[ 145 ]="x";
        map[ 148 ]="H";
        map[ 149 ]="N";
        map[ 150 ]="w";
        map[ 151 ]="q";
        map[ 154 ]="N";
        map[ 155 ]="R";
        map[ 156 ]="H";
        map[ 157 ]="z";
        map[ 158 ]="H";
        map[ 164 ]="Y";
        map[ 167 ]="M";
        map[ 181 ]="A";
        map[ 184 ]="z";
        map[ 187 ]="A";
        map[ 188 ]="N";
        map[ 194 ]="U";

        map[ 213 ]="?";
        map[ 214 ]="S";
        map[ 216 ]="?";
        map[ 219 ]="Y";
        map[ 224 ]="A";
        map[ 226 ]="?";
        map[ 227 ]="I";
        map[ 228 ]="a";
        map[ 229 ]="U";
        map[ 231 ]="f";
        map[ 232 ]="f";
        map[ 233 ]="F";
        map[ 235 ]="?";

        map[ 237 ]="H";
        map[ 239 ]="N";
        map[ 241 ]="W";
        map[ 243 ]="q";
        map[ 245 ]="R";
        map[ 246 ]="?";
        map[ 247 ]="S";
        map[ 248 ]="S";
        map[ 249 ]="z";

        map[ 252 ]="M";
        map[ 254 ]="H";
    }
    boolean doit()
    {
        try
        {
            // 256 entries so every unsigned byte value from 0 to 255 is a valid index.
            String[] map = new String[256];
            // Keyed by byte value; only the first occurrence, in directory then file-array order,
            // is stored.
            Hashtable<Integer, LineInfo> charInfo = new Hashtable<>();
            // Verse key to one string per file, shared by all directories and handed to createJSON
            // at the end.
            Hashtable<String, String[]> lines = new Hashtable<>();

            initializeMap(map);
            StringBuilder sb = new StringBuilder();

            for(String d : directories)
            {
                for(int i=0;i<files.length;i++)
                {
                    String file = files[i];
                    String fn = String.format("translations/%s/%s",d,file);
                    File f = new File(fn);
                    if (f.exists())
                    {
                        BufferedWriter text = IOAssistance.openWriter(String.format("%s_%s.txt",d,file));

                        int lineNumber = 1;
                        int charNumber = 1;
                        FileInputStream fis = new FileInputStream(fn);
                        // The whole file is read into one buffer sized from available() before any
                        // conversion starts.
                        int len = fis.available();
                        byte[] buffer = new byte[len];
                        fis.read(buffer);
                        fis.close();

                        for(int j=0;j<len;j++)
                        {
                            boolean ascii = true;
                            int b = buffer[j];
                            // Java bytes are signed, so this maps them to 0..255; a byte of -120
                            // becomes 136.
                            if (b<0) b = 256 + b;
                            if (b>127)
                            {
                                if (charInfo.get(b) == null)
                                {
                                    charInfo.put(b,new LineInfo(b,d,file,lineNumber,charNumber));
                                }
                                ascii = false;
                                // A mapped replacement goes both to the .txt file and to the
                                // current line buffer; an unmapped byte goes to neither.
                                String ch = map[b];
                                if (ch != null)
                                {
                                    text.write(String.format("%s",ch));
                                    sb.append(ch);
                                }
                                else
                                {
                                    System.out.println("why");
                                }
                            }
                            else if (b==13)
                            {
                                // A carriage return ends the line, which holds every character
                                // appended since the previous one.
                                String line = sb.toString();
                                sb.setLength(0);

                                // A line too short to hold a verse key is left out of the rows.
                                if (line.length() >= 7)
                                {
                                    // The first five characters are the key, so a line "ABCDE
                                    // rest" files under "ABCDE".
                                    String key = line.substring(0,verseNumberLength);
                                    String[] row = lines.get(key);
                                    if (row == null)
                                    {
                                        if (i != 0) System.out.println("huh?");
                                        // A new row gets one null slot per file; a later file's
                                        // line with the same key fills its own slot in this row.
                                        row = new String[files.length];
                                        lines.put(key,row);
                                    }
                                    if (row[i] == null)
                                    {
                                        row[i] = line;
                                    }
                                    else
                                    {
                                        // Repeated keys within one file are joined with newlines,
                                        // which createJSON splits apart again.
                                        row[i] += "\n" + line;
                                    }
                                }
                                lineNumber++;
                                if (lineNumber == 21131) lineNumber = 21131;
                                charNumber = 0; // the increment below makes the next line start at column 1
                            }
                            else if (b==10)
                            {
                                b = 10;
                            }
                            // ASCII bytes, carriage return included, are copied to the .txt
                            // unchanged, but the carriage return is kept out of the line buffer.
                            if (ascii)
                            {
                                text.write((char)buffer[j]);
                                if (buffer[j] != 13) sb.append((char)buffer[j]);
                            }
                            charNumber++;
                        }
                        text.close();
                    }
                }
            }
            // Writes every collected row, from all directories, under the single name "pntn".
            createJSON(lines,"pntn");

            BufferedWriter json = IOAssistance.openWriter("work.json");
            json.close();

            // Hashtable order is unspecified, so the entries are gathered into a list and sorted
            // before writing.
            Enumeration<Integer> en = charInfo.keys();
            ArrayList<LineInfo> infos = new ArrayList<>();
            while(en.hasMoreElements())
            {
                Integer ch = en.nextElement();
                infos.add(charInfo.get(ch));
            }
            Collections.sort(infos,this);
            BufferedWriter bw = IOAssistance.openWriter("chars.txt");
            // Each toString result already ends in a newline, so entries land one per line.
            for(LineInfo li : infos) bw.write(li.toString());
            bw.close();
            return true;
        }
        catch(Exception ex)
        {
            // Any failure prints only the exception message, and doit returns false.
            System.out.println(ex.getMessage());
        }
        return false;
    }
    private void createJSON(Hashtable<String, String[]> verses, String textCode) throws Exception
    {
        // Names for row slots 0..5 in file order; only the "grammar" slot gets column handling.
        String[] property = {"slp","sandhi","grammar","prose","notes","trans"};
        String[] grammarProperty = {"speaker","level","word","morphid","root","lexid","translation"};

        ArrayList<String> keys = new ArrayList<String>();
        Enumeration<String> en = verses.keys();
        while(en.hasMoreElements()) keys.add(en.nextElement());
        // String sort, so verses appear in the lexical order of their keys.
        Collections.sort(keys);
        String js = config.htmlDirectory + "js/";
        BufferedWriter bw = IOAssistance.openWriter(String.format("%s%s.js",js,textCode));
        // Output is a script assigning an object whose "book" array holds one object per verse.
        bw.write(String.format("var %s={\"book\":[\n",textCode));
        String delim = "";
        for(String key : keys)
        {
            // Nothing precedes the first verse; each later verse first closes the previous object,
            // and the final write closes the last.
            bw.write(delim); delim = "},\n";
            bw.write(String.format("{\n\tverse:%s",key));
            String[] data = verses.get(key);
            int len = data.length;
            String[] fields;
            String colDelim;
            String innerDelim = ",\n";
            for(int i=0;i<len;i++)
            {
                String s = data[i];
                // A null slot means that file had no line for this verse.
                if (s!=null) fields = data[i].split("\n");
                else fields = null;

                if (property[i].equals("grammar") == false)
                {
                    // Null becomes a JSON null; one line becomes a string without its key, so
                    // "ABCDE rest" gives " rest"; several lines become an array.
                    if (fields == null) writeProperty(bw, innerDelim, property[i]);
                    else if (fields.length == 1) writeProperty(bw, innerDelim, property[i], fields[0].substring(verseNumberLength));
                    else writeProperty(bw, innerDelim, property[i], fields);
                }
                else
                {
                    // The grammar value is a list even when the verse has no grammar line.
                    bw.write(String.format("%s%s:[", innerDelim, property[i]));
                    colDelim = "{";
                    // Each grammar line becomes one object of tab-separated columns; column j is
                    // named grammarProperty[j], so at most 7 columns fit.
                    // A verse without a grammar line gets an empty list.
                    if (fields != null) for(String field : fields)
                    {
                        String[] cols = field.split("\t");
                        // Reset per line so each object's first written property opens it with
                        // "{".
                        colDelim = "{";
                        for(int j=0;j<cols.length;j++)
                        {
                            String col = cols[j];
                            // Column 0 adds only speaker:true when it ends in "*"; "ABCDE*\tx\ty"
                            // gives {"speaker":true,"level":"x","word":"y"}, and without the star
                            // the object starts at "level".
                            if (j==0)
                            {
                                if (col.endsWith("*"))
                                {
                                    writeProperty(bw, colDelim, grammarProperty[j], true);
                                    colDelim = ",";
                                }
                            }
                            else
                            {
                                writeProperty(bw, colDelim, grammarProperty[j], col);
                                colDelim = ",";
                            }
                        }
                        // Every grammar object is followed by "},\n", the last one included.
                        bw.write("},\n");
                    }
                    bw.write("]");
                }
            }
        }
        bw.write("}]};\n");
        bw.close();
    }

    private void writeProperty(BufferedWriter bw, String innerDelim, String property) throws Exception
    {
        // Writes the property with a JSON null value.
        bw.write(String.format("%s\"%s\":null", innerDelim, property));
    }
    private void writeProperty(BufferedWriter bw, String innerDelim, String property, String value) throws Exception
    {
        // The value is quoted after fixup escapes it.
        bw.write(String.format("%s\"%s\":\"%s\"", innerDelim, property, fixup(value)));
    }
    private void writeProperty(BufferedWriter bw, String innerDelim, String property, boolean value) throws Exception
    {
        // Writes an unquoted true or false.
        bw.write(String.format("%s\"%s\":%s", innerDelim, property, value?"true":"false"));
    }
    private void writeProperty(BufferedWriter bw, String innerDelim, String property, String[] values) throws Exception
    {
        String delim = "";

        bw.write(String.format("%s\"%s\":[", innerDelim, property));
        for(String value : values)
        {
            value = fixup(value);
            // Each line loses its first eight characters and one following tab; "ABCDE123\tword"
            // becomes "word", and a line of eight characters or fewer becomes an empty string.
            value = value.length() > 8 ? value.substring(8) : "";
            if (value.length() > 0 && value.charAt(0) == '\t') value = value.substring(1);
            bw.write(String.format("%s\"%s\"",delim,value));
            delim = ",\n";
        }
        bw.write("]");
    }
    private String fixup(String s)
    {
        // Puts a backslash before every double quote (a"b becomes a\"b), then wraps each percent
        // sign as "[%]".
        s = s.replaceAll("\"","\\\\\"");
        return s.replaceAll("%","[%]");
    }
    public int compare(Object obj1, Object obj2)
    {
        // Orders by directory, then file name, then line number, then column, each ascending.
        int rc = 0;
        LineInfo li1 = (LineInfo)obj1;
        LineInfo li2 = (LineInfo)obj2;
        rc = li1.directory.compareTo(li2.directory);
        if (rc == 0)
        {
            rc = li1.fileName.compareTo(li2.fileName);
            if(rc == 0) {
                rc = li1.lineNumber - li2.lineNumber;
                if (rc == 0)
                {
                    rc = li1.colNumber - li2.colNumber;
                }
            }
        }
        return rc;
    }
    /**
     * The byte value and the directory, file, line and column where doit first saw it.
     */
    class LineInfo
    {
        int ch;
        String directory;
        String fileName;
        int lineNumber;
        int colNumber;
        LineInfo(int ch, String directory, String fileName, int lineNumber, int colNumber)
        {
            this.ch = ch;
            this.directory = directory;
            this.fileName = fileName;
            this.lineNumber = lineNumber;
            this.colNumber = colNumber;
        }
        public String toString()
        {
            // For example, "[136]pntn/2Roman: 12.3" followed by a newline.
            return String.format("[%d]%s/%s: %d.%d\n",ch,directory,fileName,lineNumber,colNumber);
        }
    }
}
