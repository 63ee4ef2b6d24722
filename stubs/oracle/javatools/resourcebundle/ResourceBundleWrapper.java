package oracle.javatools.resourcebundle;

import java.util.Map;
import java.util.MissingResourceException;

/**
 * Stands in for the IDE's ResourceBundleWrapper: a bundle of texts by key.
 */
public interface ResourceBundleWrapper
{
  /**
   * Returns the text of the key.
   *
   * @throws MissingResourceException if the bundle has no such key
   */
  String getString(String key) throws MissingResourceException;

  /**
   * A key's text and metadata.
   */
  static class KeyInfo
  {
    private final String _text;
    private Map<String, String> _metadata;

    public KeyInfo(String text, Map<String, String> metadata)
    {
      _text = text;
      _metadata = metadata;
    }

    public String getText()
    {
      return _text;
    }

    public Map<String, String> getMetadata()
    {
      return _metadata;
    }

    public void setMetadata(Map<String, String> metadata)
    {
      _metadata = metadata;
    }
  }
}
