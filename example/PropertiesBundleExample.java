/*
 * Runs one bundle command from the command line against a properties file. main opens the file as
 * a TextNode and joins a PropertiesResourceBundle to it, with a listener that prints each change
 * event. run then picks the bundle method by args[1] and returns a value for main to print. Edits
 * land in the node's buffer, and main writes that buffer back to the file only when the node is
 * left dirty.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import oracle.ide.model.TextNode;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.resourcebundle.ResourceBundleOperationResult;
import oracle.jdeveloper.resource.PropsResourceBundle;
import oracle.jdevimpl.properties.model.PropertiesResourceBundle;
import oracle.jdevimpl.properties.model.SimpleResourceKeyGenerator;

/**
 * Plays the IDE's part: opens a .properties file as a TextNode, creates the extension's bundle
 * over it, runs one command, prints its result and saves the file when the bundle changed it.
 */
public class PropertiesBundleExample
{
  private static final String USAGE =
    "usage: FILE keys | get KEY | add KEY TEXT [NOTE] | extract TEXT [NOTE] | " +
    "update KEY TEXT [NOTE] | delete KEY | find-key PART | find-text TEXT | " +
    "find-like-text PART | find-note NOTE | create | edit OTHERFILE";

  public static void main(String[] args) throws Exception
  {
    if (args.length == 0)
    {
      // Looked up with the default locale, so a Japanese locale prints the Japanese name and
      // owner.
      ResourceBundle names = ResourceBundle.getBundle(PropsResourceBundle.class.getName());
      System.out.println(names.getString(PropsResourceBundle.EXTENSION_NAME) + ", " +
                         names.getString(PropsResourceBundle.EXTENSION_OWNER));
    }
    // No arguments prints the name line and then the usage; a lone file name prints only the
    // usage.
    if (args.length < 2)
    {
      System.out.println(USAGE);
      return;
    }
    TextNode node = new TextNode(new File(args[0]));
    PropertiesResourceBundle bundle = new PropertiesResourceBundle();
    bundle.setResourceBundleNode(node);
    bundle.addListener((change, key, text, metadata) ->
                       System.out.println(change + " " + key + " " + text + " " + metadata));
    try
    {
      System.out.println(run(bundle, node, args));
    }
    catch (MissingResourceException e)
    {
      // getString throws this for a key the file lacks, as in "get missing".
      System.out.println(e.getMessage() + ": " + e.getKey());
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // Reached when a command has fewer arguments than it reads; for example, "add KEY" without
      // TEXT reads args[3].
      System.out.println(USAGE);
    }
    // addEntry and the other edits mark the node dirty, while get and the find commands leave it
    // clean, so the file is rewritten only after a change.
    if (node.isDirty())
    {
      node.save();
    }
  }

  private static Object run(PropertiesResourceBundle bundle, TextNode node, String[] args)
    throws Exception
  {
    switch (args[1])
    {
      case "keys":
        return sorted(bundle.keySet());
      case "get":
        return bundle.getString(args[2]) + "\n" + bundle.getMetadata(args[2]);
      case "add":
        return bundle.addEntry(args[2], args[3], note(args, 4));
      case "extract":
        // The generator takes the first free name; for example, it gives Key_2 when Key_1 is
        // taken.
        String key = new SimpleResourceKeyGenerator().createKeyNameFromText(bundle, args[2]);
        return bundle.addEntry(key, args[2], note(args, 3)) ? key : false;
      case "update":
        ResourceBundleOperationResult result = bundle.updateEntryNoDialog(args[2], args[3],
                                                                          note(args, 4));
        // No dialog is shown; a refusal, such as on a read-only file, comes back as a false result
        // with its message.
        return result.getResult() + " " + result.getMessage();
      case "delete":
        return bundle.deleteEntry(args[2]);
      case "find-key":
        return sorted(bundle.findKeysLikeKey(args[2]));
      case "find-text":
        return sorted(bundle.findKeysByText(args[2]));
      case "find-like-text":
        return sorted(bundle.findKeysLikeText(args[2]));
      case "find-note":
        // The note is wrapped the same way note() wraps it, so it can equal the metadata read from
        // a comment.
        return sorted(bundle.findKeysByMetaData(
          Collections.singletonMap(args[2], args[2])));
      case "create":
        bundle.createBaseDocument();
        return node.isDirty();
      case "edit":
        // As a user editing in the IDE's editor: the bundle has read the file, then the
        // buffer's text is replaced and the edit ends
        bundle.keySet();
        TextBuffer textBuffer = node.acquireTextBuffer();
        String other = Files.readString(Path.of(args[2]));
        textBuffer.writeLock();
        textBuffer.remove(0, textBuffer.getLength());
        textBuffer.insert(0, other.toCharArray());
        textBuffer.writeUnlock();
        // Writing the buffer directly leaves the node's flag alone, so it is set here for main to
        // save the new text.
        node.markDirty(true);
        // The bundle compares the new text with what keySet read and reports each key's change
        // through the listener.
        bundle.editorEditEnded();
        return sorted(bundle.keySet());
      default:
        return USAGE;
    }
  }

  /**
   * A note becomes the metadata in the form in which the bundle reads a comment back.
   */
  private static Map<String, String> note(String[] args, int index)
  {
    // Null when the note argument is absent, so the entry gets no comment.
    return args.length > index ? Collections.singletonMap(args[index], args[index]) : null;
  }

  private static String sorted(Set<String> keys)
  {
    // TreeSet orders the keys, so the output does not depend on the set's order; an empty set
    // prints an empty line.
    return String.join("\n", new TreeSet<String>(keys));
  }
}
