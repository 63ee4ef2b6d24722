package oracle.ide.resourcebundle;

/**
 * Stands in for the IDE's ResourceBundleUtils; the escape and metadata methods come from the
 * javatools class it extends.
 */
public class ResourceBundleUtils extends oracle.javatools.resourcebundle.ResourceBundleUtils
{
  /**
   * Returns true when the bundle's node is read-only.
   */
  public static boolean isBundleReadOnly(NodeResourceBundle bundle)
  {
    return bundle.getResourceBundleNode().isReadOnly();
  }
}
