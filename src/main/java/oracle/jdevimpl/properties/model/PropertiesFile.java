package oracle.jdevimpl.properties.model;

/**
 * A parsed properties file: its children are the definitions and the comments above no key,
 * in file order.
 */
public class PropertiesFile extends PropertiesElement
{
  /**
   * The file spans the whole text, from 0 to its length.
   */
  public PropertiesFile(String text, int startOffset, int endOffset)
  {
    super(text, startOffset, endOffset);
  }
}
