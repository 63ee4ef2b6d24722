/*
 * Picks a key name for new text without looking at the text: it tries Key_1, Key_2 and so on, and
 * returns the first name whose getString lookup throws MissingResourceException.
 */
package oracle.jdevimpl.properties.model;

import java.util.MissingResourceException;

import oracle.javatools.resourcebundle.ResourceBundleKeyGenerator;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;

public class SimpleResourceKeyGenerator implements ResourceBundleKeyGenerator
{
  public String createKeyNameFromText(ResourceBundleWrapper bundle, String text)
  {
    //Create a simple key and check if the bundle already contains it
    String key = null;
    
    // Candidates run from 1 to 19999; if every one already exists, key stays null and null is
    // returned.
    for (int i=1; i< 20000; i++)
    {
      String candidateKey = BASE_KEY + i;
      if (!doesKeyExist(bundle, candidateKey))
      {
        key = candidateKey;
        break;
      }
    }
    
    return key;
  }
  
  private boolean doesKeyExist(ResourceBundleWrapper bundle, String key)
  {
    boolean retval = true;
    
    try
    {
      // Only a thrown exception matters here; the returned value is discarded, so any existing key
      // counts as taken.
      bundle.getString(key);
    }
    catch (MissingResourceException mre)
    {
      retval = false;
    }
    
    return retval;
  }
  
  private static final String BASE_KEY = "Key_";
}
