/*
 * Holds a text's display name with an ID taken from its file name, and lazily converts the name to
 * SLP1 through a web service.
 */
package utilities;

import org.torneren.Config;
import org.torneren.Regex;
import org.torneren.webservice.WebServices;

public class TextInfo
{
    static Regex re = new Regex("", "([^/\\\\]+).xml$");

    String name;
    String slp1 = null;
    String fileID;
    Config config;

    public TextInfo(String name, String filename, Config config)
    {
        this.config = config;
        this.name = name;
        // The shared static regex is reset with each file name; 'dir/abc.xml' gives 'abc', and a
        // name without that ending is used whole.
        re.reset(filename);
        if (re.find()) {
            fileID = re.getGroup(1);
        } else {
            fileID = filename;
        }
    }

    /**
     * The first call converts and caches; a failed conversion caches '?' and is not retried.
     */
    public String getSLP1()
    {
        if (slp1 == null) {
            try {
                slp1 = WebServices.transformString(name,
                    "roman->slp1", config.transcoderDirectory);
            } catch (Exception ex) {
                slp1 = "?";
            }
        }
        return slp1;
    }
}
