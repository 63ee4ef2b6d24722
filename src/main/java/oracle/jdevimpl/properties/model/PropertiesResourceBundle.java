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
 * A resource bundle backed by a properties file node.
 *
 *  Each key definition in the file becomes a string resource in the bundle.
 *  A comment directly above a definition is exposed as the metadata of that
 *  key; the whole comment text (without leading comment characters) is used
 *  as both metadata key and value. Metadata for a resource is null if there
 *  is no such comment.
 *
 * @see oracle.ide.resourcebundle.NodeResourceBundle for description of key methods
 *
 */
public class PropertiesResourceBundle extends NodeResourceBundle
{

  /**
   * Parsed tree of the buffer, built lazily; set to null after every edit so the next access
   * reparses text whose offsets have moved.
   */
  private PropertiesFile _propertiesFile;
  /**
   * Line separator taken from the buffer, reused when writing entries so new lines match the
   * file's existing endings.
   */
  private String         _eolString;
  private static final char COMMENT_START = '#';

    /**
     * The key is the name in the properties file, the value is the KeyInfo object.
     *
     */
    private Map<String, ResourceBundleWrapper.KeyInfo> _keyDataMap = new HashMap<String, ResourceBundleWrapper.KeyInfo>(100);

    /**
     * Returns the value for a resource key defined in the associated text node.
     *
     * @param key  the key used to access the value in this bundle
     *
     * @throws NullPointerException  if key is null
     * @throws MissingResourceException if the key is not found in the bundle
     *
     * @return     the text of the key
     *
     */
    public String getString(String key) throws NullPointerException, MissingResourceException {
        // Parsing and the lookup share the map lock so an edit on another thread cannot clear the
        // map between the check and the get.
        synchronized (_keyDataMap) {
            if (key == null) {
                throw new NullPointerException("key cannot be null");
            }
            // Parses only when the map is empty, so a file with no keys is reparsed on every call.
            parseFile(false);
            // containsKey is checked before get so a missing key raises MissingResourceException
            // rather than a NullPointerException from the get.
            if (!_keyDataMap.containsKey(key)) {
                throw new MissingResourceException("could not find key in bundle",
                                                   getClass().getName(), key);
            }
            ResourceBundleWrapper.KeyInfo keyInfo = _keyDataMap.get(key);
            return keyInfo.getText();
        }
    }


   /**
    * Returns the metadata for a resource key defined in the associated text
    * node. If no metadata is defined for the key, the method will return null,
    * rather than throwing an exception.
    *
    * @param key  the key used to access the metadata in this bundle
    *
    * @throws NullPointerException  if key is null
    * @throws MissingResourceException if the key is not found in the bundle
    *
    * @return     value - the metadata for the key from the text node, or
    *             null if there is no metadata defined for this key.
    */
    public Map<String, String> getMetadata(String key) throws NullPointerException,
                                                             MissingResourceException {
        synchronized (_keyDataMap) {
            if (key == null) {
                throw new NullPointerException("key cannot be null");
            }
            parseFile(false);
            if (!_keyDataMap.containsKey(key)) {
                throw new MissingResourceException("could not find key in bundle",
                                                   getClass().getName(), key);
            }
            ResourceBundleWrapper.KeyInfo keyInfo = _keyDataMap.get(key);
            return keyInfo.getMetadata();
        }

    }

  /**
   * This method appends the given key and text to the origin text node
   * and marks the node dirty.
   *
   * @param key  the String that is the key, must be non null
   * @param text the String that is the text resoure, must be non null
   * @param metadata a Map with metadata key, values
   *
   * @throws NullPointerException if key or text is null
   *
   * @return boolean true if the add succeeds, false if the bundle is read-only
   */
  public boolean addEntry(String key, String text, Map<String, String> metadata) throws
    NullPointerException {
        boolean retval = false;
        synchronized (_keyDataMap) {
            if (key == null) {
                throw new NullPointerException("key cannot be null");
            }
            if (text == null) {
                throw new NullPointerException("text cannot be null");
            }
            // Checked before touching the buffer; a read-only bundle shows the dialog and leaves
            // text and map unchanged.
            if (ResourceBundleUtils.isBundleReadOnly(this)) {
                super.showReadOnlyDialog();
                return false;
            }
            // Makes sure the map holds the file's keys before the new key is put in it below.
            parseFile(false);
            TextBuffer textBuffer = getTextBuffer();
            // Built at the buffer end, so a new line is prefixed only when the last line has no
            // terminator.
            StringBuffer sb = buildKeyBuffer(key, text, metadata, textBuffer,
                                             textBuffer.getLength());
            textBuffer.writeLock();
            textBuffer.append(sb.toString().toCharArray());
            textBuffer.writeUnlock();
            super.getResourceBundleNode().markDirty(true);
            // Appended text invalidates the tree; the map is updated directly instead of being
            // reparsed.
            _propertiesFile = null;
            _keyDataMap.put(key, new ResourceBundleWrapper.KeyInfo(text, metadata));
            retval = true;
        }
        // Listeners are notified outside the lock so their callbacks cannot deadlock against it.
        if (retval == true) {
            super.fireKeyAdded(key, text, metadata);
        }
        return retval;
    }

