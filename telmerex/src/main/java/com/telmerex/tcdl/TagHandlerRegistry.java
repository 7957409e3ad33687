package com.telmerex.tcdl;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.transformer.TCDLTransformerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A registry that provides tag handlers based on namespace and tag name.
 * All tag handlers can implement the {@link com.telmerex.tcdl.TagMetaEventListener}
 * to get notified about meta events. 
 * 
 * @see #registerHandler(String, String, String, boolean)
 * 
 */
public class TagHandlerRegistry implements Configurable {
	
	/**
	 * A decorator that may wrap Tag Handlers to prevent them from accidentally
	 * requesting a code block. This is done when a tag handler is registered
	 *  with <code>mayGenerateCodeBlock == false</code>.
	 *
	 */
	static class TagHandlerDecorator implements TagHandlerBase {
		private TagHandlerBase handler;
		
		private TagHandlerDecorator(TagHandlerBase instance) {
			handler = instance;
		}
	
		public int doStartTag(Tag tag, StringBuffer tagBody,
				TransformContext context, OutputDocument target)
						throws TCDLTransformerException {
			return handler.doStartTag(tag, tagBody, context, target);
		}
		
		public String doEndTag(Tag tag, StringBuffer tagBody,
				TransformContext context, OutputDocument target)
						throws TCDLTransformerException {
			return handler.doEndTag(tag, tagBody, context, target);
		}
		
		public boolean requiresCodeBlock(TransformContext context,
				OutputDocument target, Tag tag) {
			return false;
		}
		
		TagHandlerBase getEmbeddedHandler() {
			return handler;
		}
	}
	
	
	/**
	 * An entry in the tag registry map.
	 *
	 */
	private static class TagRegistryEntry {
		private boolean mayGenerateCodeBlock;
		private String handlerClassName;
		
		private TagRegistryEntry(boolean mayGenerateCodeBlock, String className) {
			this.mayGenerateCodeBlock = mayGenerateCodeBlock;
			this.handlerClassName = className;
		}
		
		boolean isSameTagHandler(final String className) {
			return this.handlerClassName.equals(className);
		}
		
		/**
		 * The class is loaded by name on every call, and a missing class surfaces as
		 * TCDLTransformerException.
		 */
		boolean shouldProvideIterationSupport() throws TCDLTransformerException {
			try {
				return IterationTagSupport.class.isAssignableFrom(Class.forName(handlerClassName));
			} catch (ClassNotFoundException e) {
				throw new TCDLTransformerException("Unable to find tag handler class: " + handlerClassName, e);
			}
		}
		
		/**
		 * Every call creates a fresh instance through the class's no-arg constructor. The instance
		 * is wrapped in TagHandlerDecorator when code blocks are not allowed.
		 */
		public TagHandlerBase newInstance() throws TCDLTransformerException {
			TagHandlerBase result;
			try {
				result = (TagHandlerBase)Class.forName(handlerClassName).newInstance();
				if (!mayGenerateCodeBlock) {
					result = new TagHandlerDecorator(result);
				}
			} catch (InstantiationException | ClassNotFoundException | IllegalAccessException e) {
				throw new TCDLTransformerException("Unable to create TagHandler instance. Class: " + this.handlerClassName, e);
			}
			return result;
		}
	}
	
	/**
	 * Maps namespace to tag name to handler entries kept in registration order. Plain HashMaps
	 * with no locking.
	 */
	private Map<String, Map<String, List<TagRegistryEntry>>> namespaceRegistry = new HashMap<String, Map<String, List<TagRegistryEntry>>>();
	private List<TagMetaEventListener> metaEventListeners = new LinkedList<TagMetaEventListener>();

	public TagHandlerRegistry() {
		// Do nothing.
	}

	public TagHandlerRegistry(boolean registerInternal) throws TCDLTransformerException {
		this(registerInternal, TCDLMode.TRANSFORMATION);
	}

