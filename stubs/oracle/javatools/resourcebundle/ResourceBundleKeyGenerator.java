package oracle.javatools.resourcebundle;

/**
 * Stands in for the IDE's ResourceBundleKeyGenerator: makes a key name for a new text.
 */
public interface ResourceBundleKeyGenerator
{
  String createKeyNameFromText(ResourceBundleWrapper bundle, String text);
}
