package oracle.jdevimpl.properties.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import oracle.ide.model.Node;
import oracle.ide.model.TextNode;
import oracle.ide.resourcebundle.NodeResourceBundle;
import oracle.ide.resourcebundle.ResourceBundleUtils;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.resourcebundle.ResourceBundleOperationResult;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;
import oracle.javatools.util.ModelUtil;

/**
 * Properties-file bundle backed by the node's text buffer. _keyDataMap caches key to KeyInfo and
 * _propertiesFile caches the parse tree. Every edit rewrites the buffer, patches the map in place
 * and drops the parse tree so the next lookup reparses the edited text.
 */
public class PropertiesResourceBundle_ja extends NodeResourceBundle
{
  public PropertiesResourceBundle_ja()
  {}

  /**
   * Returns the string value for a key
   * @param key the key for determining the return value
   * @throws NullPointerException - If key is null
   * @throws MissingResourceException if the key does not exist in the bundle
   * @return the value for the key
   */
  public String getString(String key)
    throws NullPointerException, MissingResourceException
  {
    if (key == null)
    {
      throw new NullPointerException("key cannot be null");
    }

    String retval = null;

    //Parse before any processing
    parseFile(false);

    if ((_keyDataMap.size() != 0) && _keyDataMap.containsKey(key))
    {
      ResourceBundleWrapper.KeyInfo keyInfo = _keyDataMap.get(key);
      retval = keyInfo.getText();
    }
    else
    {
      throw new MissingResourceException("could not find key in bundle", this.getClass().getName(), key);
    }

    return retval;
  }

  /**
   * Returns the metadata associated with the key
   * @param key the key
   * @throws NullPointerException - If key is null
   * @throws MissingResourceException if the key does not exist in the bundle
   * @return the Map of metadata
   */
  public Map<String, String> getMetadata(String key)
    throws NullPointerException, MissingResourceException
  {
    if (key == null)
    {
      throw new NullPointerException("key cannot be null");
    }

    //The metadata map
    Map<String,String> metadata = null;

    //Parse before any processing
    parseFile(false);

    if ((_keyDataMap.size() != 0) && _keyDataMap.containsKey(key))
    {
      ResourceBundleWrapper.KeyInfo keyInfo = _keyDataMap.get(key);
      metadata = keyInfo.getMetadata();
    }
    else
    {
      throw new MissingResourceException("could not find key in bundle", this.getClass().getName(), key);
    }

    return metadata;
  }

  /**
   * Adds an entry to the bundle
   * @param key The new key
   * @param text The text value
   * @param metadata an optional metadata (can be null)
   * @throws NullPointerException - If key or text is null
   * @return true if the key/text combination was added to the bundle
   *         otherwise false
   */
  public boolean addEntry(String key, String text, Map<String, String> metadata)
    throws NullPointerException
  {
    //Check that the required params are not null
    if (key == null)
    {
      throw new NullPointerException("key cannot be null");
    }
    if (text == null)
    {
      throw new NullPointerException("text cannot be null");
    }

    // Read-only bundles are reported through a dialog and left untouched; nothing is cached or
    // fired.
    if (ResourceBundleUtils.isBundleReadOnly(this)) 
    {
      // Returning false, without trying to modify the bundle.
      super.showReadOnlyDialog();

      return false;
    }

    boolean retval = false;
    
    //Parse the bundle first, so the map holds the file's keys beside the new one
    parseFile(false);

    synchronized(_keyDataMap)
    {
      TextBuffer textBuffer = getTextBuffer();
      // The offset is the buffer end, so the new entry is appended. If the last line has no line
      // end, the entry is first moved onto a new line.
      StringBuffer keyBuffer = buildKeyBuffer(key, text, metadata, textBuffer, textBuffer.getLength());
      
      //write lock the buffer
      textBuffer.writeLock();
      
      //Append it the buffer
      textBuffer.append(keyBuffer.toString().toCharArray());
      
      //write unlock the buffer
      textBuffer.writeUnlock();
      
      //mark the source document as dirty
      getResourceBundleNode().markDirty(true);
      
      //Set this parsed file to null
      _propertiesFile = null;     
      
      //Add the key/value pair to the map
      _keyDataMap.put(key, new ResourceBundleWrapper.KeyInfo(text, metadata));
    }

    retval = true;
    
    // Fired outside the lock, after the map already holds the new entry.
    fireKeyAdded(key, text, metadata);   

    return retval;
  }

