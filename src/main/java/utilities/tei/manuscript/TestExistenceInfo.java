package utilities.tei.manuscript;

/**
 * holds value for a tag's existence test
 */
public class TestExistenceInfo {
    boolean outcome;
    Path path;
    /**
     * True when path.compare(context) equals outcome, so outcome false requires the comparison to
     * fail.
     */
    boolean satisfiesConstraint (String context) {
        return path.compare(context) == outcome;
    }
}
