package oracle.ide.model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.javatools.buffer.TextBuffer;

/**
 * Stands in for the IDE's TextNode: a text document whose buffer is read from its file.
 */
public class TextNode extends Node
{
  private TextBuffer _textBuffer;

  public TextNode(File file)
  {
    super(file);
  }

  /**
   * Returns the node's buffer, read from the file as UTF-8 on the first call.
   */
  public TextBuffer acquireTextBuffer()
  {
    if (_textBuffer == null)
    {
      try
      {
        _textBuffer = new TextBuffer(getFile().exists() ?
          Files.readString(getFile().toPath(), StandardCharsets.UTF_8) : "");
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    return _textBuffer;
  }

  /**
   * Writes the buffer to the file and clears the dirty flag.
   */
  public void save() throws IOException
  {
    TextBuffer textBuffer = acquireTextBuffer();
    Files.writeString(getFile().toPath(), textBuffer.getString(0, textBuffer.getLength()),
                      StandardCharsets.UTF_8);
    markDirty(false);
  }
}
