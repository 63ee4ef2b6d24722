package oracle.ide.model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

/**
 * Stands in for the IDE's Node: a document the IDE has open, backed by a file.
 */
public class Node
{
  private final File _file;
  private boolean _dirty;

  public Node(File file)
  {
    _file = file;
  }

  public File getFile()
  {
    return _file;
  }

  public void markDirty(boolean dirty)
  {
    _dirty = dirty;
  }

  public boolean isDirty()
  {
    return _dirty;
  }

  /**
   * Returns true when the file exists and lacks the owner's write permission.
   */
  public boolean isReadOnly()
  {
    try
    {
      return _file.exists() &&
        !Files.getPosixFilePermissions(_file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }
}
