package oracle.jdevimpl.properties.model;

/**
 * A key's name, raw as written.
 */
public class PropertiesName extends PropertiesElement
{
  /**
   * Escapes stay in the text, so "d\ e" keeps its backslash.
   */
  public PropertiesName(String text, int startOffset, int endOffset)
  {
    super(text, startOffset, endOffset);
  }
}
