package com.telmerex.tcdl;

import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A TransformContext holds the current transformation context and provides access
 * to global variables. 
 * 
 * The following predefined properties are always available:
 * <ul>
 *   <li>tcdl.marker.start</li>
 * 	 <li>tcdl.marker.end</li>
 * </ul>
 * 
 * @see NullTransformContext 
 * 
 */
public class TransformContext {
	private static final TransformContext nullContext = new NullTransformContext();

	public static final String PARAM_USER = "user";
    
	public static final String PARAM_TAG_POSTPROCESSORS = "tagPostProcessors";

    public static final String PARAM_WEB_CONTEXT = "webContext";
	private boolean insideCodeBlock = false;
	
	/**
	 * Lookups, remove and getGlobalContext dereference parent without null checks. That is why the
	 * factory refuses a null enclosing context.
	 */
	private TransformContext parent = nullContext;
	private Map params = new HashMap();
	private Map<String, String> renderParameters = new HashMap<String, String>();

	protected TransformContext(String codeBlockStartMarker,
							   String codeBlockEndMarker,
							   Map configurationProperties,
							   Map<String, String> renderParameters) {
		// The markers are stored first, so configuration properties with the keys
		// tcdl.marker.start or tcdl.marker.end replace them. HashMap.putAll throws
		// NullPointerException if configurationProperties is null.
		this(codeBlockStartMarker, codeBlockEndMarker);
		this.params.putAll(configurationProperties);
		// The caller's map is kept as is, not copied, so later changes to it are visible here. It
		// may be null.
		this.renderParameters = renderParameters;
	}
	
	protected TransformContext(String codeBlockStartMarker,
							   String codeBlockEndMarker) {
		this.params.put("tcdl.marker.start", codeBlockStartMarker);
		this.params.put("tcdl.marker.end", codeBlockEndMarker);
	}
		
	/**
	 * Return the NullTransformContext
	 *
	 * @return
	 *
	 * @see NullTransformContext
	 */
	public static TransformContext nullContext() {
		return nullContext;
	}
	
	/**
	 * Get the enclosing context. This operation is defined on all transform contexts,
	 * except for the NullTransformContext, which returns null.
	 * @return
	 */
	public TransformContext getEnclosingContext() {
		return this.parent;
	}

	void setEnclosingContext(TransformContext parent) {
		this.parent = parent;
	}

	/**
	 * The render parameters contain the request parameters for rendering
	 * purposes. Typically this only has a value for TCDL tags within TAL
	 * expressions.<p/>
	 * Can be null if no render parameters were set, so handle this case!
	 */
	public Map<String, String> getRenderParameters() {
		return renderParameters;
	}

	/**
	 * Get the code block start marker
	 */
	public String getCodeBlockStartMarker() {
		return getProperty("tcdl.marker.start", "");
	}
	
	/**
	 * Get the code block end marker
	 */
	public String getCodeBlockEndMarker() {
		return getProperty("tcdl.marker.end", "");
	}
	
	/**
	 * Protected setter. Use with care
	 */
	protected void setTagBodyIsCodeBlock(boolean inside) {
		this.insideCodeBlock = inside;
	}
	
	/**
	 * Returns true if the current tag's contents resides within a code segment
	 * @return
	 */
	public boolean isTagBodyCodeBlock() {
		return insideCodeBlock;
	}
	
	public String getItemURI() { 
		return getProperty("tcdl.current.item", null);
	}
	
	public void setItemURI(final String itemURI) {
		// Stored on the global context, so every context in the chain sees the item URI.
		setGlobalProperty("tcdl.current.item", itemURI);
	}
	
	/**
	 * Get the publication ID for the current item.
	 * If no item has been set, -1 is returned.
	 * 
	 * @see #setItemURI(String)
	 * 
	 * @return the publication ID associated with the current item
	 */
	public int getPublicationId() {
		// An item URI that fails to parse yields -1.
		int publicationId;
		final String itemURI = getItemURI();
		try {
			publicationId = (new TCMURI(itemURI)).getPublicationId();
		} catch (ParseException e) {
			publicationId = -1;
		} 
		return publicationId;
	}

	/**
	 * Get the publication URI for the current item.
	 * If no item has been set, null is returned.
	 *
	 * @see #setItemURI(String)
	 *
	 * @return the publication URI associated with the current item
	 */
	public TCMURI getPublicationURI() {
		TCMURI publicationURI;
		final String itemURI = getItemURI();
		try {
			int publicationId = new TCMURI(itemURI).getPublicationId();
			// Builds a URI from the item's publication ID alone. A parse failure returns null.
			publicationURI = new TCMURI(0, publicationId, 1, 0);
		} catch (ParseException e) {
			publicationURI = null;
		}
		return publicationURI;
	}