  /**
   * This method removes the given key from the origin
   * text node. Returns true if the key was removed,
   * false if the key was not removed.
   *
   * The implementation of this class will remove the resource definition
   * as well as its associated metadata comment and mark the node dirty.
   *
   * @param key  the String that is the key, must be non null
   *
   * @throws NullPointerException if key if null
   *
   * @return boolean true if the delete succeeds, false if the bundle is
   *        read-only or the key is not found
   */
   public boolean deleteEntry(String key) throws NullPointerException {

    boolean retval = false;
       synchronized(_keyDataMap){

           if (key == null)
               throw new NullPointerException("key cannot be null");

           if (ResourceBundleUtils.isBundleReadOnly(this)) {
               super.showReadOnlyDialog();
               return false;
           }
            // Makes sure the map is populated before the key is removed from it below.
            parseFile(false);

            this.createPropertiesFile();
           if (_propertiesFile != null) {
               PropertiesDefinition pDef = getPropertyDefinition(key);
               if (pDef == null) {
                   return false;
               }
               PropertiesComment pComment = getPropertiesComment(pDef);
               int startOffset = -1;
               int commentLen = 0;

               if (pComment == null) {
                   startOffset = pDef.getStartOffset();
               } else {
                   // With a comment present the removal starts at the comment, so the metadata
                   // goes with the definition.
                   startOffset = pComment.getStartOffset();
                   commentLen = pComment.getEndOffset() - startOffset;
               }

               int count = pDef.getEndOffset() - pDef.getStartOffset();
               TextBuffer textBuffer = this.getTextBuffer();
               textBuffer.writeLock();
               // Length is the definition span plus the comment span; any text between them is
               // assumed absent.
               textBuffer.remove(startOffset, count + commentLen);
               textBuffer.writeUnlock();
               super.getResourceBundleNode().markDirty(true);

           }
           // Reached even when the tree could not be built, so the map entry is dropped and true
           // returned without editing text.
           _keyDataMap.remove(key);
           _propertiesFile = null;
           retval = true;
       }
       if(retval == true)

        super.fireKeyRemoved(key);

    return retval;

  }



  /**
   * This method updates the existing key with new text and metadata
   * without showing a dialog if the bundle is not writeable.
   *
   * @param key  the String that is the key reference, must be non null
   * @param text the String that is the text value, may be null
   * @param metadata the Map that is the updated metadata, may be null
   *
   * @return ResourceBundleOperationResult holds the result of the
   * requested update operation
   */
  public ResourceBundleOperationResult updateEntryNoDialog(String key, String text,
                                                           Map<String, String> metadata) throws
    NullPointerException {
    boolean result = true;
    String warning = null;
    // Checks read-only itself so the private overload can run with the dialog turned off.
    if(ResourceBundleUtils.isBundleReadOnly(this)) {
      warning = "bundle " + getBundleId() + " is read-only";
      result = false;
    }
    else{
      warning = "updating bundle:" + getBundleId() + " key:" + key;
      result = updateEntry(key, text, metadata, false);
    }
    return new ResourceBundleOperationResult(result,warning);
  }

