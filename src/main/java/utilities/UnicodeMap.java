/*
 * Pairs a language name with a starting character, both public.
 */
package utilities;

public class UnicodeMap {
    public String language;
    public char startch;

    public UnicodeMap(String language, char startch) {
        this.language = language;
        this.startch = startch;
    }

}