  /**
   * Removes an entry from the bundle. If the key doesn't exist, then the bundle
   * is unchanged. If it does exist then it and any metadata associated with the
   * entry are removed.
   * @param key the identifier for the text/metadata to remove
   * @throws NullPointerException If the key is null
   * @return true if the entry was removed and false if not
   */
  public boolean deleteEntry(String key)
    throws NullPointerException
  {
    if (key == null)
    {
      throw new NullPointerException("key cannot be null");
    }

    if (ResourceBundleUtils.isBundleReadOnly(this)) 
    {
      // Returning false, without trying to modify the bundle.
      super.showReadOnlyDialog();

      return false;
    }

    boolean retval = false;

    PropertiesDefinition pDef = null;
    
    //Parse the bundle first
    parseFile(false);

    synchronized(_keyDataMap)
    {
      createPropertiesFile();

      if (_propertiesFile != null)
      {
        //Get the definition
        pDef = getPropertyDefinition(key);
        // Returning here leaves the buffer and the map unchanged, and the monitor is released on
        // return.
        if (pDef == null)
        {
          //The key is not in the parsed bundle
          return false;
        }
  
        //Get the comment entry associated with the definition
        PropertiesComment pComment = getPropertiesComment(pDef);
        
        int startOffset = -1;
        int commentLen = 0;
        if (pComment == null)
        {
          startOffset = pDef.getStartOffset();
        }
        else
        {
          // With a comment, the removal starts at the comment so the entry's metadata goes with
          // it.
          startOffset = pComment.getStartOffset();
          commentLen = pComment.getEndOffset() - startOffset;
        }
        
        //Determine the number of characters to remove
        int count = pDef.getEndOffset() - pDef.getStartOffset();
        TextBuffer textBuffer = getTextBuffer();

        //Lock the buffer, remove the text and unlock it
        textBuffer.writeLock();
        // Example: a comment at 10..20 and a definition at 20..35 give remove(10, 15 + 10), which
        // clears 10..35.
        textBuffer.remove(startOffset, count + commentLen);
        textBuffer.writeUnlock();

        //Now mark the node as dirty
        getResourceBundleNode().markDirty(true);
      }
            
      // Runs even when no tree could be parsed; the key then leaves the cache only.
      _keyDataMap.remove(key);
      
      //Set the properties file to null
      _propertiesFile = null;
      
      retval = true;
     
      fireKeyRemoved(key);
    }

    return retval;
  }

  /**
   * A variant of updateEntry(String key, String text, Map<String, String> metadata)
   * which does not display a alert dialog. Instead, it returns a
   * ResourceBundleOperationResult object. The objects contains a result boolean value
   * and a warning message String.
   * @param key cannot be null
   * @param text the text value to be associated with the key
   * @param metadata the metadata value to be associated with the key
   * @throws NullPointerException if key is null
   * @return the result of the update and a message
   */
  public ResourceBundleOperationResult updateEntryNoDialog(String key, String text, Map<String, String> metadata)
    throws NullPointerException
  {
    boolean result = true;
    String warning = null;

    if (ResourceBundleUtils.isBundleReadOnly(this)) 
    {
      // Read-only is reported through the result object instead of a dialog. The warning text is
      // filled on success as well.
      warning = "bundle " + getBundleId() + " is read-only";
      result = false;
    }
    else
    {
      warning = "updating bundle:" + getBundleId() + " key:" + key;
      result = updateEntry(key, text, metadata, false);
    }

    return new ResourceBundleOperationResult(result, warning);
  }

  /**
   * Update the text or metadata associated with the key. This method shows a dialog
   * if there is an issue (ie read-only)
   * @param key cannot be null
   * @param text the text value to be associated with the key.
   * @param metadata the metadata value to be associated with the key
   * @returns true if the update went normally, false if there was a problem
   */
  public boolean updateEntry(String key, String text, Map<String, String> metadata) 
  {
    return updateEntry(key, text, metadata, true);
  }
  