  /**
   * This method updates the existing key with new text and metadata.
   *
   * @param key  the String that is the key reference, must be non null
   * @param text the String that is the text to add, must be non null
   * @param metadata the Map that is the updated metadata, may be null.
   *
   * @return boolean true if the update succeeds, false otherwise
   * may return false if the key is not found
   *
   */
  public boolean updateEntry(String key, String text, Map<String, String> metadata) {
    return updateEntry(key, text,metadata,true);
  }
  private boolean updateEntry(String key, String text,
                              Map<String, String> metadata,
                              boolean showDialog) throws NullPointerException {
        // Validation runs before the lock; a false result skips the edit and the change event.
        boolean retval = super.preUpdateValidation(key, text, showDialog);
        synchronized (_keyDataMap) {
            if (retval) {
                parseFile(false);

                this.createPropertiesFile();
                if (_propertiesFile != null) {
                    PropertiesDefinition pDef = getPropertyDefinition(key);
                    if (pDef == null) {
                        return false;
                    }
                    PropertiesName pName = pDef.getName();
                    PropertiesValue pValue = pDef.getValue();
                    PropertiesComment pComment = getPropertiesComment(pDef);
                    int startOffset = -1;
                    if (pComment == null) {
                        // Starts at the name rather than the definition, so leading indentation
                        // before the name is kept.
                        startOffset = pName.getStartOffset();
                    } else {
                        startOffset = pComment.getStartOffset();
                    }


                    // Replaced span runs from the comment or name start to the end of the value,
                    // e.g. comment at 10 and value ending at 40 gives 30 chars.
                    int length = pValue.getEndOffset() - startOffset;
                    TextBuffer textBuffer = this.getTextBuffer();


                    StringBuffer sb =
                        buildKeyBuffer(key, text, metadata, textBuffer, startOffset);

                    textBuffer.writeLock();
                    textBuffer.remove(startOffset, length);
                    textBuffer.insert(startOffset, sb.toString().toCharArray());
                    textBuffer.writeUnlock();
                    super.getResourceBundleNode().markDirty(true);
                    _keyDataMap.put(key, new ResourceBundleWrapper.KeyInfo(text, metadata));
                    _propertiesFile = null;
                }
                // Set true even when the tree is null and nothing was written, so the change event
                // still fires.
                retval = true;
            }
        }
        if (retval == true) {
            super.fireKeyChanged(key, text, metadata);
        }
        return retval;
    }

  /**
   * Substring match on key names; an empty string matches every key.
   */
  public Set<String> findKeysLikeKey(String key) {
    if (key == null)
      throw new NullPointerException("key cannot be null");
    return findKeys(SearchType.CONTAINS_KEY, key);
  }

  public Set<String> findKeysByText(String text) throws NullPointerException {
    if (text == null)
      throw new NullPointerException("text cannot be null");
    return findKeys(SearchType.EXACT_MATCH, text);
  }

  public Set<String> findKeysLikeText(String text) throws NullPointerException {
    if (text == null)
      throw new NullPointerException("text can not be null");
    return findKeys(SearchType.CONTAINS_MATCH, text);
  }

  public Set<String> findKeysByMetaData(Map<String, String> metadata) throws NullPointerException {
    if (metadata == null)
      throw new NullPointerException("metadata cannot be null");
    return findKeys(SearchType.METADATA_MATCH, metadata);
  }


  /**
   * This method returns an unmodifiable Set of the keys in this
   * bundle.
   *
   * @return Set of Strings holding the keys in this bundle.
   */
  public Set<String> keySet() {
    // Read outside the lock; the returned view is backed by the live map, so later parses and
    // edits show through it.
    parseFile(false);
    if (_keyDataMap.size() == 0)
      return Collections.EMPTY_SET;
    else
      return Collections.<String>unmodifiableSet(_keyDataMap.keySet());
  }



  /**
   * Writes an initial comment line into the origin text node
   * if its buffer is empty.
   *
   */
  public void createBaseDocument() {
        TextBuffer textBuffer = this.getTextBuffer();
        // Only an empty buffer gets the comment line, so existing files are never altered by this
        // call.
        if (textBuffer.getLength() == 0) {
            textBuffer.writeLock();
            textBuffer.append("# \n".toCharArray());
            textBuffer.writeUnlock();
            super.getResourceBundleNode().markDirty(true);
        }
    }


    /**
      * Finds the definition of the given key in the parsed file.
      *
      * @param key      the key or name of the resource
      * @return the definition, or null if the key is not defined
      */
    private PropertiesDefinition getPropertyDefinition(String key) {

        List<PropertiesElement> childList = _propertiesFile.getChildren();
        for (PropertiesElement element : childList) {
            if (element instanceof PropertiesDefinition) {
                PropertiesDefinition pDef = (PropertiesDefinition)element;
                // Names are compared unescaped, as the map holds them; first match wins.
                if (ResourceBundleUtils.stripUnicodeEscapes(pDef.getName().getText()).equals(key)) {
                    return pDef;
                }

            }
        }
        return null;
    }

