package oracle.jdevimpl.properties.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of a parsed properties file: its raw text and its span in the buffer.
 */
public class PropertiesElement
{
  private final String _text;
  private final int _startOffset;
  private final int _endOffset;
  /**
   * Children are filled in by the parser after construction; names and values keep none.
   */
  private final List<PropertiesElement> _children = new ArrayList<PropertiesElement>();

  /**
   * Offsets are absolute in the buffer, and the end is exclusive, so the span is endOffset minus
   * startOffset.
   */
  public PropertiesElement(String text, int startOffset, int endOffset)
  {
    _text = text;
    _startOffset = startOffset;
    _endOffset = endOffset;
  }

  public String getText()
  {
    return _text;
  }

  public int getStartOffset()
  {
    return _startOffset;
  }

  /**
   * Returns the offset just past the element.
   */
  public int getEndOffset()
  {
    return _endOffset;
  }

  public List<PropertiesElement> getChildren()
  {
    return _children;
  }
}
