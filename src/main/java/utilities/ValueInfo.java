/*
 * Holds one value string with its integer and double readings, if any, its catnums, and the last
 * file and line recorded. Static helpers test whether a whole list is numeric and sort lists as
 * integers, doubles, case-insensitive strings or SLP1 text. A caller can use allIntegers or
 * allDoubles to choose a sort that fits every entry.
 */
package utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.torneren.Regex;
import org.torneren.TextSorter;

public class ValueInfo {
    /**
     * reInteger accepts an optional minus and digits only; reDouble also allows a decimal point
     * with optional digits after it, so '3', '3.' and '-2.5' match but '.5' and '1e3' do not.
     */
    private static Regex reInteger = new Regex("", "^-?\\d+$");
    private static Regex reDouble = new Regex("", "^-?[0-9]+\\.?(?:[0-9]+)?$");

    String value;
    Double valueDouble;
    Integer valueInteger;
    boolean isAttribute;
    ArrayList<Integer> catnums = new ArrayList<Integer>();
    String lastfile;
    int lastLineNumber;

    /*
     * Make a ValueInfo with no catalog numbers and no parsed numeric value.
     */
    public ValueInfo(String value)
    {
        this.value = value;
    }

    public ValueInfo(String value, int catnum)
    {
        this.value = value;
        catnums.add(catnum);
        testValue();
    }

    /**
     * Copies everything but the value itself, including the numeric readings, which are not
     * recomputed for the new value; catnums gets its own list.
     */
    public ValueInfo(String value, ValueInfo vi)
    {
        this.value = value;
        this.valueDouble = vi.valueDouble;
        this.valueInteger = vi.valueInteger;
        this.isAttribute = vi.isAttribute;
        this.lastfile = vi.lastfile;
        this.lastLineNumber = vi.lastLineNumber;
        for (int i : vi.catnums) {
            this.catnums.add(i);
        }
    }

    private void testValue()
    {
        reInteger.reset(value);
        if (reInteger.find()) {
            // A digit string beyond int range gets no valueInteger, only valueDouble.
            try {
                valueInteger = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
            }
        }
        reDouble.reset(value);
        if (reDouble.find()) {
            valueDouble = Double.parseDouble(value);
        }
    }

    /**
     * Appends each number not already present, keeping existing order; a number repeated in list
     * is added once, since catnums is checked after each append.
     */
    public void addCatNums(ArrayList<Integer> list)
    {
        for (int n : list) {
            boolean found = false;
            for (int cn : catnums) {
                if (cn == n){
                    found = true;
                    break;
                }
            }
            if (!found) {
                catnums.add(n);
            }
        }
    }

    public static void sortSLP1(ArrayList<ValueInfo> values, TextSorter textSorter) {
        Collections.sort(values, new SorterSLP1(textSorter));
    }

    public static void sortIntegers(ArrayList<ValueInfo> values) {
        Collections.sort(values, new SorterInteger());
    }

    public static void sortDoubles(ArrayList<ValueInfo> values) {
        Collections.sort(values, new SorterDouble());
    }

    public static void sortStrings(ArrayList<ValueInfo> values) {
        Collections.sort(values, new SorterString());
    }

    /**
     * An empty list counts as all integers; allDoubles treats an empty list the same way.
     */
    static boolean allIntegers(ArrayList<ValueInfo> values) {
        for (ValueInfo vi : values) {
            if (vi.valueInteger == null) {
                return false;
            }
        }
        return true;
    }

    static boolean allDoubles(ArrayList<ValueInfo> values) {
        for (ValueInfo vi : values) {
            if (vi.valueDouble == null) {
                return false;
            }
        }
        return true;
    }

    // Sort ValueInfo's that are integers
    static class SorterInteger implements Comparator<ValueInfo> {
        /**
         * Unboxing requires every valueInteger to be non-null, as allIntegers checks.
         */
        public int compare(ValueInfo t1, ValueInfo t2) {
            return Integer.compare(t1.valueInteger, t2.valueInteger);
        }
    }

    // Sort ValueInfo's that are doubles
    static class SorterDouble implements Comparator<ValueInfo> {
        public int compare(ValueInfo t1, ValueInfo t2) {
            return Double.compare(t1.valueDouble, t2.valueDouble);
        }
    }

    // Sort ValueInfo's that are strings
    static class SorterString implements Comparator<ValueInfo> {
        /**
         * Case is ignored, so 'abc' and 'ABC' compare equal and keep their order, since
         * Collections.sort is stable.
         */
        public int compare(ValueInfo t1, ValueInfo t2) {
            return t1.value.compareToIgnoreCase(t2.value);
        }
    }

    // Sort ValueInfo's that are strings with SLP1 encoding
    static class SorterSLP1 implements Comparator<ValueInfo> {
        /**
         * Static, so building any SorterSLP1 replaces the sorter that all of them use.
         */
        private static TextSorter textSorter = null;

        SorterSLP1(TextSorter ts) {
            textSorter = ts;
        }

        public int compare(ValueInfo t1, ValueInfo t2) {
            return textSorter.compare(t1.value, t2.value);
        }
    }

}
