package oracle.ide.resourcebundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.model.Node;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/**
 * Stands in for the IDE's NodeResourceBundle: a resource bundle over an open node. The IDE
 * creates a bundle with its no-argument constructor, then hands it the node.
 */
public abstract class NodeResourceBundle implements ResourceBundleWrapper
{
  /**
   * Told of each change to a bundle.
   */
  public interface ChangeListener
  {
    /**
     * @param change the change's name: keyAdded, keyRemoved, keyChanged, textChanged,
     *               metadataChanged or bundleChanged
     */
    void changed(String change, String key, String text, Map<String, String> metadata);
  }

  protected enum SearchType
  {
    ALL_KEYS, EXACT_MATCH, CONTAINS_MATCH, METADATA_MATCH, CONTAINS_KEY
  }

  private Node _node;
  private final List<ChangeListener> _listeners = new CopyOnWriteArrayList<ChangeListener>();

  public void setResourceBundleNode(Node node)
  {
    _node = node;
  }

  public Node getResourceBundleNode()
  {
    return _node;
  }

  /**
   * Returns the path of the node's file.
   */
  public String getBundleId()
  {
    return _node.getFile().getPath();
  }

  public void addListener(ChangeListener listener)
  {
    _listeners.add(listener);
  }

  /**
   * Called by the IDE when an edit made in the editor ends.
   */
  public void editorEditEnded()
  {
    sendEditorChanges();
  }

  /**
   * Stands in for the IDE's alert: prints that the bundle is read-only.
   */
  protected void showReadOnlyDialog()
  {
    System.err.println("bundle " + getBundleId() + " is read-only");
  }

  /**
   * Returns false for a read-only bundle, showing the dialog when showDialog is true.
   *
   * @throws NullPointerException if key or text is null
   */
  protected boolean preUpdateValidation(String key, String text, boolean showDialog)
  {
    if (key == null || text == null)
    {
      throw new NullPointerException("key and text cannot be null");
    }
    if (ResourceBundleUtils.isBundleReadOnly(this))
    {
      if (showDialog)
      {
        showReadOnlyDialog();
      }
      return false;
    }
    return true;
  }

  /**
   * Tells the listeners that the bundle's text changed.
   */
  protected void sendEditorChanges()
  {
    fire("bundleChanged", null, null, null);
  }

  protected void fireKeyAdded(String key, String text, Map<String, String> metadata)
  {
    fire("keyAdded", key, text, metadata);
  }

  protected void fireKeyRemoved(String key)
  {
    fire("keyRemoved", key, null, null);
  }

  protected void fireKeyChanged(String key, String text, Map<String, String> metadata)
  {
    fire("keyChanged", key, text, metadata);
  }

  protected void fireTextChanged(String key, String text, Map<String, String> metadata)
  {
    fire("textChanged", key, text, metadata);
  }

  protected void fireMetadataChanged(String key, String text, Map<String, String> metadata)
  {
    fire("metadataChanged", key, text, metadata);
  }

  private void fire(String change, String key, String text, Map<String, String> metadata)
  {
    for (ChangeListener listener : _listeners)
    {
      listener.changed(change, key, text, metadata);
    }
  }
}