   /**
   * Update the text or metadata associated with the key. If the key is not
   * in the bundle, false is returned.
   * @param key cannot be null
   * @param text the text value to be associated with the key.
   * @param metadata the metadata value to be associated with the key
   * @param showDialog determines if a popup alert dialog will be displayed
   * @throws NullPointerException - If key is null
   * @returns true if the update went normally, false if there was a problem
   */
  private boolean updateEntry(String key, String text, Map<String, String> metadata, boolean showDialog)
    throws NullPointerException
  {

    //Run the base class checks
    boolean retval = super.preUpdateValidation(key, text, showDialog);
    if (retval)
    {
      //Parse the file
      parseFile(false);

      synchronized(_keyDataMap)
      {
        //Get a copy of the parsed file
        createPropertiesFile();
  
        if (_propertiesFile != null)
        {
          PropertiesDefinition pDef = getPropertyDefinition(key);
          // An unknown key returns false. The update never adds a key; addEntry does that.
          if (pDef == null)
          {
            //The key is not in the parsed bundle
            return false;
          }
          
          PropertiesName pName = pDef.getName();
          PropertiesValue pValue = pDef.getValue();
          PropertiesComment pComment = getPropertiesComment(pDef);
          
          int startOffset = -1;
          if (pComment == null)
          {
            startOffset = pName.getStartOffset();
          }
          else
          {
            startOffset = pComment.getStartOffset();
          }
          
          // Spans from the comment (or the name) to the end of the value, so the old comment is
          // replaced along with the old text.
          int length = pValue.getEndOffset() - startOffset;
        
          TextBuffer textBuffer = getTextBuffer();
          
          //Build the key+metadata
          StringBuffer keyBuffer = buildKeyBuffer(key, text, metadata, textBuffer, startOffset);
          
          //write lock the buffer
          textBuffer.writeLock();
          
          //remove old content
          textBuffer.remove(startOffset, length);
          
          //Add new content
          textBuffer.insert(startOffset, keyBuffer.toString().toCharArray());
        
          //write unlock the buffer
          textBuffer.writeUnlock();
        
          //mark the source document as dirty
          getResourceBundleNode().markDirty(true);
          
          ResourceBundleWrapper.KeyInfo keyInfo = new ResourceBundleWrapper.KeyInfo(text, metadata);
  
          //Put the new value in the map, it will replace any existing value
          _keyDataMap.put(key, keyInfo);
          
          //Set the properties file to null
          _propertiesFile = null;
        }
        
        // True is also returned when no tree could be parsed; then only the event below is fired.
        retval = true;
      }

      fireKeyChanged(key, text, metadata);
    }

    return retval;
  }

  /**
   * Find all keys containing the given key.
   * @param key the key
   * @throws NullPointerException - If key is null
   * @return the Set of keys or else Collections.emptySet()
   */
  public Set<String> findKeysLikeKey(String key)
  {
    //Check that the required params are not null
    if (key == null)
    {
      throw new NullPointerException("key cannot be null");
    }

    // Case-sensitive substring match on the unescaped key names.
    return findKeys (SearchType.CONTAINS_KEY, key);
  }

  /**
   * Finds the keys for the given text. An exact match is done
   * @param text the text to find the keys
   * @throws NullPointerException - If text is null
   * @return the Set of keys or else Collections.emptySet()
   */
  public Set<String> findKeysByText(String text)
    throws NullPointerException
  {
    //Check that the required params are not null
    if (text == null)
    {
      throw new NullPointerException("text cannot be null");
    }

    return findKeys (SearchType.EXACT_MATCH, text);
  }

  /**
   * Finds the keys whose text contains the given text. A case-sensitive
   * substring search is done.
   * @param text the text to find the keys
   * @throws NullPointerException - If text is null
   * @return the Set of keys or else Collections.emptySet()
   */
  public Set<String> findKeysLikeText(String text)
    throws NullPointerException
  {
    //Check that the required params are not null
    if (text == null)
    {
      throw new NullPointerException("text can not be null");
    }

    return findKeys(SearchType.CONTAINS_MATCH, text);
  }

