package org.torneren;

/**
 * The \stylesheet destination, copied as it is so that style names are not transcoded. Styles'
 * fonts are not followed: the \fN written with the text selects its font.
 */
public class StylesheetParser extends PassThroughParser {
}