    /**
      * Returns the first comment attached to the given definition, or null.
      *
      * @param pDef     the resource definition
      *
      */
    private PropertiesComment getPropertiesComment(PropertiesDefinition pDef) {
        // Only the first comment child counts as metadata; later comments are ignored.
        PropertiesComment comment = null;
        List<PropertiesElement> childList = pDef.getChildren();
        for (PropertiesElement element : childList) {
            if (element instanceof PropertiesComment) {
                comment = (PropertiesComment)element;
                break;
            }
        }
        return comment;
    }

    /**
      * This method is used internally to extract the key and metadata from the
      * properties file.
      *
      * @param reparse boolean true if the file has changed
      *
      */
    private void parseFile(boolean reparse) {
        synchronized (_keyDataMap) {
            // An empty map is treated as not yet parsed; reparse true forces a rebuild after
            // outside changes.
            if (reparse == true || _keyDataMap.size() == 0) {
                _keyDataMap.clear();
                // Reuses the cached tree if present, so a reparse after an edit needs the tree
                // cleared first.
                this.createPropertiesFile();
                if (_propertiesFile != null) {
                    List<PropertiesElement> childList =
                        _propertiesFile.getChildren();
                    for (PropertiesElement element : childList) {
                        if (element instanceof PropertiesDefinition) {
                            PropertiesDefinition pDef =
                                (PropertiesDefinition)element;
                            String key = pDef.getName().getText();
                            key =
                                    ResourceBundleUtils.stripUnicodeEscapes(key);
                            String text = null;
                            if (pDef.getValue() != null) {
                                text = pDef.getValue().getText();
                            }
                            // A definition with no value gets a single space as text so the map
                            // never holds null text.
                            if (text == null) {
                                text = " ";
                            }
                            text =
                                    ResourceBundleUtils.stripUnicodeEscapes(text);

                            ResourceBundleWrapper.KeyInfo keyInfo = new ResourceBundleWrapper.KeyInfo(text, null);
                            PropertiesComment comment =
                                getPropertiesComment(pDef);
                            if (comment != null) {
                                Map<String, String> metadata =
                                    commentToMetadata(comment);
                                keyInfo.setMetadata(metadata);
                            }
                            // Duplicate keys overwrite, so the last definition in the file
                            // supplies the value here.
                            _keyDataMap.put(key, keyInfo);
                        }
                    }
                }
            }
        }
    }


    /**
      * This method is used internally to parse the node's buffer into a PropertiesFile.
      *
      *
      */
    private void createPropertiesFile() {
        synchronized (_keyDataMap) {
            // Parses only when no tree is cached; edits set the field to null to force this.
            if (_propertiesFile == null) {
                PropertiesParser parser = new PropertiesParser();
                TextNode textNode =
                    (TextNode)super.getResourceBundleNode();
                TextBuffer textBuffer = textNode.acquireTextBuffer();
                _propertiesFile = parser.parse(textBuffer);
                // EOL type is captured with each parse so later writes match the current buffer.
                _eolString = textBuffer.getEOLType();
            }
        }
    }


    /*
    * Get the text buffer
    * @return TextBuffer
    */
    private TextBuffer getTextBuffer() {
        TextNode textNode =
            (TextNode)getResourceBundleNode();
        TextBuffer textBuffer = textNode.acquireTextBuffer();
        return textBuffer;
    }
    
