/*
 * Declares four constants, MANUSCRIPT_LAYOUT, TEXT_STRUCTURE, HEADER and ANY, with no fields or
 * methods.
 */
package utilities.tei.manuscript;

public enum Style {
    MANUSCRIPT_LAYOUT,
    TEXT_STRUCTURE,
    HEADER,
    ANY
}