  /**
   * Find the keys for the given metadata
   * @param metadata the metadata value
   * @throws NullPointerException - If metadata is null
   * @return the Set of keys or else Collections.emptySet()
   */
  public Set<String> findKeysByMetaData(Map<String, String> metadata)
    throws NullPointerException
  {
    //Check that the required params are not null
    if (metadata == null)
    {
      throw new NullPointerException("metadata cannot be null");
    }

    // Keys match when ResourceBundleUtils.isMetadataEqual accepts the stored metadata. Entries
    // without a comment hold null metadata.
    return findKeys(SearchType.METADATA_MATCH, metadata);
  }

  /**
   * Returns a Set of key names
   *
   * @return a Set of key names
   */
  public Set<String> keySet()
  {
      //Parse the file
      parseFile(false);

      // A non-empty result is the map's own key-set view: it follows later edits, and removing
      // from it removes cache entries.
      if (_keyDataMap.size() == 0)
      {
        return Collections.emptySet();
      }
      else
      {
        return _keyDataMap.keySet();
      }
  }
  
  /** 
   * Create the base document (e.g empty document) to represent the
   * bundle. 
   */
  public void createBaseDocument()
  {
    TextBuffer textBuffer = getTextBuffer();
    
    // Only an empty buffer is written to. The line is a comment, so the bundle still holds no keys
    // afterwards.
    if (textBuffer.getLength() == 0)
    {
      //write lock the buffer
      textBuffer.writeLock();
      
      //Append the string the buffer
      textBuffer.append("# \n".toCharArray());
      
      //write unlock the buffer
      textBuffer.writeUnlock();
      
      //mark the source document as dirty
      getResourceBundleNode().markDirty(true);
      
    }
  }

  //Get the PropertyDefinition object for the given key
  private PropertiesDefinition getPropertyDefinition(String key)
  {
    PropertiesDefinition pDef = null;
    
    List<PropertiesElement> childList = _propertiesFile.getChildren();
    // Matches the name unescaped, the form stored in _keyDataMap. The first matching definition
    // wins.
    for (PropertiesElement element : childList)
    {
      if (element instanceof PropertiesDefinition)
      {
        pDef = (PropertiesDefinition)element;
        
        PropertiesName pName = pDef.getName();
        String text = ResourceBundleUtils.stripUnicodeEscapes(pName.getText());
        
        //found it
        if (text.equals(key))
        {
          return pDef;
        }
      }
      
      // Reset so a miss on the last child returns null rather than the last definition seen.
      pDef = null;
    }
    
    return pDef;
  }
  
  //The comment is a direct child of the PropertiesDefinition object
  private PropertiesComment getPropertiesComment(PropertiesDefinition pDef)
  {
    // Only the first comment child is used; any further comments are ignored.
    PropertiesComment comment = null;
    
    List<PropertiesElement> childList = pDef.getChildren();
    for (PropertiesElement element : childList)
    {
      if (element instanceof PropertiesComment)
      {
        comment = (PropertiesComment)element;
        
        break;
      }
    }
    
    return comment;
    
  }

  //
  //  Helper methods
  //
  
  //Fill the key map from the parsed file if it is empty or a reparse is requested
  private synchronized void parseFile(boolean reparse)
  {
    // An empty bundle keeps the map empty, so every call reparses it.
    if (reparse || _keyDataMap.size() == 0)
    {
      //Start with a fresh map
      _keyDataMap = new HashMap<String, ResourceBundleWrapper.KeyInfo>(100);
                
      synchronized(_keyDataMap)
      {
        createPropertiesFile();
  
        if (_propertiesFile != null)
        {
          //Loop through the list of properties
          List<PropertiesElement> childList = _propertiesFile.getChildren();
          for (PropertiesElement element : childList)
          {
            //Each Definition should have a Name, Value and possibly a Comment
            if (element instanceof PropertiesDefinition)
            {
              PropertiesDefinition pDef = (PropertiesDefinition)element;
            
              PropertiesName pName = pDef.getName();
              String key = pName.getText();
              
              // Keys and values are cached in unescaped form. The escapes are added back by
              // buildKeyBuffer when text is written.
              key = ResourceBundleUtils.stripUnicodeEscapes(key);
              
              PropertiesValue pValue = pDef.getValue();
              String text = pValue.getText();
              
              text = ResourceBundleUtils.stripUnicodeEscapes(text);
              
              ResourceBundleWrapper.KeyInfo keyInfo = new ResourceBundleWrapper.KeyInfo(text, null);
              
              //Attach the comment, if any, as metadata
              PropertiesComment comment = getPropertiesComment(pDef);
              if (comment != null)
              {
                Map<String, String> metadata = commentToMetadata(comment);
                keyInfo.setMetadata(metadata);
              }
              
              // A repeated key overwrites the earlier one, so the last definition in the file
              // wins.
              _keyDataMap.put(key, keyInfo);
            }//end if pDef
          }//end list for
        }//end if Properties
      }//end sync
    }    
  }  
  