	/**
	 * The built-in sets differ by mode. In RENDER, TargetGroup may not generate a code block; in
	 * every other mode, Comment may not. Registering the same class again for one of these tags
	 * throws a duplicate error.
	 */
	public TagHandlerRegistry(boolean registerInternal, TCDLMode mode) throws TCDLTransformerException {
		if (registerInternal) {
			switch (mode) {
				case RENDER:
					this.registerHandler("tcdl", "ContentHeader", "com.telmerex.tcdl.renderer.ContentHeaderTagRenderer", true);
					this.registerHandler("tcdl", "Link", "com.telmerex.tcdl.renderer.LinkTagRenderer", true);
					this.registerHandler("tcdl", "TargetGroup", "com.telmerex.tcdl.renderer.TargetGroupTagRenderer", false);
					this.registerHandler("tcdl", "ComponentPresentation", "com.telmerex.tcdl.renderer.ComponentPresentationTagRenderer", true);
					this.registerHandler("tcdl", "FirstLine", "com.telmerex.tcdl.tags.FirstLineTagHandler", true);
					this.registerHandler("tcdl", "ContextProperty", "com.telmerex.tcdl.tags.ContextPropertyTagHandler", true);
					this.registerHandler("tcdl", "Dependency", "com.telmerex.tcdl.tags.DefaultTagHandler", true);
					this.registerHandler("tcdl", "Comment", "com.telmerex.tcdl.tags.CommentTagHandler", true);
					this.registerHandler("tcdl", "IncrementTrackingKey", "com.telmerex.tcdl.renderer.IncrementTrackingKeyTagRenderer", true);
					this.registerHandler("tcdl", "TaxonomyControl", "com.telmerex.tcdl.renderer.TaxonomyTagRenderer", true);
					this.registerHandler("tcdl", "PositionMarker", "com.telmerex.tcdl.tags.PositionMarkerTagHandler", true);
					break;
				default:
					this.registerHandler("tcdl", "ContentHeader", "com.telmerex.tcdl.tags.ContentHeaderTagHandler", true);
					this.registerHandler("tcdl", "Link", "com.telmerex.tcdl.tags.LinkTagHandler", true);
					this.registerHandler("tcdl", "TargetGroup", "com.telmerex.tcdl.tags.TargetGroupTagHandler", true);
					this.registerHandler("tcdl", "ComponentPresentation", "com.telmerex.tcdl.tags.ComponentPresentationTagHandler", true);
					this.registerHandler("tcdl", "FirstLine", "com.telmerex.tcdl.tags.FirstLineTagHandler", true);
					this.registerHandler("tcdl", "IncrementTrackingKey", "com.telmerex.tcdl.tags.IncrementTrackingKeyTagHandler", true);
					this.registerHandler("tcdl", "PositionMarker", "com.telmerex.tcdl.tags.PositionMarkerTagHandler", true);
					this.registerHandler("tcdl", "ContextProperty", "com.telmerex.tcdl.tags.ContextPropertyTagHandler", true);
					this.registerHandler("tcdl", "Dependency", "com.telmerex.tcdl.tags.DependencyTagHandler", true);
					this.registerHandler("tcdl", "Comment", "com.telmerex.tcdl.tags.CommentTagHandler", false);
					this.registerHandler("tcdl", "TaxonomyControl", "com.telmerex.tcdl.tags.TaxonomyTagHandler", true);
					break;
			}
		}
	}

	
	/**
	 * Creates a new tag handler chain for the specified tag.
	 * For each handler that should be returned a new instance is created. 
	 * If no handler was registered an empty <code>Collection</code> is returned.
	 * @param tag the tag instance
	 * @return a collection of configured tag handlers
	 * @throws TCDLTransformerException
	 */
	public Collection<TagHandlerBase> newHandlerChain(final Tag tag) 
			throws TCDLTransformerException {

		// Handlers come in registration order. An unknown namespace or tag gives an empty,
		// modifiable list.
		List<TagHandlerBase> handlerChain = new ArrayList<TagHandlerBase>();
		
		Map<String, List<TagRegistryEntry>> tagRegistry = this.namespaceRegistry.get(tag.getNamespace());
		if (tagRegistry != null) {
			List<TagRegistryEntry> tagHandlerChain = tagRegistry.get(tag.getName());
			if (tagHandlerChain != null) {
				for (TagRegistryEntry entry : tagHandlerChain) {
					handlerChain.add(entry.newInstance());
				}
			}
		}
		return handlerChain;
	}
	
