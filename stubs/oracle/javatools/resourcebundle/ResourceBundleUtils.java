package oracle.javatools.resourcebundle;

import java.util.Map;

import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.UnicodeUnescaper;

/**
 * Stands in for the IDE's ResourceBundleUtils.
 */
public class ResourceBundleUtils
{
  /**
   * Turns each unicode escape into its character and leaves the rest.
   */
  public static String stripUnicodeEscapes(String string)
  {
    return new UnicodeUnescaper().translate(string);
  }

  /**
   * Writes each character below 0x20 or above 0x7e as a unicode escape and leaves the rest.
   */
  public static String addUnicodeEscapes(String string, boolean escapeAll)
  {
    return JavaUnicodeEscaper.outsideOf(0x20, 0x7e).translate(string);
  }

  /**
   * Returns true when both maps are null or empty, or both hold the same entries.
   */
  public static boolean isMetadataEqual(Map<String, String> first, Map<String, String> second)
  {
    boolean firstEmpty = first == null || first.isEmpty();
    boolean secondEmpty = second == null || second.isEmpty();
    if (firstEmpty || secondEmpty)
    {
      return firstEmpty && secondEmpty;
    }
    return first.equals(second);
  }
}
