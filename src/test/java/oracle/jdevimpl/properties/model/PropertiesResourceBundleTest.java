/*
 * Drives PropertiesResourceBundle over a TextNode on a file in a temporary folder, joined the way
 * the IDE joins them, and records every change event as a string. The tests read the node's buffer
 * rather than the file, since edits go to the buffer unsaved. They cover escapes, comments as
 * metadata, adding, updating and deleting, searches, edits ending in the editor, the Japanese
 * subclass, key generation, read-only files and null or unknown keys.
 */
package oracle.jdevimpl.properties.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import oracle.ide.model.TextNode;
import oracle.ide.resourcebundle.NodeResourceBundle;
import oracle.javatools.buffer.TextBuffer;
import oracle.jdeveloper.resource.PropsResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PropertiesResourceBundleTest
{
  /**
   * Gives each test a fresh folder that is removed afterwards.
   */
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  private TextNode _node;
  /**
   * Each event as "change key text metadata"; for example, "keyRemoved b null null" for a
   * deletion.
   */
  private final List<String> _changes = new ArrayList<String>();

  /**
   * Joins the bundle to a node on a new file, as the IDE does.
   */
  private PropertiesResourceBundle open(String text) throws IOException
  {
    return open(text, new PropertiesResourceBundle());
  }

  private <T extends NodeResourceBundle> T open(String text, T bundle) throws IOException
  {
    // newFile fails when the name already exists, so each test may open only one bundle.
    File file = _folder.newFile("test.properties");
    Files.writeString(file.toPath(), text);
    _node = new TextNode(file);
    bundle.setResourceBundleNode(_node);
    bundle.addListener((change, key, value, metadata) ->
                       _changes.add(change + " " + key + " " + value + " " + metadata));
    return bundle;
  }

  /**
   * Replaces the node's text and ends the edit, as a user editing in the IDE's editor.
   */
  private void edit(NodeResourceBundle bundle, String text)
  {
    // Unlike the example, this neither takes the write lock nor marks the node dirty; only the end
    // of the edit is reported.
    TextBuffer textBuffer = _node.acquireTextBuffer();
    textBuffer.remove(0, textBuffer.getLength());
    textBuffer.insert(0, text.toCharArray());
    bundle.editorEditEnded();
  }

  private String text()
  {
    // Reads the buffer, so it shows the bundle's edits without any save.
    TextBuffer textBuffer = _node.acquireTextBuffer();
    return textBuffer.getString(0, textBuffer.getLength());
  }

  private static Map<String, String> note(String note)
  {
    // The shape the bundle gives a comment's text as metadata: the text maps to itself.
    return Collections.singletonMap(note, note);
  }

  private static Set<String> keys(String... keys)
  {
    return new HashSet<String>(Arrays.asList(keys));
  }

  @Test
  public void testGetStringDecodesEscapesAndRefusesMissingKey() throws IOException
  {
    // The file holds a backslash-u escape, and getString decodes it.
    PropertiesResourceBundle bundle = open("word=caf\\u00e9\n");
    assertEquals("caf\u00e9", bundle.getString("word"));
    assertThrows(MissingResourceException.class, () -> bundle.getString("missing"));
  }

  @Test
  public void testGetMetadataIsTheCommentAboveTheKey() throws IOException
  {
    // The "# " prefix is dropped, giving {a note=a note}; c has no comment above it, so its
    // metadata is null.
    PropertiesResourceBundle bundle = open("# a note\nb=2\nc=3\n");
    assertEquals(note("a note"), bundle.getMetadata("b"));
    assertNull(bundle.getMetadata("c"));
  }

  @Test
  public void testKeySet() throws IOException
  {
    assertEquals(keys("a", "b"), open("a=1\n# note\nb=2\n").keySet());
  }

  @Test
  public void testAddEntryStartsANewLineAndEscapes() throws IOException
  {
    // The text lacks a final terminator, so one is inserted before the entry. The comment is
    // written without a space, and the character is escaped in upper-case hex.
    PropertiesResourceBundle bundle = open("a");
    assertTrue(bundle.addEntry("b", "caf\u00e9", note("note")));
    assertEquals("a\n#note\nb=caf\\u00E9\n", text());
    assertTrue(_node.isDirty());
    // The event carries the unescaped text, not the escaped form written to the file.
    assertEquals(Arrays.asList("keyAdded b caf\u00e9 {note=note}"), _changes);
    assertEquals("caf\u00e9", bundle.getString("b"));
  }

  @Test
  public void testUpdateEntryWithAndWithoutDialog() throws IOException
  {
    // b's comment is replaced along with its value. c has no comment, and null metadata leaves it
    // without one.
    PropertiesResourceBundle bundle = open("a=1\n# note\nb=2\nc=3\n");
    assertTrue(bundle.updateEntry("b", "20", note("new")));
    assertEquals("a=1\n#new\nb=20\nc=3\n", text());
    assertTrue(bundle.updateEntryNoDialog("c", "30", null).getResult());
    assertEquals("a=1\n#new\nb=20\nc=30\n", text());
    assertEquals("30", bundle.getString("c"));
    assertEquals(Arrays.asList("keyChanged b 20 {new=new}", "keyChanged c 30 null"), _changes);
  }

  @Test
  public void testDeleteEntryWithItsComment() throws IOException
  {
    // The comment above b goes with it, but the event carries no text or metadata.
    PropertiesResourceBundle bundle = open("a=1\n# note\nb=2\nc=3\n");
    assertTrue(bundle.deleteEntry("b"));
    assertEquals("a=1\nc=3\n", text());
    assertEquals(keys("a", "c"), bundle.keySet());
    assertEquals(Arrays.asList("keyRemoved b null null"), _changes);
  }

  @Test
  public void testSearches() throws IOException
  {
    // Like-key and like-text match substrings, while by-text needs an exact match, so "Hello"
    // finds hello and bye but not help.
    PropertiesResourceBundle bundle = open("# tip\nhello=Hello\nhelp=Help me\nbye=Hello\n");
    assertEquals(keys("hello", "help"), bundle.findKeysLikeKey("hel"));
    assertEquals(keys("hello", "bye"), bundle.findKeysByText("Hello"));
    assertEquals(keys("help"), bundle.findKeysLikeText("me"));
    assertEquals(keys("hello"), bundle.findKeysByMetaData(note("tip")));
  }

  @Test
  public void testCreateBaseDocumentOnlyFillsAnEmptyFile() throws IOException
  {
    // Only an empty file gets the base comment; the second call finds text and leaves it, and a
    // comment alone defines no keys.
    PropertiesResourceBundle bundle = open("");
    bundle.createBaseDocument();
    assertEquals("# \n", text());
    bundle.createBaseDocument();
    assertEquals("# \n", text());
    assertTrue(bundle.keySet().isEmpty());
  }

  @Test
  public void testEditorChangesAreReportedByKey() throws IOException
  {
    PropertiesResourceBundle bundle = open("a=1\n# old\nb=2\nc=3\n\\u00e9=1\n");
    // Reading first gives the bundle a copy of the old text to compare the edit with.
    bundle.keySet();
    // a's value, b's comment, c's removal and d's addition each give their own event. The escaped
    // key differs only in hex case, so it counts as the same key with changed text. The set form
    // lets the events come in any order.
    edit(bundle, "a=10\n# new\nb=2\nd=4\n\\u00E9=\\u00e8\n");
    assertEquals(keys("textChanged a 10 null", "metadataChanged b 2 {new=new}", "keyAdded d 4 null",
                      "keyRemoved c null null", "textChanged \u00e9 \u00e8 null"),
                 new HashSet<String>(_changes));
    assertEquals("10", bundle.getString("a"));
    assertEquals(keys("a", "b", "d", "\u00e9"), bundle.keySet());
  }

  @Test
  public void testJapaneseCopyRereadsAnEditAndReportsItUnescaped() throws IOException
  {
    PropertiesResourceBundle_ja bundle = open("a=1\n", new PropertiesResourceBundle_ja());
    bundle.keySet();
    // The subclass reports the same per-key events, unescaped, rather than a single change for the
    // whole bundle.
    edit(bundle, "a=10\n\\u00e9=\\u00e8\n");
    assertEquals(keys("textChanged a 10 null", "keyAdded \u00e9 \u00e8 null"),
                 new HashSet<String>(_changes));
    assertEquals("10", bundle.getString("a"));
  }

  @Test
  public void testNonAsciiKeyIsAddedBesideTheFileKeysThenUpdatedAndDeleted() throws IOException
  {
    // Adding a non-ASCII key must leave the keys already read from the file reachable.
    PropertiesResourceBundle bundle = open("a=1\n");
    assertTrue(bundle.addEntry("\u00e9", "2", null));
    assertEquals("1", bundle.getString("a"));
    assertTrue(bundle.updateEntry("\u00e9", "3", null));
    // The key is written escaped, and the update replaces its value in place.
    assertEquals("a=1\n\\u00E9=3\n", text());
    assertTrue(bundle.deleteEntry("\u00e9"));
    assertEquals("a=1\n", text());
  }

  @Test
  public void testJapaneseCopyAddsBesideTheFileKeysAndDeletesAnEscapedKey() throws IOException
  {
    PropertiesResourceBundle_ja bundle = open("a=1\n", new PropertiesResourceBundle_ja());
    assertTrue(bundle.addEntry("\u00e9", "2", null));
    assertEquals(keys("a", "\u00e9"), bundle.keySet());
    assertTrue(bundle.deleteEntry("\u00e9"));
    assertEquals("a=1\n", text());
  }

  @Test
  public void testKeyGeneratorTakesTheFirstFreeName() throws IOException
  {
    // Key_1 is taken, so the generator gives Key_2, and the new entry goes on the next line.
    PropertiesResourceBundle bundle = open("Key_1=x\n");
    String key = new SimpleResourceKeyGenerator().createKeyNameFromText(bundle, "y");
    assertEquals("Key_2", key);
    assertTrue(bundle.addEntry(key, "y", null));
    assertEquals("Key_1=x\nKey_2=y\n", text());
  }

  @Test
  public void testExtensionNameInJapaneseElseEnglish()
  {
    String name = PropsResourceBundle.EXTENSION_NAME;
    // The Japanese locale finds the Japanese class; the English one falls back to the base class's
    // text.
    assertEquals("プロパティ・ファイルのリソース・バンドル・サポート",
                 ResourceBundle.getBundle(PropsResourceBundle.class.getName(), Locale.JAPANESE)
                   .getString(name));
    assertEquals("Properties File Resource Bundle Support",
                 ResourceBundle.getBundle(PropsResourceBundle.class.getName(), Locale.ENGLISH)
                   .getString(name));
  }

  @Test
  public void testReadOnlyFileRefusesEveryEdit() throws IOException
  {
    PropertiesResourceBundle bundle = open("a=1\n");
    // Removing the owner's write permission makes the node read-only; this needs a POSIX file
    // system.
    Files.setPosixFilePermissions(_node.getFile().toPath(),
                                  PosixFilePermissions.fromString("r--r--r--"));
    // Each edit returns false, leaving the text, the read value and the event list unchanged.
    assertFalse(bundle.addEntry("b", "2", null));
    assertFalse(bundle.updateEntry("a", "2", null));
    assertFalse(bundle.updateEntryNoDialog("a", "2", null).getResult());
    assertFalse(bundle.deleteEntry("a"));
    assertEquals("a=1\n", text());
    assertEquals("1", bundle.getString("a"));
    assertTrue(_changes.isEmpty());
  }

  @Test
  public void testNullKeyIsRefused() throws IOException
  {
    PropertiesResourceBundle bundle = open("a=1\n");
    // Every call here, reading as well as editing, must throw for a null key.
    assertThrows(NullPointerException.class, () -> bundle.getString(null));
    assertThrows(NullPointerException.class, () -> bundle.addEntry(null, "1", null));
    assertThrows(NullPointerException.class, () -> bundle.updateEntry(null, "1", null));
    assertThrows(NullPointerException.class, () -> bundle.deleteEntry(null));
  }

  @Test
  public void testUnknownKeyIsNeitherUpdatedNorDeleted() throws IOException
  {
    PropertiesResourceBundle bundle = open("a=1\n");
    // Both calls return false for a key the file lacks, with no edit and no event.
    assertFalse(bundle.updateEntry("b", "2", null));
    assertFalse(bundle.deleteEntry("b"));
    assertEquals("a=1\n", text());
    assertTrue(_changes.isEmpty());
  }
}
