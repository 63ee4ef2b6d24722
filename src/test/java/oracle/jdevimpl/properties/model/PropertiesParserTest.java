/*
 * Checks how PropertiesParser splits a buffer into top-level definitions and comments, with their
 * raw text and offsets. It covers comments attached to keys, continued values, separators,
 * indentation and line ends.
 */
package oracle.jdevimpl.properties.model;

import java.util.List;

import oracle.javatools.buffer.TextBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PropertiesParserTest
{
  private static List<PropertiesElement> parse(String text)
  {
    return new PropertiesParser().parse(new TextBuffer(text)).getChildren();
  }

  private static void assertDefinition(String name, String value, PropertiesElement element)
  {
    PropertiesDefinition definition = (PropertiesDefinition)element;
    assertEquals(name, definition.getName().getText());
    assertEquals(value, definition.getValue().getText());
  }

  @Test
  public void testCommentBelongsOnlyToTheKeyDirectlyBelow()
  {
    // "# mine" and "! too" form one block over a; "# loose" is cut off from b by the blank line
    // and stands alone, which gives three children.
    List<PropertiesElement> children = parse("# mine\n! too\na=1\n# loose\n\nb=2\n");
    assertEquals(3, children.size());
    PropertiesComment comment = (PropertiesComment)children.get(0).getChildren().get(0);
    assertEquals("# mine\n! too", comment.getText());
    assertEquals(0, comment.getStartOffset());
    // The comment's text drops its last '\n', but its span ends at 13, where a begins.
    assertEquals(children.get(0).getStartOffset(), comment.getEndOffset());
    assertTrue(children.get(1) instanceof PropertiesComment);
    assertTrue(children.get(2).getChildren().isEmpty());
  }

  @Test
  public void testContinuedValueIsReadAndSpannedWhole()
  {
    // The first value ends in a lone backslash, so it continues onto "  two". In b=3 the two
    // backslashes escape each other, so c stays a separate key.
    String text = "a=one \\\n  two\nb=3\\\\\nc=4\n";
    List<PropertiesElement> children = parse(text);
    assertDefinition("a", "one \\\n  two", children.get(0));
    // a spans 14 characters, through its second line's terminator.
    assertEquals(text.indexOf("b=3"), children.get(0).getEndOffset());
    assertEquals(text.indexOf("b=3"),
                 ((PropertiesDefinition)children.get(0)).getValue().getEndOffset());
    assertDefinition("b", "3\\\\", children.get(1));
    assertDefinition("c", "4", children.get(2));
  }

  @Test
  public void testSeparatorsIndentationAndLineEnds()
  {
    // Covers the ':' and space separators, "\r\n", indentation, an escaped space in a name and a
    // last line with no separator or terminator.
    String text = "a:1\r\nb 2\n  c = 3\nd\\ e=5\nf";
    List<PropertiesElement> children = parse(text);
    assertDefinition("a", "1", children.get(0));
    // 5 covers "a:1\r\n", although the value's text is just "1".
    assertEquals(5, children.get(0).getEndOffset());
    assertDefinition("b", "2", children.get(1));
    assertDefinition("c", "3", children.get(2));
    assertEquals(text.indexOf("  c"), children.get(2).getStartOffset());
    assertEquals(text.indexOf("c ="),
                 ((PropertiesDefinition)children.get(2)).getName().getStartOffset());
    assertDefinition("d\\ e", "5", children.get(3));
    assertDefinition("f", "", children.get(4));
    // f's empty value starts at the text's end, offset 25.
    assertEquals(text.length(),
                 ((PropertiesDefinition)children.get(4)).getValue().getStartOffset());
  }
}
