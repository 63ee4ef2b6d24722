package oracle.jdevimpl.properties.model;

/**
 * A key's value, raw as written; it spans through the terminator of its last line, and its
 * text leaves that out.
 */
public class PropertiesValue extends PropertiesElement
{
  /**
   * endOffset equals the definition's end, so it can lie past startOffset plus the text's length.
   */
  public PropertiesValue(String text, int startOffset, int endOffset)
  {
    super(text, startOffset, endOffset);
  }
}