    /**
     * Searches the cached map, so results reflect escape-stripped keys and text, not the raw file.
     */
    private Set<String> findKeys(SearchType type,
                                 Object searchConstraint){
      synchronized(_keyDataMap){
          Set<String> keys = new HashSet<String>();
          parseFile(false);

          if(_keyDataMap.size() > 0){
              Set<Map.Entry<String, ResourceBundleWrapper.KeyInfo>> entrySet =
                  _keyDataMap.entrySet();
              Iterator<Map.Entry<String, ResourceBundleWrapper.KeyInfo>> iterator =
                  entrySet.iterator();
              while (iterator.hasNext()) {
                  Map.Entry<String, ResourceBundleWrapper.KeyInfo> mapEntry = iterator.next();
                  String key = mapEntry.getKey();
                  ResourceBundleWrapper.KeyInfo data = mapEntry.getValue();
                  if (key != null) {
                      if (type == SearchType.ALL_KEYS) {
                          keys.add(key);
                      } else if (type == SearchType.CONTAINS_KEY) {
                          if (key.indexOf((String)searchConstraint) != -1) {
                              keys.add(key);
                          }
                      } else if (type == SearchType.METADATA_MATCH) {
                          if (searchConstraint instanceof Map) {
                            
                              Map<String,String> searchMetadata = (Map<String,String>)searchConstraint;
                              Map<String,String> nodeMetadata = data.getMetadata();
                              if (ResourceBundleUtils.isMetadataEqual(searchMetadata, nodeMetadata))
                                keys.add(key);
                          }
                      } else {
                          String resString = data.getText();
                          if (resString != null) {
                              if (type == SearchType.EXACT_MATCH) {
                                  if (resString.equals(searchConstraint))
                                      keys.add(key);
                              } else if (type == SearchType.CONTAINS_MATCH) {
                                  if (resString.indexOf((String)searchConstraint) !=
                                      -1)
                                      keys.add(key);
                              }
                          }
                      }
                  }
              }
          }
          // Empty results return the shared immutable empty set; non-empty ones a fresh mutable
          // set.
          if (keys.size() == 0)
              return Collections.emptySet();
          else
              return keys;
      }
    }


    /**
     * Reparses the node's buffer and fires events for the keys that were
     * added, changed or removed since the previous parse.
     *
     */
    @Override
    protected void sendEditorChanges() {
        // With no cached tree there is no earlier state to diff against, so the base class handles
        // the change.
        if (_propertiesFile != null) {
            PropertiesParser parser = new PropertiesParser();
            Node node = super.getResourceBundleNode();
            if (node instanceof TextNode) {
                TextBuffer textBuffer =
                    ((TextNode)node).acquireTextBuffer();
                PropertiesFile newPropertiesFile = parser.parse(textBuffer);
                if (newPropertiesFile != null) {
                    Map<String, PropertiesDefinition> oldPropertyMap =
                        createPropertyMap(_propertiesFile);
                    Map<String, PropertiesDefinition> newPropertiesMap =
                        createPropertyMap(newPropertiesFile);
                    // New tree replaces the old one and the key map is rebuilt from it before
                    // events fire, so listeners reading the bundle see the new text.
                    _propertiesFile = newPropertiesFile;
                    parseFile(true);

                    Set<Map.Entry<String, PropertiesDefinition>> entrySet =
                        newPropertiesMap.entrySet();
                    for (Map.Entry<String, PropertiesDefinition> entry :
                         entrySet) {
                        String key = entry.getKey();
                        PropertiesDefinition pDef = entry.getValue();
                        PropertiesValue pValue = pDef.getValue();
                        String newText = null;
                        if (pValue != null) {
                            newText = ResourceBundleUtils.stripUnicodeEscapes(pValue.getText());
                        }

                        PropertiesDefinition oldDef = oldPropertyMap.get(key);
                        if (oldDef == null) {
                            super.fireKeyAdded(key, newText,
                                               commentToMetadata(getPropertiesComment(pDef)));
                        } else {
                            PropertiesValue oldValue = oldDef.getValue();
                            // Both values null means no text change; the key is dropped from the
                            // old map so it is not reported as removed.
                            if (oldValue == null && pValue == null) {
                                oldPropertyMap.remove(key);
                                continue;
                            }
                            if ((oldValue == null && pValue != null) ||
                                       (pValue == null && oldValue != null) ||
                                       !oldValue.getText().equals(pValue.getText())) {

                                super.fireTextChanged(key, newText,
                                     commentToMetadata(getPropertiesComment(pDef)));
                                
                            }
                            Map<String, String> oldMetadata =
                                commentToMetadata(getPropertiesComment(oldDef));
                            Map<String, String> newMetadata =
                                commentToMetadata(getPropertiesComment(pDef));
                            if (!ResourceBundleUtils.isMetadataEqual(newMetadata,
                                                                     oldMetadata)) {
                                super.fireMetadataChanged(key, newText,
                                                          newMetadata);
                            }
                        }
                        // Every key still in the new file is taken out, leaving only removed keys
                        // in oldPropertyMap.
                        oldPropertyMap.remove(key);
                    }

                    entrySet = oldPropertyMap.entrySet();
                    if (entrySet != null) {
                        for (Map.Entry<String, PropertiesDefinition> entry : entrySet) {
                            String key = entry.getKey();
                            super.fireKeyRemoved(key);
                        }
                    }


                }
            } else {
                super.sendEditorChanges();
            }
        } else {
            super.sendEditorChanges();
        }
    }

