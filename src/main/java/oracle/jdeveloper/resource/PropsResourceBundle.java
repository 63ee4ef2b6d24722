package oracle.jdeveloper.resource;

import java.util.ListResourceBundle;

/**
 * The extension's name and owner, in English; PropsResourceBundle_ja holds the Japanese ones.
 */
public class PropsResourceBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * The first column must equal the EXTENSION_NAME and EXTENSION_OWNER constants, because lookups
   * go by those strings.
   */
  static final Object[][] contents = {
    {"EXTENSION_NAME", "Properties File Resource Bundle Support"},
    {"EXTENSION_OWNER", "Oracle"}
  };

  /**
   * The key of the extension's name.
   */
  public static final String EXTENSION_NAME = "EXTENSION_NAME";

  /**
   * The key of the extension's owner.
   */
  public static final String EXTENSION_OWNER = "EXTENSION_OWNER";
}
