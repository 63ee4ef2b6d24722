package oracle.jdevimpl.properties.model;

/**
 * A block of comment lines in a row; its text leaves out the last line's terminator.
 */
public class PropertiesComment extends PropertiesElement
{
  /**
   * endOffset is the start of the line after the block, past the terminator the text leaves out.
   */
  public PropertiesComment(String text, int startOffset, int endOffset)
  {
    super(text, startOffset, endOffset);
  }
}