    private Map<String, PropertiesDefinition> createPropertyMap(PropertiesFile propertiesFile) {
        Map<String, PropertiesDefinition> propMap = new HashMap<String, PropertiesDefinition>();

        List<PropertiesElement> children = propertiesFile.getChildren();
        for (PropertiesElement element : children) {
            if (element instanceof PropertiesDefinition) {
                PropertiesDefinition pDef = (PropertiesDefinition)element;
                // Names are unescaped and duplicates keep the last definition, matching parseFile.
                propMap.put(ResourceBundleUtils.stripUnicodeEscapes(pDef.getName().getText()), pDef);
            }
        }

        return propMap;
    }

    /**
     * All metadata values are concatenated into one comment line; keys are ignored.
     */
    private String metadataToString(Map<String, String> metadata) {
        StringBuffer sb = new StringBuffer();
        Set<String> keyset = metadata.keySet();
        if (keyset != null) {
            for (String mapKey : keyset) {
                String valueString = metadata.get(mapKey);
                sb.append(valueString);
            }
        }
        if (sb.length() > 0) {
            // Adds a leading '#' unless present, e.g. value "note" becomes "#note".
            if (sb.charAt(0) != COMMENT_START)
                sb.insert(0, COMMENT_START);

            return sb.toString();
        }
        // Null means no metadata line should be written.
        return null;
    }

    /**
     * Returns the index after leading '#' and whitespace, or -1 when the string holds only those.
     */
    private static int findFirstNoncommentNonWhitespaceChar(String string) {
        int retval = -1;
        if (string != null) {
            int strlen = string.length();
            for (int i = 0; i < strlen; i++) {
                char c = string.charAt(i);
                if (c != COMMENT_START && !Character.isWhitespace(c)) {
                    retval = i;
                    break;
                }
            }
        }
        return retval;
    }

    private Map<String, String> commentToMetadata(PropertiesComment comment) {
        Map<String, String> metadata = null;
        if (comment != null) {
            if (ModelUtil.hasLength(comment.getText())) {
                metadata = new HashMap<String, String>();
                String commentString = comment.getText();
                // An all-'#' comment leaves startPos -1, so the full text stays and becomes the
                // metadata.
                if (commentString != null && commentString.length() > 0) {
                    int startPos =
                        findFirstNoncommentNonWhitespaceChar(commentString);
                    if (startPos != -1) {
                        commentString = commentString.substring(startPos);
                        commentString = commentString.trim();
                    }
                    if (commentString.length() > 0) {
                        commentString =
                                oracle.javatools.resourcebundle.ResourceBundleUtils.stripUnicodeEscapes(commentString);
                        // Whole comment text serves as both key and value, as the class comment
                        // describes.
                        metadata.put(commentString, commentString);
                    }
                }

            }
        }
        return metadata;
    }


    private StringBuffer buildKeyBuffer(String key, String text,
                                        Map<String, String> metadata,
                                        TextBuffer textBuffer,
                                        int startOffset) {

        StringBuffer sb = new StringBuffer();

        boolean addNewLine = false;

        LineMap lineMap = textBuffer.getLineMap();
        // if the prev char is on the same line, we need to start a new line first
        if (startOffset > 0) {

            int lineBefore = lineMap.getLineFromOffset(startOffset - 1);
            int lineInsert = lineMap.getLineFromOffset(startOffset);
            // Same line before and at the insert point means the previous line is not terminated
            // yet.
            if (lineBefore == lineInsert) {
                addNewLine = true;
            }
        }
        if (_eolString == null) {
            _eolString = textBuffer.getEOLType();
        }
        if (addNewLine)
            sb.append(_eolString);

        if (metadata != null) {
            String metadataString = metadataToString(metadata);
            if (metadataString != null) {
                // write the leading # as is and escape only the text after it
                sb.append(COMMENT_START);
                // substring(1) drops the '#' that metadataToString guarantees, so it is written
                // once and not escaped.
                sb.append(ResourceBundleUtils.addUnicodeEscapes(metadataString.substring(1),
                                                             false));

                sb.append(_eolString);
            }
        }
        // Key and text are escaped on write, matching the unescaping done in parseFile.
        sb.append(ResourceBundleUtils.addUnicodeEscapes(key, false));
        sb.append("=");
        sb.append(ResourceBundleUtils.addUnicodeEscapes(text, false));
        sb.append(_eolString);
        return sb;
    }

}
