package oracle.javatools.buffer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stands in for the IDE's TextBuffer: the editable text of an open document.
 */
public class TextBuffer
{
  private final StringBuilder _text;
  private final ReentrantLock _lock = new ReentrantLock();

  public TextBuffer(String text)
  {
    _text = new StringBuilder(text);
  }

  public int getLength()
  {
    return _text.length();
  }

  public String getString(int offset, int count)
  {
    return _text.substring(offset, offset + count);
  }

  public void append(char[] chars)
  {
    _text.append(chars);
  }

  public void insert(int offset, char[] chars)
  {
    _text.insert(offset, chars);
  }

  public void remove(int offset, int count)
  {
    _text.delete(offset, offset + count);
  }

  public void writeLock()
  {
    _lock.lock();
  }

  public void writeUnlock()
  {
    _lock.unlock();
  }

  /**
   * Returns the text's line terminator: "\r\n" when its first line ends so, else "\n".
   */
  public String getEOLType()
  {
    int newLine = _text.indexOf("\n");
    return newLine > 0 && _text.charAt(newLine - 1) == '\r' ? "\r\n" : "\n";
  }

  public LineMap getLineMap()
  {
    return offset ->
    {
      int line = 0;
      for (int i = 0; i < Math.min(offset, _text.length()); i++)
      {
        if (_text.charAt(i) == '\n')
        {
          line++;
        }
      }
      return line;
    };
  }
}
