package com.telmerex.tcdl;

import java.util.Map;

/**
 * Factory class for transform contexts.
 * This version allows the creation of transformcontexts
 * with a given parent context. For creating independent transform 
 * contexts use either newInstance() methods with only String parameters
 * or newInstance(String, String, java.util.Map, java.util.Map) methods.
 * 
 * @see TransformContext
 *
 */
public class TransformContextFactory {

	/**
	 * Creates a new transform context
	 *
	 * @param codeBlockStartMarker  start marker for the transformation
	 * @param codeBlockEndMarker end marker for the transformation
	 * @param configurationProperties global transform context properties
	 * @param renderParameters
	 * @param enclosingContext reference to the transform context enclosing this context.
	 * Note that it should not be null, instead use {@link TransformContext#nullContext()}
	 * 
	 * @return a transformContext
	 */
	public static TransformContext newInstance(String codeBlockStartMarker,
	                                           String codeBlockEndMarker,
	                                           Map configurationProperties,
	                                           Map<String, String> renderParameters,
	                                           TransformContext enclosingContext) {
		ensureParentContextIsNotNull(enclosingContext);
		TransformContext transformContext = new TransformContext(
			codeBlockStartMarker,
			codeBlockEndMarker,
			configurationProperties,
			renderParameters);
		// The parent is set after construction. Until then the field holds the shared null
		// context.
		transformContext.setEnclosingContext(enclosingContext);
		
		return transformContext;
	}

	/**
	 * Creates a new transform context
	 *
	 * @param codeBlockStartMarker  start marker for the transformation
	 * @param codeBlockEndMarker end marker for the transformation
	 * @param enclosingContext the transform context enclosing this context.
	 * Note that it should not be null, instead use {@link TransformContext#nullContext()}
	 * 
	 * @see NullTransformContext
	 * 
	 * @return a transformContext
	 */
	public static TransformContext newInstance(String codeBlockStartMarker,
	                                           String codeBlockEndMarker,
											   TransformContext enclosingContext) {
		ensureParentContextIsNotNull(enclosingContext);
		TransformContext transformContext = new TransformContext(codeBlockStartMarker, codeBlockEndMarker);
		transformContext.setEnclosingContext(enclosingContext);
		
		return transformContext;
	}
	
	/**
	 * Creates a new transform context with the default code block markers <% and %>
	 *
	 * @param enclosingContext the transform context enclosing this context.
	 * Note that it should not be null, instead use {@link TransformContext#nullContext()}
	 * 
	 * @see NullTransformContext
	 * 
	 * @return a transformContext
	 */
	public static TransformContext newInstance(TransformContext enclosingContext) {
		return newInstance("<%", "%>", enclosingContext);
	}

	/**
	 * Creates a new transform context
	 *
	 * @param codeBlockStartMarker  start marker for the transformation
	 * @param codeBlockEndMarker end marker for the transformation
	 * 
	 * @see NullTransformContext
	 * 
	 * @param configurationProperties global transform context properties
	 * @param renderParameters
	 * @return a transformContext
	 */
	public static TransformContext newInstance(String codeBlockStartMarker,
	                                           String codeBlockEndMarker,
	                                           Map configurationProperties,
	                                           Map<String, String> renderParameters) {
		// The shared null context becomes the parent, so this context is not nested in any other
		// context.
		return newInstance(codeBlockStartMarker, 
		                   codeBlockEndMarker, 
		                   configurationProperties, 
		                   renderParameters, 
		                   TransformContext.nullContext());
	}
	
	/**
	 * Creates a new transform context
	 *
	 * @param codeBlockStartMarker start marker for the transformation
	 * @param codeBlockEndMarker end marker for the transformation
	 * @return a transformContext
	 */
	public static TransformContext newInstance(String codeBlockStartMarker,
	                                           String codeBlockEndMarker) {
		return newInstance(codeBlockStartMarker, codeBlockEndMarker, TransformContext.nullContext());
	}
	
	/**
	 * Creates a new transform context with the default code block markers <% and %>
	 *
	 * @see NullTransformContext
	 * 
	 * @return a transformContext
	 */
	static TransformContext newInstance() {
		// Package-private, so callers outside this package must pass markers explicitly.
		return newInstance("<%", "%>");
	}
	
	/**
	 * A null parent is rejected here because TransformContext dereferences its parent during
	 * lookups. Failing at creation points at the caller instead of a later NullPointerException.
	 */
	private static void ensureParentContextIsNotNull(TransformContext enclosingContext) {
		if (enclosingContext == null) {
			throw new IllegalArgumentException("Invalid enclosingContext. It should not be `null`. Use "
											   + "TransformContext.NullContext instead ");
		}
	}
}
