package oracle.javatools.resourcebundle;

/**
 * Stands in for the IDE's ResourceBundleOperationResult: an operation's result and message.
 */
public class ResourceBundleOperationResult
{
  private final boolean _result;
  private final String _message;

  public ResourceBundleOperationResult(boolean result, String message)
  {
    _result = result;
    _message = message;
  }

  public boolean getResult()
  {
    return _result;
  }

  public String getMessage()
  {
    return _message;
  }
}