	/**
	 * Check if there are any registered tag handlers in the handler chain for the specified tag
	 * which provide loop support. Note that in general, only a single instance can be in the
	 * handler chain.
	 *  
	 * @param tag the tag instance
	 * @return <code>true</code> if an eligible tag handler has been registered for the tag name
	 * @throws TCDLTransformerException 
	 */
	public boolean hasIterationSupportForTag(final Tag tag) throws TCDLTransformerException {
		Map<String, List<TagRegistryEntry>> tagRegistry = this.namespaceRegistry.get(tag.getNamespace());
		if (tagRegistry != null) {
			List<TagRegistryEntry> tagHandlerChain = tagRegistry.get(tag.getName());
			if (tagHandlerChain != null && !tagHandlerChain.isEmpty()) {
				for (TagRegistryEntry entry : tagHandlerChain) {
					if (entry.shouldProvideIterationSupport()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if there are any registered tag handlers in the handler chain for the specified tag.
	 * 
	 * @param tag the tag instance
	 * @return <code>true</code> if an eligible tag handler has been registered for the tag name
	 */
	public boolean hasHandlerForTag(final Tag tag) {
		boolean result = false;
		Map<String, List<TagRegistryEntry>> tagRegistry = this.namespaceRegistry.get(tag.getNamespace());
		if (tagRegistry != null) {
			List<TagRegistryEntry> tagHandlerChain = tagRegistry.get(tag.getName());
			result = (tagHandlerChain != null && !tagHandlerChain.isEmpty());
		}
		return result;
	}
	
	/**
	 * Unwraps the container/wrapper.
	 * If the provided container is a <code>TagHandlerDecorator</code>,
	 * then this method returns its embedded handler.
	 * 
	 * @see TagHandlerDecorator
	 * 
	 * @param container
	 * @return the unwrapped container
	 */
	public Object unwrap(final Object container) {
		// Objects that are not decorators come back unchanged.
		Object result = container;
		while (result instanceof TagHandlerDecorator) {
			result = ((TagHandlerDecorator)container).getEmbeddedHandler();
		}
		return result;
	}
	
	/**
	 * Register a Tag handler for a specified namespace and tag name.
	 * The parameter mayGenerateCodeBlock defines if tag body belonging to this
	 * tag may generate a code segment. This is used to decide if during tag body
	 * iteration a code segment should be wrapped.
	 *
	 * @param namespacePrefix
	 * @param tagName
	 * @param className name of a class implementing {@link TagHandlerBase}
	 * @throws TCDLTransformerException 
	 */
	public void registerHandler(final String namespacePrefix,
	                            final String tagName,
	                            final String className,
	                            final boolean mayGenerateCodeBlock)
		throws TCDLTransformerException {
		
		registerHandler(namespacePrefix,
						tagName,
						className,
						mayGenerateCodeBlock,
						false);
	}
	
	private void registerHandler(final String namespacePrefix,
                                 final String tagName,
                                 final String className,
                                 final boolean mayGenerateCodeBlock,
                                 final boolean override)
		throws TCDLTransformerException {
		
		Map<String, List<TagRegistryEntry>> tagRegistry = this.namespaceRegistry.get(namespacePrefix);
		if (tagRegistry == null) {
			tagRegistry = new HashMap<String, List<TagRegistryEntry>>();
			this.namespaceRegistry.put(namespacePrefix, tagRegistry);
		}

		List<TagRegistryEntry> tagHandlerChain = tagRegistry.get(tagName);
		// Override replaces the whole chain with an empty list, so earlier handlers for this tag
		// are dropped. Any listeners those handlers added at registration stay in
		// metaEventListeners.
		if (override || tagHandlerChain == null) {
			tagHandlerChain = new ArrayList<TagRegistryEntry>();
			tagRegistry.put(tagName, tagHandlerChain);
		}
		
		// Duplicates are matched by class name within one tag's chain only, so the same class may
		// serve other tags.
		for (TagRegistryEntry entry : tagHandlerChain) {
			if (entry.isSameTagHandler(className)) {
				throw new TCDLTransformerException("Duplicate registration of handler class " +
				                                   className + " for same tag " + namespacePrefix + 
				                                   ":" + tagName + " ");
			}
		}
		
		TagRegistryEntry newEntry = new TagRegistryEntry(mayGenerateCodeBlock,
		                                                 className);
		// Instantiating once here proves that the class loads and can be created before the entry
		// is linked. unwrap strips the decorator so the instanceof checks below see the real
		// handler. A class that is not a TagHandlerBase fails the cast with ClassCastException
		// rather than TCDLTransformerException.
		TagHandlerBase handler = (TagHandlerBase)unwrap(newEntry.newInstance());
		
		// All OK so far. Now link it
		tagHandlerChain.add(newEntry);

		if (handler instanceof TagMetaEventListener) {
			// This registration-time instance is the one kept as a meta event listener. It is a
			// different object from the handlers that newHandlerChain creates for each tag.
			metaEventListeners.add((TagMetaEventListener)handler);
		}
		
		// A looping handler may not join a chain that already holds an entry. The new entry and
		// its listener are already linked when this throws.
		if (tagHandlerChain.size() > 1 && handler instanceof IterationTagSupport) {
			throw new TCDLTransformerException(String.format("Encountered multiple handlers for a loop tag (%s:%s / %s). A tag can only be handled by one looping handler", namespacePrefix, tagName, className));
		}
	}
	
	/**
	 * Return an immutable collection with the currently registered tag meta event listeners.
	 *
	 * @return a collection of registered tag meta event listeners
	 */
	public Collection<TagMetaEventListener> getTagMetaEventListeners() {
		// A read-only view of the live list, so it also shows handlers registered later.
		return Collections.unmodifiableCollection(metaEventListeners);
	}

	/**
	 * Get a list of currently registered namespaces. 
	 * @return a collection with registered namespaces
	 */
	public Collection<String> getNamespaceList() {
		// Returns a copy, so later registrations do not change the returned set.
		return new HashSet<String>(namespaceRegistry.keySet());
	}
	
	@SuppressWarnings("unchecked")
	public void configure(Configuration configuration)
			throws ConfigurationException {
		List<Configuration> tagConfigurations = configuration.getChildrenByName("Tag");
		for (Configuration tagConfiguration: tagConfigurations) {
			final String namespace = tagConfiguration.getAttribute("Namespace");
			final String tag = tagConfiguration.getAttribute("Name");
			
			// Each Tag element needs at least one Handler child. AllowCodeBlock defaults to true
			// and Override to false. For example, two Handler children where the second sets
			// Override=true leave only the second handler for that tag.
			if (tagConfiguration.hasChild("Handler")) {
				List<Configuration> handlerConfigurations = tagConfiguration.getChildrenByName("Handler");
				for (Configuration handlerConfiguration : handlerConfigurations) {
					final String className = handlerConfiguration.getAttribute("Class");
					
					final boolean allowCodeBlockGeneration = handlerConfiguration.getBooleanValue("AllowCodeBlock", true);
					final boolean override = handlerConfiguration.getBooleanValue("Override", false);
					
					try {
						registerHandler(namespace, 
										tag, 
										className, 
										allowCodeBlockGeneration,
										override);
					} catch (TCDLTransformerException e) {
						// Registration errors, such as duplicates or a looping handler added to a
						// non-empty chain, are rethrown as ConfigurationException.
						throw new ConfigurationException("Unable to register handler", e);
					}
				}
			} else {
				throw new ConfigurationException("Tag " + namespace + ":" + tag + " does not define any handlers");
			}
		}
		
	}

}
