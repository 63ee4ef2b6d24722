package oracle.javatools.util;

/**
 * Stands in for the IDE's ModelUtil.
 */
public class ModelUtil
{
  /**
   * Returns true when the string is not null and not empty.
   */
  public static boolean hasLength(String string)
  {
    return string != null && !string.isEmpty();
  }
}