	/**
	 * Check if the TransformContext contains a variable with name name
	 * 
	 * @param name<K>
	 * @return
	 */	
	public boolean contains(final String name) {
		boolean result = false;
		if (getEnclosingContext() != null) {
			result = params.containsKey(name) || getEnclosingContext().contains(name);
		} else { 
			// No enclosing context: only this context is checked
			result = params.containsKey(name);
		}
		return result;
	}
	
	/**
	 * Walks outward and removes only the first context that holds the key. Values with the same
	 * key further out stay in place.
	 */
	public void remove(final String name) {
		if (params.containsKey(name)) {
			// Remove from this context
			params.remove(name);
		} else {
			getEnclosingContext().remove(name);
		}
	}
		
	
	/**
	 * Get a property from the transformation context.  
	 * 
	 * @param name
	 * @param defaultValue the default value that should be returned if the property is not set
	 * 
	 * @return the value of the property named name or the defaultValue
	 */
	@SuppressWarnings("unchecked")
    public <K, T, V extends T> T getProperty(final K name, V defaultValue) {
		// A key mapped to null here counts as absent, just like a missing key, and the lookup
		// continues in the enclosing context with defaultValue passed up unchanged.
		T result = (T)params.get(name);
		if (result == null) {
			result = getEnclosingContext().getProperty(name, defaultValue);
		}
		return result;
	}

	/**
	 * Set a global property (on the outer most TransformContext). 
	 * Set global properties will not be removed automatically from any context.
	 * 
	 * @param <K>
	 * @param <V>
	 * @param key
	 * @param value
	 */
	@SuppressWarnings("unchecked")
    public <K, V> void setGlobalProperty(final K key, V value) {
		getGlobalContext().setProperty(key, value);
	}

	/**
	 * Set a property on the current context.
	 *
	 * @param <K>
	 * @param <V>
	 * @param key
	 * @param value
	 */
	@SuppressWarnings("unchecked")
    public <K, V> void setProperty(final K key, V value) {
		params.put(key, value);
	}
	
	public boolean isRootContext() {
		return false;
	}
	
	/**
	 * Walks outward until the enclosing context reports isRootContext(). The global context is
	 * therefore the outermost context below the root, and every context in one chain resolves to
	 * the same one.
	 */
	public TransformContext getGlobalContext() {
		TransformContext parentContext = getEnclosingContext();
		if (parentContext.isRootContext()) {
			return this;
		} else { 
			return parentContext.getGlobalContext();
		}
	}
	
	//
	//
	//	DEPRECATED
	//
	/**
	 * @deprecated use setProperty(String, String) instead
	 * 
	 * Set a String param
	 */
	@Deprecated
	public void setString(String name, String value) {
		setGlobalProperty(name, value);
	}
	
	/**
	 * @deprecated use setProperty(String, int) instead
	 */
	@Deprecated
	public void setInt(String name, int value) {
		// Stored as text; getInt parses it back.
		setGlobalProperty(name, String.valueOf(value));
		
	}
	
	/**
	 * @deprecated use getProperty(String, int) instead
	 */
	@Deprecated
	public int getInt(String name, int defaultValue) {
		int result = defaultValue;
		Object value = getProperty(name, null);
		if (value != null) {
			try {
				// Text that is not a number, such as "abc", leaves defaultValue in place. The text
				// "42" gives 42.
				result = Integer.parseInt(value.toString());
			} catch (Exception e) {
				// Do nothing
			}
		}
		return result;
	}
	
	/**
	 * @deprecated Use setProperty(String, Object) instead
	 */
	@Deprecated
	public void set(String name, Object value) {
		setGlobalProperty(name, value);
	}
	
	/**
	 * @deprecated Use setProperty(String, boolean) instead
	 */
	@Deprecated
	public void setBoolean(String name, boolean value) {
		setGlobalProperty(name, String.valueOf(value));
	}
	
	/**
	 * @deprecated Use getProperty(String, boolean) instead
	 */
	@Deprecated
	public boolean getBoolean(String name, boolean defaultValue) {
		boolean result = defaultValue;
		Object value = getProperty(name, null);
		if (value != null) {
			// Only the exact text "true" gives true. "TRUE" or "yes" give false.
			result = "true".equals(value.toString());
		}
		return result;
	}
	
	/**
	 * @deprecated Use getProperty(String, Object defaultValue) instead
	 */
	@Deprecated
	public Object get(String name, Object defaultValue) {
		return getProperty(name, defaultValue);
	}
	
	/**
	 * @deprecated use getProperty(String, String) instead
	 */
	@Deprecated
	public String getString(String name, String defaultValue) {
		return getProperty(name, defaultValue);
	}
}
