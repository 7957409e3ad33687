package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

/**
 * Provides a way to instantiate TagDispatcher objects.
 * 
 */
class TagDispatcherFactory
{

    /**
     * Shields the constructor
     */
    private TagDispatcherFactory()
    {
    };

    /**
     * Returns a Tag Dispatcher instance based on a default configuration
     * 
     * @return TagDispatcher
     * @throws TCDLTransformerException
     */
    static TagDispatcher newDispatcher() throws TCDLTransformerException
    {
        // A standalone dispatcher with its own context, registry and output document.
        // startDocument must run before any tag event, because the constructor leaves the stack
        // empty.
        TransformContext context = TransformContextFactory.newInstance();
        TagHandlerRegistry registry = new TagHandlerRegistry();
        OutputDocument output = new OutputDocument();
        return newDispatcher(context, output, registry);
    }

    /**
     * Returns a Tag Dispatcher instance based on a given configuration
     * 
     * @param context
     * @param output
     * @param registry
     * @return TagDispatcher
     * @throws TCDLTransformerException
     */
    static TagDispatcher newDispatcher(
            TransformContext context,
            OutputDocument output,
            TagHandlerRegistry registry) throws TCDLTransformerException
    {
        return new TagDispatcher(context, output, registry);
    }

    /**
     * Used to create a new TagDispatcher that can be used to process the alternative values. Based on a preexisting
     * instance
     * 
     * @param dispatcher an existing instance of a TagDispatcher
     * @return TagDispatcher a new TagDispatcher instance
     * @throws TCDLTransformerException
     */
    static TagDispatcher newDispatcher(TagDispatcher dispatcher) throws TCDLTransformerException
    {
        // The new dispatcher shares the context and registry of the existing one but writes to its
        // own OutputDocument; its content is picked up with getRenderedContent.
        TransformContext context = dispatcher.getGlobalContext();
        TagHandlerRegistry registry = dispatcher.getRegistry();
        OutputDocument output = new OutputDocument();
        return newDispatcher(context, output, registry);
    }

}
