package utilities.tei.manuscript;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * The test of one format alternative: an XPath expression read as true or false at the current
 * node, e.g. "@to", "@type='rubric'" or "not(locus)".
 */
public class TestValueInfo {
  String test;
  XPathExpression expression;

  TestValueInfo(String test) {
    this.test = test;
    try {
      expression = XPathFactory.newInstance().newXPath().compile(test);
    }
    catch (Exception ex) {
      throw new IllegalArgumentException(String.format("illegal test '%s': %s", test, ex.getMessage()));
    }
  }

  boolean evaluate(Node node) {
    try {
      return (Boolean) expression.evaluate(node, XPathConstants.BOOLEAN);
    }
    catch (Exception ex) {
      // A test that cannot be read at this node rejects its format.
      System.out.println(ex.getMessage());
      return false;
    }
  }
}