  //Create the parsed Properties file required for finding the property definition
  //and other information
  private synchronized void createPropertiesFile()
  {
    if (_propertiesFile == null)
    {
      PropertiesParser parser = new PropertiesParser();
      
      //Get the text buffer
      TextNode textNode = (TextNode)super.getResourceBundleNode();
      
      TextBuffer textBuffer = textNode.acquireTextBuffer();
    
      // The line-end style is taken at parse time so that text written later matches the file.
      _propertiesFile = parser.parse(textBuffer);
      _eolString = textBuffer.getEOLType();
    }    
  }
  
  //Get the source buffer from the resource bundle node
  private TextBuffer getTextBuffer()
  {
    TextNode textNode = (TextNode)getResourceBundleNode();
    TextBuffer textBuffer = textNode.acquireTextBuffer();

    return textBuffer;
  }
  
  /**
   * searchConstraint is a String for the key and text searches and a Map for METADATA_MATCH.
   */
  private Set<String> findKeys (SearchType type, Object searchConstraint)
  {
    HashSet<String> keys = new HashSet<String>();
    
    //Parse the bundle
    parseFile(false);
    
    if (_keyDataMap != null && _keyDataMap.size() > 0)
    {
      Set<Map.Entry<String, ResourceBundleWrapper.KeyInfo>> entrySet = _keyDataMap.entrySet();
      Iterator<Map.Entry<String, ResourceBundleWrapper.KeyInfo>> iterator = entrySet.iterator();
      while (iterator.hasNext())
      {
        Map.Entry<String, ResourceBundleWrapper.KeyInfo> mapEntry = iterator.next();
        String key = mapEntry.getKey();
        ResourceBundleWrapper.KeyInfo data = mapEntry.getValue();
        if (key != null)
        {
          if (type == SearchType.ALL_KEYS)
          {
            keys.add(key);
          }
          else if (type == SearchType.CONTAINS_KEY)
          {
            if (key.indexOf((String)searchConstraint) != -1)
            {
              keys.add(key);
            }
          }
          else if (type == SearchType.METADATA_MATCH)
          {
            if (searchConstraint instanceof Map)
            {
              Map<String,String> searchMetadata = (Map)searchConstraint;
              
              Map<String, String> nodeMetadata = data.getMetadata();
              
              if (ResourceBundleUtils.isMetadataEqual(searchMetadata, nodeMetadata))
              {
                keys.add(key);
              }
            }
          }
          else
          {
            String resString = data.getText();
            if (resString != null)
            {
              if ((type == SearchType.EXACT_MATCH) && resString.equals(searchConstraint))
              {
                keys.add(key);
              }
              else if ((type == SearchType.CONTAINS_MATCH) && (resString.indexOf((String) searchConstraint) != -1))
              {
                keys.add(key);
              }
            }
          }
        }
      }
    }
    
    // An empty result is the immutable empty set, not the local HashSet.
    if (keys.size() == 0)
    {
      return Collections.emptySet();
    }
    
    return keys;    
  }

