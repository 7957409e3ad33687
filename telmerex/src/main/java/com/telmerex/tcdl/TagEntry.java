package com.telmerex.tcdl;

/**
 * Represents an entry of the Tag stack. The tag stack is managed by TagDispatcher instances and maintains the
 * hierachical order of the processed Tags.
 * <p/>
 * Tags that are processed as a parameter tag are added to the stack as well.
 * 
 */
class TagEntry {

    /**
     * The current interpretation mode: {@link Tag#CONTINUE_TAG_EVALUATION} passes contents through,
     * {@link Tag#SKIP_TAG} discards them
     */
    int mode = Tag.CONTINUE_TAG_EVALUATION;

    /**
     * TransformContext associated with this TagStackEntry
     */
    private TransformContext context;

    /**
     * The Tag that's being processed
     */
    private Tag tag;

    /**
     * The TagHandlerBase associated with the Tag or <c>null</c> if it's a parameter
     */
    private TagHandlerBase handler;

    /**
     * The Parameter instance associated with the tag or <c>null</c> if it is not a parameter
     */
    private Parameter parameter;

    /**
     * Whether this Tag represents a parameter or parameter Value Object
     */
    boolean isParameter;

    /**
     * A StringBuffer holding the contents of the Tag being processed
     */
    private StringBuffer body;

    /**
     * Occurance of the Tag within the tagstack array. 0-means single detection, > 0 means there are multiple definitions
     * of an identical tagstack that should be looped
     */
    private int chainSequenceNum;

    /**
     * Whether tagbody should be wrapped inside a CODABLOCK block
     */
    private boolean wrapsInCodeBlock;

    /**
     * Basic constructor; used directly for entries of skipped tags
     * @param mode the current processing mode. 
     * @param current the tag associated with this stackentry
     * @param body the contents of the tag
     */
    TagEntry(int mode, Tag current, StringBuffer body)
    {
        // Leaves handler, parameter and context null, sequence 0 and no code block. Such entries
        // report isTagHandlerEntry true, so callers check isSkippingMode before using the handler.
        this.tag = current;
        this.mode = mode;
        this.body = body;
    }

    /**
     * Constructor that should be invoked for tag stack entries that maps to TagHandlerBase
     * 
     * @param mode the current processing mode
     * @param current the tag associated with this stackentry
     * @param handler the tag handler associted with this stack entry
     * @param context the global	 transformcontext
     * @param body the contents of the tag
     * @param chainSequenceNum a counter representing the number of preceding tagstack entries for the same tag
     * @param wrapsInCodeBlock shold be wrapped inside a CodeBlock
     */
    TagEntry(int mode, Tag current, TagHandlerBase handler, TransformContext context, StringBuffer body,
            int chainSequenceNum, boolean wrapsInCodeBlock) {
        this(mode, current, body);
        // Checked only when assertions are enabled.
        assert (context != null) :
            "context is null.";
        
        this.handler = handler;
        this.chainSequenceNum = chainSequenceNum;
        this.isParameter = false;
        this.wrapsInCodeBlock = wrapsInCodeBlock;
        this.context = context;
    }

    /**
     * Constructor that should be invoked for parameter TagStackEntries
     * 
     * @param mode the current processing mode.
     * @param current the tag associated with this stackentry
     * @param context the enclosing TransformContext
     * @param parameter a parameterobject for this stackentry
     * @param body the contents of the tag
     * @param chainSequenceNum a counter representing the number of preceding tagstack entries for the same tag
     */
    TagEntry(int mode, Tag current, TransformContext context, Parameter parameter, StringBuffer body,
            int chainSequenceNum) {
        this(mode, current, body);
        assert (context != null) :
            "TransformContext is null. Use TransformContext.nullContext() instead";
        
        this.parameter = parameter;
        // Parameter entries never require a code block.
        this.isParameter = true;
        this.context = context;
        this.chainSequenceNum = chainSequenceNum;
    }

