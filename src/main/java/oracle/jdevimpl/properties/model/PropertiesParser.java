package oracle.jdevimpl.properties.model;

import oracle.javatools.buffer.TextBuffer;

/**
 * Parses a properties file, as java.util.Properties reads it, into a PropertiesFile. Names,
 * values and comments keep their text raw, escapes as written.
 */
public class PropertiesParser
{
  private static final String BLANKS = " \t\f";
  /**
   * A name ends at the first separator or blank that is not escaped.
   */
  private static final String NAME_ENDS = "=: \t\f";

  /**
   * Parses the buffer's whole text; never returns null.
   */
  public PropertiesFile parse(TextBuffer textBuffer)
  {
    String text = textBuffer.getString(0, textBuffer.getLength());
    PropertiesFile file = new PropertiesFile(text, 0, text.length());
    // The comment block being gathered: the next key line takes it, while a blank line or the end
    // of the text puts it in the file.
    PropertiesComment comment = null;
    int lineStart = 0;
    while (lineStart < text.length())
    {
      int lineEnd = contentEnd(text, lineStart);
      int nextLine = nextLine(text, lineStart);
      int first = skipBlanks(text, lineStart, lineEnd);
      if (first == lineEnd)
      {
        // A blank line ends a comment block, which then stands above no key
        if (comment != null)
        {
          file.getChildren().add(comment);
          comment = null;
        }
      }
      else if (text.charAt(first) == '#' || text.charAt(first) == '!')
      {
        // Each further comment line rebuilds the block from its first line, so the text runs
        // through the newest line.
        int commentStart = comment == null ? lineStart : comment.getStartOffset();
        comment = new PropertiesComment(text.substring(commentStart, lineEnd), commentStart,
                                        nextLine);
      }
      else
      {
        int nameEnd = first;
        while (nameEnd < lineEnd && NAME_ENDS.indexOf(text.charAt(nameEnd)) == -1)
        {
          // A backslash skips the character after it, so "d\ e=5" gives the name "d\ e"; the skip
          // can pass lineEnd, hence the min below.
          nameEnd += text.charAt(nameEnd) == '\\' ? 2 : 1;
        }
        nameEnd = Math.min(nameEnd, lineEnd);
        int valueStart = skipBlanks(text, nameEnd, lineEnd);
        // Only one '=' or ':' is taken as the separator, so "a==b" gives the value "=b".
        if (valueStart < lineEnd && "=:".indexOf(text.charAt(valueStart)) != -1)
        {
          valueStart = skipBlanks(text, valueStart + 1, lineEnd);
        }
        // A line that ends in an odd number of backslashes goes on over the next line
        while (isContinued(text, lineStart, lineEnd) && nextLine < text.length())
        {
          lineEnd = contentEnd(text, nextLine);
          nextLine = nextLine(text, nextLine);
        }
        PropertiesName name = new PropertiesName(text.substring(first, nameEnd), first, nameEnd);
        PropertiesValue value = new PropertiesValue(text.substring(valueStart, lineEnd),
                                                    valueStart, nextLine);
        PropertiesDefinition definition =
          new PropertiesDefinition(text.substring(lineStart, nextLine), lineStart, nextLine, name,
                                   value);
        // A comment is taken only when directly above, because a blank line in between has already
        // put it in the file.
        if (comment != null)
        {
          definition.getChildren().add(comment);
          comment = null;
        }
        file.getChildren().add(definition);
      }
      lineStart = nextLine;
    }
    // A comment at the end of the text stands above no key.
    if (comment != null)
    {
      file.getChildren().add(comment);
    }
    return file;
  }

  /**
   * Returns the first offset from start that is not a blank, or end.
   */
  private static int skipBlanks(String text, int start, int end)
  {
    while (start < end && BLANKS.indexOf(text.charAt(start)) != -1)
    {
      start++;
    }
    return start;
  }

  /**
   * Returns the end of the line's content, before its terminator.
   */
  private static int contentEnd(String text, int lineStart)
  {
    int end = text.indexOf('\n', lineStart);
    if (end == -1)
    {
      return text.length();
    }
    // Only '\n' ends a line; a '\r' just before it is left out of the content.
    return end > lineStart && text.charAt(end - 1) == '\r' ? end - 1 : end;
  }

  /**
   * Returns the start of the next line, or the text's length after the last line.
   */
  private static int nextLine(String text, int lineStart)
  {
    int end = text.indexOf('\n', lineStart);
    return end == -1 ? text.length() : end + 1;
  }

  private static boolean isContinued(String text, int lineStart, int lineEnd)
  {
    int backslashes = 0;
    while (lineEnd - backslashes > lineStart && text.charAt(lineEnd - backslashes - 1) == '\\')
    {
      backslashes++;
    }
    // Two backslashes are one escaped backslash, so "3\\" does not go on.
    return backslashes % 2 == 1;
  }
}
