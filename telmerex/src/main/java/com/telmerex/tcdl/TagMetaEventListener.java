/*
 * Declares document start and end callbacks; TagHandlerRegistry keeps the instance it creates when
 * registering any handler implementing them.
 */
package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

public interface TagMetaEventListener {

	void startDocument(TransformContext context, OutputDocument target)
			throws TCDLTransformerException;

	void endDocument(TransformContext context, OutputDocument target)
			throws TCDLTransformerException;

}