  /**
   * Re-parses the buffer, compares it with the cached parse and fires
   * events for added, changed and removed keys
   */
  @Override
  protected void sendEditorChanges()
  {
    // Diffing needs the previous parse. Once an edit has cleared it, the base class handles the
    // change instead.
    if (_propertiesFile != null)
    {
      PropertiesParser parser = new PropertiesParser();
      Node node = super.getResourceBundleNode();
      if (node instanceof TextNode)
      {
        //Get the text buffer
        TextNode textNode = (TextNode)node;
      
        TextBuffer textBuffer = textNode.acquireTextBuffer();
    
        PropertiesFile newPropertiesFile = parser.parse(textBuffer);
        if (newPropertiesFile != null)
        {
          //Create a map out of the old file and the new file
          Map<String, PropertiesDefinition> oldPropertyMap = createPropertyMap(_propertiesFile);
          Map<String, PropertiesDefinition> newPropertiesMap = createPropertyMap(newPropertiesFile);
          
          //Set the old to the new, and refill the key map from it
          _propertiesFile = newPropertiesFile;
          parseFile(true);
          
          //update accordingly
          Set <Map.Entry<String, PropertiesDefinition>> entrySet = newPropertiesMap.entrySet();
          for (Map.Entry<String, PropertiesDefinition> entry : entrySet)
          { 
            String key = entry.getKey(); 
            PropertiesDefinition pDef = entry.getValue();
            
            //get the new property key/definition
            PropertiesValue pValue = pDef.getValue();
            String newText = null;
            if (pValue != null)
            {
              newText = ResourceBundleUtils.stripUnicodeEscapes(pValue.getText());
            }
            
            //Does the property exist in the old map
            PropertiesDefinition oldDef = oldPropertyMap.get(key);
            if (oldDef == null)
            {
              //Add the key/value pair
              fireKeyAdded(key, newText,  commentToMetadata(getPropertiesComment(pDef)));
            }
            else
            {
              //A value in the old properties file exists for the key, so compare it
              //with the new entry
              PropertiesValue oldValue = oldDef.getValue();
              if (oldValue == null && pValue == null)
              {
                continue;
              }
              else if (((oldValue == null) && (pValue != null)) || 
                       ((pValue == null) && (oldValue != null)) ||
                       (!oldValue.getText().equals(pValue.getText())))
              {
                //Values don't match, so fire a text change event
                fireTextChanged(key, newText, commentToMetadata(getPropertiesComment(pDef)));
              }
              
              //Check for metadata change - metadata can change independent
              //of the text and v.v.
              Map<String, String> oldMetadata = commentToMetadata(getPropertiesComment(oldDef));
              Map<String, String> newMetadata = commentToMetadata(getPropertiesComment(pDef));
              // Checked separately from the text so that a comment-only edit still fires an event.
              if (!ResourceBundleUtils.isMetadataEqual(newMetadata, oldMetadata))
              {
                fireMetadataChanged(key, newText, newMetadata);
              }              
            }
            
            //remove the value from the map as it doesn't need to be checked
            //in the loop below
            oldPropertyMap.remove(key);
          }
          
          //Delete all remaining keys in the oldPropertyMap. They no
          //longer are valid as they don't exist in the new map
          entrySet = oldPropertyMap.entrySet();
          if (entrySet != null)
          {
            for (Map.Entry<String, PropertiesDefinition> entry: entrySet)
            {
              String key = entry.getKey();
              fireKeyRemoved(key);
            }
          }
        }
      }
      else
      {
        super.sendEditorChanges();
      }
    }
    else
    {
      //Pick up any changes to send
      super.sendEditorChanges();
    }    
  }
  
  //Create a map out of a PropertiesFile object
  private Map<String, PropertiesDefinition> createPropertyMap(PropertiesFile file)
  {
    Map<String, PropertiesDefinition> propMap = new HashMap<String, PropertiesDefinition>();
    
    //Get the list of children
    List<PropertiesElement> children = file.getChildren();
    
    for (PropertiesElement element : children)
    {
      if (element instanceof PropertiesDefinition)
      {
        PropertiesDefinition pDef = (PropertiesDefinition)element;
        propMap.put(ResourceBundleUtils.stripUnicodeEscapes(pDef.getName().getText()), pDef);
      }
    }
    
    return propMap;
  }

  //Translate the data in the metadata Map to a comment string
  //Only the values of the metadata are used
  private String metadataToString(Map<String, String> metadata)
  {
    // Values are joined in map iteration order with no separator, and the keys are ignored.
    StringBuffer sb = new StringBuffer();
   
    //Loop through the set and build a comment string from the data
    Set<String> keyset = metadata.keySet();
    if (keyset != null)
    {
      for (String mapKey : keyset)
      {
        String valueString = metadata.get(mapKey);
        
        //Append the comment
        sb.append(valueString);
      }
    }
    
    if (sb.length() > 0)
    {
      // Example: {"a": "note"} gives "#note", and {"a": "#note"} is left as it is. Null is
      // returned when every value is empty.
      if (sb.charAt(0) != COMMENT_START)
      {
        sb.insert(0, COMMENT_START);
      }
      
      return sb.toString();
    }
    
    return null;

  }
  
