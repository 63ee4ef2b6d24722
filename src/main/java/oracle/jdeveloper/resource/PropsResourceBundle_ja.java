/*
 * Japanese-locale ListResourceBundle whose getContents returns a fixed table holding two entries,
 * looked up by the keys in the two String constants.
 */
package oracle.jdeveloper.resource;

import java.util.ListResourceBundle;

public class PropsResourceBundle_ja extends ListResourceBundle
{

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a key and its value; keys must stay identical to the constants below.
     */
    static final Object[][] contents = {
        {"EXTENSION_NAME" , "プロパティ・ファイルのリソース・バンドル・サポート"},
        {"EXTENSION_OWNER", "Oracle"}
    };

  /**
   * The name of the provider extension
   *
   */
    public static final String EXTENSION_NAME = 
        "EXTENSION_NAME";


    public static final String EXTENSION_OWNER = 
        "EXTENSION_OWNER";
}