    /**
     * Returns a boolean to determine whether the Tag is being ignored
     * 
     * @return <code>true</code> when this stack entry has been marked as ignored
     */
    boolean isSkippingMode()
    {
        // Only SKIP_TAG skips; every other value passes contents through.
        return mode == Tag.SKIP_TAG;
    }

    /**
     * Returns a boolean to determine whether the Tag represents a parameter
     * 
     * @return <code>true</code> when this stack entry represents a parameter tag, <code>false</code> otherwise
     */
    boolean isParameterEntry()
    {
        return isParameter;
    }

    /**
     * Returns a boolean to determine whether the Tag is handled by a tag handler
     * 
     * @return <code>true</code> when this stack entry does not represent a parameter tag, <code>false</code> otherwise
     */
    boolean isTagHandlerEntry()
    {
        // True for placeholder, handler and skipped entries alike, since only parameter entries
        // set isParameter.
        return !isParameter;
    }    
    
    /**
     * Returns a boolean to determine whether the Tag's is intended to wrap it's contetn inside a CODABLOCK. The value
     * should equal the wraps-in-codeblock property of the TagHandler associated with this entry.
     * 
     * @return <code>true</code> when the tag should write a CODABLOCK wrapper
     */
    boolean requiresCodeBlock()
    {
        return wrapsInCodeBlock; 
    }
    
    /**
     * Returns the Parameter object associated with the stackEntry
     * 
     * @return Parameter instance
     */
    Parameter getParameter()
    {
        return parameter;
    }

    /**
     * Checks whether the Tag implements the IterationTagSupport.
     * 
     * @return true when an instance of the handler associated with the tag implements the IterationTagSupport interface
     * @see {@link IterationTagSupport}
     */
    boolean isIterationTagEntry()
    {
        return handler != null && handler instanceof IterationTagSupport;
    }

    /**
     * Returns a TransformContext associated with the tagstack entry
     * 
     * @return TransformContext instance
     */
    TransformContext getContext()
    {
        return context;
    }

    /**
     * Returns the TagHandlerBase associated with the tagstack. Will be null on parameter entries
     * 
     * @return TagHandlerBase instance
     */
    TagHandlerBase getHandler()
    {
        return handler;
    }

    /**
     * Returns the Tag associated with the tagstack
     * 
     * @return Tag instance
     */
    Tag getTag()
    {
        return tag;
    }

    /**
     * Returns a StringBuffer holding the contents of the Tag associated with the tagstack
     * 
     * @return body of the Tag associated with the tagstack
     */
    StringBuffer getBody()
    {
        return body;
    }

    /**
     * Returns a the number of preceding tagstack entries for the same tag.
     * <p/>
     * A value of '0' indicates a single occurance. Values > 0 indicate multiple occurences of a identical tag
     * 
     * @return int value
     */
    int getChainSequenceNum()
    {
        return chainSequenceNum;
    }

    /**
     * Returns the associated Parameter or TagHandlerBase object associated with the tagstack entry.
     * <p/>
     * This can be orginal object when using TcdlHandlers or be other preview/publish objects when using Wrapper
     * technology
     * 
     * @return Object the model object to work on
     */
    Object getContainer()
    {
        // Null for a skipped entry, which has neither handler nor parameter.
        return isParameter ? parameter.getValueObject() : handler;
    }

    /**
     * Returns a single-line String representation of the current object, used to print TagStack for debugging purposes.
     */
    public String toString()
    {
        StringBuilder res = new StringBuilder();
        // Example: tag "item" with sequence 2 gives "item  (2) Param=false  Mode=0  Class=..."
        // with double spaces between fields.
        res.append(tag.getName()).append(" ").append(" (").append(chainSequenceNum).append(")");
        res.append(" ").append("Param=").append(isParameter).append(" ");
        res.append(" ").append("Mode=").append(mode).append(" ");

        // The class is that of the parameter's value object or of the handler; a skipped entry has
        // neither.
        Object container = getContainer();
        String className = container == null ? "none" : container.getClass().getName();
        res.append(" ").append("Class=").append(className).append(" ");        
        return res.toString();
    }
}