  /**
   * Searches for the first character that is neither a comment start nor whitespace
   * @return the index of that character, or -1 if there is none or the string is null
   */
  private static int findFirstNoncommentNonWhitespaceChar (String string)
  {
    // Example: "# # hello" gives 4. "###", blank text or null gives -1.
    int retval = -1;

    if (string != null)
    {
      int strlen = string.length();
      
      for (int i = 0; i < strlen; i++)
      {
        char c = string.charAt(i);
        
        if ((c != COMMENT_START) && !Character.isWhitespace(c))
        {
          retval = i;
          break;
        }
      }
    }

    return retval;
  }
  
  /**
   * Null when there is no comment or its text is empty. Otherwise a map whose single entry uses
   * the comment body as both key and value, e.g. "# note" gives {"note": "note"}.
   */
  private Map<String, String> commentToMetadata(PropertiesComment comment)
  {
    Map<String,String> metadata = null;
    
    if (comment != null && ModelUtil.hasLength(comment.getText()))
    {
      metadata = new HashMap<String,String>();
      
      String commentString = comment.getText();
      
      if (commentString != null && commentString.length() > 0)
      {
        //This value could be comment, new line, comment, etc, so 
        //strip that stuff out, and find the comment
        int startPos = findFirstNoncommentNonWhitespaceChar(commentString);
        // When no content character exists, the text is kept as it is, markers included.
        if (startPos != -1)
        {
          commentString = commentString.substring(startPos);
          commentString = commentString.trim();
        }
        
          if (commentString.length() > 0)
          {
            //If there is a value, add it to the map
            commentString = oracle.javatools.resourcebundle.ResourceBundleUtils.stripUnicodeEscapes(commentString);
    
            metadata.put(commentString, commentString);
          }
      }
    }
    
    return metadata;
  }
  
  //Build the string to add to the buffer
  //(e.g metadata + key=., etc)
  private StringBuffer buildKeyBuffer(String key, String text, Map<String, String> metadata, TextBuffer textBuffer, int startOffset)
  {
    StringBuffer sb = new StringBuffer();
    
    boolean addNewLine = false;
    
    LineMap lineMap = textBuffer.getLineMap();
    // Offset 0 never gets a leading line end. Otherwise one is added when the previous
    // character is on the same line as the offset.
    if (startOffset > 0)
    {
      int lineBefore = lineMap.getLineFromOffset(startOffset - 1);
      int lineInsert = lineMap.getLineFromOffset(startOffset);
        
      if (lineBefore == lineInsert)
      {
        addNewLine = true;
      }
    }
    
    // A buffer that has never been parsed takes its line-end style here.
    if (_eolString == null)
    {
      _eolString = textBuffer.getEOLType();
    }
    
    //Append an eol if needed
    if (addNewLine)
    {
      sb.append(_eolString);
    }
    
    //set the new Key and text
    //Add the metadata and translate the values
    if (metadata != null)
    {
      //Get the metadata in comment format
      String metadataString = metadataToString(metadata);
      if (metadataString != null)
      {
        sb.append(COMMENT_START);
        // The leading marker is cut off before escaping and added back unescaped. Example:
        // metadata {"x": "hi"}, key "a", text "b" and "\n" give "#hi\na=b\n".
        sb.append(ResourceBundleUtils.addUnicodeEscapes(metadataString.substring(1), false));//Just ignore the #
        sb.append(_eolString);
      }
    }
    
    //Add the key
    sb.append(ResourceBundleUtils.addUnicodeEscapes(key, false));
      
    //Add on the equals sign
    sb.append("=");

    //Add the text 
    sb.append(ResourceBundleUtils.addUnicodeEscapes(text, false));
    
    //Append the eol
    sb.append(_eolString);
    
    return sb;
  }
  
  private PropertiesFile _propertiesFile;
  private String _eolString;
  
  private static final char COMMENT_START = '#';

  /**
   * Always non-null. parseFile replaces it, and the edit methods update it under its own lock.
   */
  private Map<String, ResourceBundleWrapper.KeyInfo> _keyDataMap = new HashMap<String, ResourceBundleWrapper.KeyInfo>(100);
}
