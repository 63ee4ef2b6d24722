package oracle.javatools.buffer;

/**
 * Stands in for the IDE's LineMap: maps buffer offsets to 0-based lines.
 */
public interface LineMap
{
  /**
   * Returns the 0-based line holding the offset; a '\n' belongs to the line it ends, and the
   * offset just past the text is on the last line.
   */
  int getLineFromOffset(int offset);
}
