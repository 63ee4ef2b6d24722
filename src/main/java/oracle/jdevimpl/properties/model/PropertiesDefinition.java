package oracle.jdevimpl.properties.model;

/**
 * A key's definition, from the start of its line through the terminator of its last line. Its
 * children hold the comment directly above it, when there is one.
 */
public class PropertiesDefinition extends PropertiesElement
{
  private final PropertiesName _name;
  private final PropertiesValue _value;

  /**
   * The name's and value's offsets lie inside this span, and text holds the whole definition with
   * its terminator.
   */
  public PropertiesDefinition(String text, int startOffset, int endOffset,
                              PropertiesName name, PropertiesValue value)
  {
    super(text, startOffset, endOffset);
    _name = name;
    _value = value;
  }

  public PropertiesName getName()
  {
    return _name;
  }

  public PropertiesValue getValue()
  {
    return _value;
  }
}
