package com.telmerex.tcdl;

import com.sdl.delivery.configuration.utils.ConditionUtil;
import com.telmerex.tcdl.codegen.CodeGenerator;
import com.telmerex.tcdl.tags.DefaultTagHandler;
import com.telmerex.transformer.TCDLTransformerException;
import com.telmerex.util.StringUtils;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * This class provides the abstraction for dispatching Tags to their TagHandlers.
 * It makes sure nested Tags and Parameter tags are correctly processed.
 * 
 */
public final class TagDispatcher implements TCDLParserEventListener
{

    /**
     * Registry used to look up tag handlers and to build the parameter objects
     */
    private TagHandlerRegistry registry;

    /**
     * Internal stack used to keep track of the opened Tags.
     */
    private final Stack<TagEntry> tagStack = new Stack<TagEntry>();

    /**
     * The document that will be transformed
     */
    private OutputDocument target;

    /**
     * The global transform context that will be accessible to every tag handler
     */
    private TransformContext globalContext;

    /**
     * ActionTimer to report ActionDuration (timing)
     */
    private static final ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(TagDispatcher.class);

    /**
     * Stack size when only the document placeholder entry is present
     */
    private static final int TAG_STACK_WITH_SIZE_ONE = 1;

    /**
     * Empty constructor
     */
    TagDispatcher()
    {
    }

    /**
     * Creates a new TagDispatcher
     * 
     * @param context the global context object. This object is exposed to all TagHandlerBase implementations
     * @param target the target document to write the data to
     * @param registry the registry to use to find the correct TagHandlerBase and Parameter instances
     */
    public TagDispatcher(TransformContext context, OutputDocument target, TagHandlerRegistry registry)
    {
        this.registry = registry;
        this.target = target;
        this.globalContext = context;
    }

    /**
     * Must run before any other parser event: the other methods peek the stack and assume the
     * placeholder entry sits at the bottom. Clearing first lets a dispatcher be reused for another
     * document.
     */
    @Override
    public void startDocument() throws TCDLTransformerException
    {
        // Push placeholder entry on stack so we can capture data that's outside
        // a valid tag
        tagStack.clear();
        // The placeholder has chain sequence 0, so parameter lookup stops at it. It requires no
        // code block, so top-level handlers that need one get their output wrapped in start and
        // end markers.
        tagStack.push(
                new TagEntry(Tag.CONTINUE_TAG_EVALUATION,
                        Tag.EMPTY_TAG,
                        new DefaultTagHandler(),
                        getGlobalContext(),
                        new StringBuffer(),
                        0,
                        false)
        );

        // Call all meta-tag handlers
        for (TagMetaEventListener e : registry.getTagMetaEventListeners())
        {
            // Listeners run after the placeholder is pushed and receive the global context rather
            // than an entry context.
            e.startDocument(getGlobalContext(), target);
        }
    }

    /**
     * Processes a Tag. When the tag is a container tag (has nested tags or has parameter tags) a new entry is pushed on
     * the stack
     * 
     * @param tag Tag to process
     * @return <code>true</code> when the tag is going to handle child tags, <code>false</code> otherwise
     * @throws TCDLTransformerException if something goes wrong during the processing of a tag
     */
    public boolean startTag(Tag tag) throws TCDLTransformerException
    {
        TagEntry enclosingTagEntry = tagStack.peek();
        // Inside a skipped body, every nested tag is pushed as a skipped entry with no handler and
        // no body buffer. Skipping therefore spreads to all descendants, and each nested end tag
        // still pops exactly one entry.
        if (enclosingTagEntry.isSkippingMode())
        {
            tagStack.push(new TagEntry(Tag.SKIP_TAG, tag, null));
            return true;
        }
        
        // Set before dispatch so handlers and parameter lookups can see the parent tag; tags
        // inside a skipped body never get it.
        setupEnclosingTagRelationship(tag, enclosingTagEntry.getTag());

        // Tags with no registered handler are tried as parameters of an enclosing handler or
        // parameter object.
        if (registry.hasHandlerForTag(tag))
        {
            return processTagWithHandlers(tag);
        }
        return processTagAsParameter(tag);
    }

    /**
     * Processes a endTag event. This actually triggers a complete TagHandler processing. If multiple
     * TagHandlers are associated with a specific Tag, all TagHandlers are invoked, starting with the last TagHandler and
     * ending with the first TagHandler. Parameter tags are associated with their parent tag (if relevant).
     * 
     * @param tag Tag to process
     * @return <code>true</code> if the endtag was processed, <code>false</code> otherwise
     * @throws TCDLTransformerException if something goes wrong during the processing of a tag
     */
    public boolean endTag(Tag tag) throws TCDLTransformerException
    {
        ActionTimer actionTimer = actionTimerFactory.createTimer();
        actionTimer.startAction("Tag end processing.");
        
        TagEntry entry = tagStack.peek();
        // A closing tag that neither matches the top entry nor has handlers is ignored: the stack
        // stays as it is and false is returned.
        boolean processableTag = tag.isSameTag(entry.getTag()) || registry.hasHandlerForTag(tag);

        if (processableTag)
        {
            // A tag may own several stacked entries, one per handler in its chain or per matched
            // parameter container, numbered from 0 upward. Popping until the entry numbered 0
            // processes them all, last pushed first, so handlers run in reverse chain order.
            do
            {
                entry = tagStack.pop();
                // The mismatching entry is already popped, so it does not appear in the stack
                // dump.
                if (!tag.isSameTag(entry.getTag()))
                {
                    throwUnbalancedTagsException("Closing Tag " + tag.getQualifiedName()
                            + " does not match " + entry.getTag().getQualifiedName());
                }

                // The parent is the entry that receives this tag's output.
                TagEntry parent = tagStack.peek();
                // Skipped entries run no handler and add nothing to the parent.
                if (!entry.isSkippingMode())
                {
                    // Snapshot of the body as collected, taken before doEndTag can change the
                    // buffer; it is used to locate the body within the handler's output.
                    String currentBody = entry.getBody().toString();
                    if (entry.isTagHandlerEntry())
                    {
                        String tagContents = entry.getHandler().doEndTag(
                                entry.getTag(),
                                entry.getBody(),
                                entry.getContext(),
                                target);
                        
                        // A null result is treated like an empty one: nothing is appended and no
                        // markers are added.
                        if (tagContents == null)
                        {
                            tagContents = "";
                        }
                        // Markers are needed only where the code block state changes. If the entry
                        // requires one and the parent does not, the result is open, content,
                        // close. If the parent requires one and the entry does not, the parent's
                        // block is closed around the content and reopened. If both have the same
                        // state, the content is unchanged.
                        if (tagContents.length() > 0)
                        {
                            // Add code block markers only where the code block requirement
                            // of this entry differs from the one of its parent
                            if (entry.requiresCodeBlock())
                            {
                                if (!parent.requiresCodeBlock())
                                {
                                    tagContents =
                                            entry.getContext().getCodeBlockStartMarker() + tagContents
                                                    + entry.getContext().getCodeBlockEndMarker();
                                }
                            }
                            else
                            {
                                if (parent.requiresCodeBlock())
                                {
                                    tagContents =
                                            entry.getContext().getCodeBlockEndMarker() + tagContents
                                                    + entry.getContext().getCodeBlockStartMarker();
                                }
                            }
                        }

                        // indexOf returns -1 when the handler's output does not contain the
                        // original body verbatim; the bookmark correction then uses offset 0. This
                        // must run before appendBodyData, while the parent body still has its old
                        // length.
                        int offset = tagContents.indexOf(currentBody);
                        correctBookMarkOffsets(offset);
                        // Output goes into the parent entry's body, since this entry is already
                        // popped, or is dropped if the parent is skipping.
                        appendBodyData(tagContents);
                        // After the handler, the context is switched back to the parent's code
                        // block state. All entries of one handler chain share this context object.
                        entry.getContext().setTagBodyIsCodeBlock(parent.requiresCodeBlock());
                    }
                    else
                    // Parameter event: Tag end
                    {
                        // Assign the body content, but only if the parameter value object
                        // exposes a setElementData(String) method. Otherwise the tag should
                        // be empty inside
                        if (!invokeMethod(entry.getContainer(), "setElementData", new Object[]
                                { currentBody }))
                        {
                            if (currentBody.trim().length() > 0)
                            {
                                throwTagShouldBeEmptyException(currentBody);
                            }
                        }

                        // Runs after the body is assigned, so the container receives a fully
                        // populated value object.
                        entry.getParameter().associateParameterWithContainer();
                    }
                }
            }
            while (entry.getChainSequenceNum() > 0);
        }

        actionTimer.stopAndReportAction("Tag end processing.");
        return processableTag;
    }

    /**
     * Processes textual contents of the document. The data is appended to the body of the active entry, unless that
     * entry is in skipping mode, in which case the data is discarded.
     * 
     * @see com.telmerex.tcdl.TCDLParserEventListener#elementData(String, boolean)
     * @param data Text to process
     */
    public void elementData(String data, boolean chompSpace)
    {
        // Only append data to most recent tag entry
        appendBodyData(chompSpace ? removeWhitespace(data) : data);
    }

    /**
     * Called when the end-of-stream of the TCDL file is encountered. The stack is validated, it should only contain the
     * initial global placeholder
     */
    public void endDocument() throws TCDLTransformerException
    {
        // Only the placeholder may remain. Its body holds the whole transformed output and is
        // written to the target once, before the listeners' endDocument calls. With open tags,
        // nothing is written and an exception is thrown.
        if (tagStack.size() == TAG_STACK_WITH_SIZE_ONE)
        {
            TagEntry entry = tagStack.get(0);
            target.write(entry.getBody().toString());
            
            // Call all meta-tag handlers
            for (TagMetaEventListener e : registry.getTagMetaEventListeners())
            {
                e.endDocument(getGlobalContext(), target);
            }            
        }
        else
        {
            throwUnbalancedTagsException(null);
        }

    }

    /**
     * Creates a copy of the top-most context
     * 
     * @return TransformContext
     */
    TransformContext getActiveContext()
    {
        // peek already throws EmptyStackException on an empty stack; the check covers a null
        // entry.
        TagEntry enclosingTagEntry = ConditionUtil.checkNotNull(tagStack.peek());
        TransformContext enclosingContext = enclosingTagEntry.getContext();
        return TransformContextFactory.newInstance(enclosingContext.getCodeBlockStartMarker(),
                enclosingContext.getCodeBlockEndMarker(), enclosingContext);
    }

    /**
     * Returns the Handler for the tag currently residing under the tag being processed by the ListnerClient.
     * 
     * <p/>
     * <b>IMPORTANT:</b><br/>
     * TagHandlers are only supported within the body of a container tag. If a TagHandler is requested for a parameter
     * tag, an exception will be thrown.
     * 
     * <p/>
     * The active tag is described using a TagEntry instance.<br/>
     * This TagEntry should meet the following conditions:
     * <ul>
     * <li>It should be a valid TagEntry (not null)</li>
     * <li>it should not represent a parameter TagEntry</li>
     * </ul>
     * 
     * @throws TCDLTransformerException when the enclosing TagEntry represents a parameter tag
     * @return null when there is no active TagHandler
     */
    protected TagHandlerBase getEnclosingTagHandler() throws TCDLTransformerException
    {
        // With only the placeholder on the stack, its DefaultTagHandler is returned.
        if (tagStack.size() == TAG_STACK_WITH_SIZE_ONE)
        {
            return tagStack.peek().getHandler();
        }
        else if (tagStack.size() > TAG_STACK_WITH_SIZE_ONE)
        {
            // The top entry is popped to look at the one beneath it, and pushed back before the
            // handler is returned.
            TagEntry currentTagEntry = tagStack.pop();
            final TagEntry enclosingTagEntry = tagStack.peek();

            if (enclosingTagEntry.isTagHandlerEntry())
            {
                tagStack.push(currentTagEntry);
                return enclosingTagEntry.getHandler();
            }
            else
            {
                throw new TCDLTransformerException(String.format(
                        "TagHandler is not supported for %s Tag",
                        enclosingTagEntry.getTag().getName()));
            }
        }
        else
        {
            // Only reached on an empty stack, which means startDocument has not run.
            return null;
        }
    }

    private void setupEnclosingTagRelationship(Tag tag, Tag enclosingTag)
    {
        tag.setEnclosingTag(enclosingTag);
    }

    TransformContext getGlobalContext()
    {
        return globalContext;
    }

    boolean isIterationSupportEnabledForTag(Tag t) throws TCDLTransformerException
    {
        return registry.hasIterationSupportForTag(t);
    }

    private boolean processTagWithHandlers(Tag tag) throws TCDLTransformerException
    {
        boolean result = true;
        int tagFlow = Tag.CONTINUE_TAG_EVALUATION;
        int sequenceNo = 0;
        // One context is created per tag and shared by every handler of its chain.
        TransformContext activeContext = getActiveContext();

        Collection<TagHandlerBase> handlerChain = registry.newHandlerChain(tag);
        if (!handlerChain.isEmpty())
        {
            for (TagHandlerBase handler : handlerChain)
            {
                // Each handler has its own body buffer; element data only reaches the top one,
                // which belongs to the last handler.
                StringBuffer tagBody = new StringBuffer();
                // Attributes are applied before doStartTag; a missing required attribute throws
                // before this handler's start processing.
                verifyAndSetAttributes(handler, tag);
                // After the loop, the tag refers to the last handler of the chain.
                tag.setHandler(handler);

                // Asked before doStartTag and stored in the context, so doStartTag can see whether
                // its body is inside a code block.
                boolean requiresCodeBlock = handler.requiresCodeBlock(activeContext, target, tag);
                activeContext.setTagBodyIsCodeBlock(requiresCodeBlock);

                // Once a handler switches to skipping mode, the following handlers of the chain skip as well
                if (handler.doStartTag(tag, tagBody, activeContext, target) == Tag.SKIP_TAG)
                {
                    tagFlow = Tag.SKIP_TAG;
                }

                // The first handler gets sequence 0; endTag stops popping at that entry.
                tagStack.push(new TagEntry(tagFlow, tag, handler, activeContext, tagBody, sequenceNo++, requiresCodeBlock));
            }
        }
        else
        {
            // An empty chain pushes nothing and returns false.
            result = false;
        }
        return result;
    }

    private boolean processTagAsParameter(Tag tag) throws TCDLTransformerException
    {
        boolean result = false;
        int sequenceNo = 0;

        // Walks from the top entry down. Only entries in the tag's namespace are asked for a
        // setter. Every matching entry gets its own parameter entry, numbered from 0, so endTag
        // pops them together.
        for (int i = tagStack.size() - 1; i >= 0; i--)
        {
            TagEntry parentEntry = tagStack.get(i);
            if (parentEntry.getTag().isSameNameSpace(tag))
            {
                Parameter parameter = findParameter(parentEntry.getContainer(), tag);
                if (parameter != null)
                {
                    result = true;
                    // The parameter entry shares its parent's context rather than getting a new
                    // one.
                    tagStack.push(new TagEntry(
                            Tag.CONTINUE_TAG_EVALUATION,
                            tag,
                            parentEntry.getContext(),
                            parameter,
                            new StringBuffer(),
                            sequenceNo++
                            ));
                }

                // Stops at the first same-namespace entry numbered 0, so a parameter binds only to
                // the nearest enclosing chain; outer tags are not tried.
                if (parentEntry.getChainSequenceNum() == 0)
                {
                    return result;
                }
            }
        }
        return result;
    }

    private void appendBodyData(String data)
    {
        // Data under a skipping entry is dropped. Skipped nested tags have no buffer, so this
        // check also keeps their null body untouched.
        TagEntry entry = tagStack.peek();
        if (!entry.isSkippingMode())
        {
            entry.getBody().append(data);
        }
    }

    /**
     * Bookmarks on the active tagstack entry are repositioned
     * 
     * @param positionMarkerOffset the offset of the last detected end position marker
     */
    private void correctBookMarkOffsets(int positionMarkerOffset)
    {
        // Called after the ended entry is popped, so the top is its parent. Bookmarks move only
        // when that parent is a non-skipping handler entry. Example: a parent body of 40 chars
        // with the old body found at offset 3 in the output gives position 43. The flag is true
        // when the parent is the placeholder.
        TagEntry entry = tagStack.peek();

        if (entry.mode != Tag.SKIP_TAG && !entry.isParameterEntry())
        {
            if (positionMarkerOffset < 0)
            {
                positionMarkerOffset = 0;
            }
            target.updateBookmarks(positionMarkerOffset + entry.getBody().length(), tagStack.size() == TAG_STACK_WITH_SIZE_ONE);
        }
    }

    /**
     * Removes a leading line separator (CR/LF or LF). When only spaces and tabs remain after it, the result is empty.
     * Other data is returned unchanged.
     */
    private String removeWhitespace(String data)
    {
        // Example: "\n  \t" gives "", "\r\n  x" gives "  x", and " \nx" is returned unchanged
        // because it does not start with a line separator.
        String result = data;
        if (data.startsWith("\r\n"))
        {
            String tmp = data.substring(2);
            result = (hasSpacesOrTabsOnly(tmp) ? "" : tmp);
        }
        else if (data.startsWith("\n"))
        {
            String tmp = data.substring(1);
            result = (hasSpacesOrTabsOnly(tmp) ? "" : tmp);
        }
        return result;
    }

    private boolean hasSpacesOrTabsOnly(String value)
    {
        // An empty string counts as spaces-only, so a lone "\n" or "\r\n" also becomes "".
        int i = 0;
        while (i < value.length())
        {
            if (value.charAt(i) != ' ' && value.charAt(i) != '\t')
            {
                return false;
            }
            i++;
        }
        return true;

    }

    private void throwTagShouldBeEmptyException(String info) throws TCDLTransformerException
    {
        StringBuffer msg = new StringBuffer();
        msg.append("Tag has body contents while it is expected to have none").append(CodeGenerator.LINE_SEPARATOR);
        if (info != null)
        {
            msg.append(info).append(CodeGenerator.LINE_SEPARATOR);
        }

        dumpStack(msg);
        throw new TCDLTransformerException(msg.toString());
    }

    private void throwUnbalancedTagsException(String info) throws TCDLTransformerException
    {
        StringBuffer msg = new StringBuffer();
        msg.append("Unbalanced tags in TCDL file").append(CodeGenerator.LINE_SEPARATOR);
        if (info != null)
        {
            msg.append(info).append(CodeGenerator.LINE_SEPARATOR);
        }

        dumpStack(msg);

        throw new TCDLTransformerException(msg.toString());
    }

    private void dumpStack(StringBuffer msg)
    {
        // Entries are listed from the bottom of the stack to the top.
        msg.append("Stack:").append(CodeGenerator.LINE_SEPARATOR);
        for (TagEntry tagEntry : tagStack)
        {
            msg.append("TAG:").append(tagEntry.toString()).append(CodeGenerator.LINE_SEPARATOR);
        }

        msg.append("------").append(CodeGenerator.LINE_SEPARATOR);
    }

    private Parameter findParameter(Object container, Tag tag) throws TCDLTransformerException
    {
        container = registry.unwrap(container);
        Parameter result = null;
        String name = tag.getName();
        // "item" becomes "Item", so setItem is looked up first, then addItem, and createItem as a
        // factory.
        String convertedName =
                Character.toUpperCase(name.charAt(0)) + (name.length() > 1 ? name.substring(1) : "");
        String methodName = "set" + convertedName;

        // Obtain a method named 'setParameter'
        Method method = findMethod(container, methodName, new Class[]
                { Object.class });
        if (method == null)
        {
            // Obtain a method named 'addParameter'
            methodName = "add" + convertedName;
            method = findMethod(container, methodName, new Class[]
                    { Object.class });
        }

        // If a suitable method has been found, create a Parameter instance
        if (method != null)
        {
            // The value object's type comes from the setter's declared parameter type.
            Class parameterClass = method.getParameterTypes()[0];
            try
            {
                Object parameter = null;

                // Check whether the parent object defines a factory method for creating
                // a parameter object
                Method constructorMethod = findMethod(container, "create" + convertedName, new Class[] {});

                // If an instance can be created throug a factory method, use this
                if (constructorMethod != null)
                {
                    // A factory method on the container takes precedence over the no-argument
                    // constructor of the parameter type.
                    parameter = constructorMethod.invoke(container);
                }
                else
                // Otherwise, create an instance using the no-arg contstructor
                {
                    parameter = parameterClass.newInstance();
                }

                // The parameter tag's own attributes are applied to the new value object.
                verifyAndSetAttributes(parameter, tag);
                // The value is handed to the setter later, in endTag, after its body is known.
                result = new Parameter(container, method, parameter);
            }
            catch (InstantiationException e)
            {
                throw new TCDLTransformerException("Unable to create instance of parameter object", e);
            }
            catch (InvocationTargetException e)
            {
                throw new TCDLTransformerException("Unable to create instance of parameter object", e);
            }
            catch (IllegalAccessException e)
            {
                throw new TCDLTransformerException("Unable to create instance of parameter object", e);
            }
        }

        return result;
    }

    private Method findMethod(Object instance, String name, Class[] requiredParameters)
    {
        instance = registry.unwrap(instance);
        Method result = null;

        // Only public methods, including inherited ones, are considered; the first with a matching
        // name and signature wins.
        Method[] methods = instance.getClass().getMethods();
        for (Method method : methods)
        {
            if (name.equals(method.getName()))
            {
                if (matchParameters(method.getParameterTypes(), requiredParameters))
                {
                    result = method;
                    break;
                }
            }
        }

        return result;
    }

    private boolean matchParameters(Class[] methodParameters, Class[] requiredParameters)
    {
        if (methodParameters.length == requiredParameters.length)
        {
            for (int i = 0; i < methodParameters.length; i++)
            {
                // Each required type must be assignable from the declared type: required Object
                // accepts a String parameter, while required String accepts only String.
                if (!requiredParameters[i].isAssignableFrom(methodParameters[i]))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void verifyAndSetAttributes(Object container, Tag tag) throws TCDLTransformerException
    {
        container = registry.unwrap(container);
        // Works on a copy, so removing handled required attributes leaves the tag's map intact.
        Map<String, String> attributes = new HashMap<String, String>(tag.getAttributes());

        Method[] methods = container.getClass().getMethods();

        // Check required attributes
        for (Method method : methods)
        {
            // A method setRequiredX taking one parameter that a String can be assigned to marks
            // attribute "x" as required. The length check excludes a bare setRequired.
            if (method.getName().startsWith("setRequired") && method.getName().length() > "setRequired".length()
                    && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isAssignableFrom(String.class))
            {
                String attributeName = method.getName().substring("setRequired".length());
                String attributeNameAlt =
                        Character.toLowerCase(attributeName.charAt(0)) + attributeName.substring(1);
                // The lowercase-first name is tried first: setRequiredName matches attribute
                // "name", else "Name". If neither is present, an exception is thrown.
                boolean hasKey = attributes.containsKey(attributeNameAlt);
                if (hasKey || attributes.containsKey(attributeName))
                {
                    try
                    {
                        // Removing the attribute keeps the second pass from also calling setName
                        // with it.
                        String value = (hasKey ? attributes.remove(attributeNameAlt)
                                : attributes.remove(attributeName));
                        method.invoke(container, value);
                    }
                    catch (SecurityException e)
                    {
                        throw new TCDLTransformerException("Unable to set parameter on object", e);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw new TCDLTransformerException("Unable to set parameter on object", e);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new TCDLTransformerException("Unable to set parameter on object", e);
                    }
                }
                else
                {
                    throw new TCDLTransformerException("Required parameter " + attributeName
                            + " missing for tag; " + tag.getQualifiedName());
                }
            }
        }

        // Browse through all attributes and setters and call setters for existing
        // properties. It is up to the tag implementation to error when an
        // illegal/unknown attribute is defined
        for (Map.Entry<String, String> attrib : attributes.entrySet())
        {
            String name = attrib.getKey();
            String methodName =
                    "set" + Character.toUpperCase(name.charAt(0)) + (name.length() > 1 ? name.substring(1) : "");
            invokeMethod(container, methodName, new Object[]
                    { attrib.getValue() });
        }

    }

    private boolean invokeMethod(Object container, String name, Object[] parameters) throws TCDLTransformerException
    {
        container = registry.unwrap(container);
        boolean result = false;

        try
        {
            // Argument types are their runtime classes, so only a method whose parameters accept
            // exactly those classes matches.
            Class[] parameterTypes = new Class[parameters.length];
            for (int i = 0; i < parameterTypes.length; i++)
            {
                parameterTypes[i] = parameters[i].getClass();
            }

            Method method = findMethod(container, name, parameterTypes);
            if (method != null)
            {
                method.invoke(container, parameters);
                // A false result means no matching method was found; exceptions thrown by the
                // method itself are wrapped.
                result = true;
            }
        }
        catch (SecurityException e)
        {
            throw new TCDLTransformerException("Unable to set parameter on object", e);
        }
        catch (InvocationTargetException e)
        {
            throw new TCDLTransformerException("Unable to set parameter on object", e);
        }
        catch (IllegalAccessException e)
        {
            throw new TCDLTransformerException("Unable to set parameter on object", e);
        }

        return result;
    }

    /**
     * Checks how many namespaces are defined within a certain pattern
     * 
     * @param aPattern the Pattern object to analyze
     * @return int number of namespaces defined
     */
    public int calculateNameSpaces(Pattern aPattern)
    {
        int result = 0;
        String stringPattern = null;
        // Takes the text from the first '(' after the first ')' up to the first ':'. Example:
        // "<(/?)(a|b):" gives "(a|b)", which splits on '|' into 2. An empty group "()" counts as
        // 0, though split would return 1. The ':' must come after that '(', otherwise substring
        // throws.
        if (aPattern != null && StringUtils.isNotEmpty(aPattern.pattern()))
        {
            stringPattern = aPattern.pattern();
            stringPattern =
                    stringPattern.substring(stringPattern.indexOf('(', stringPattern.indexOf(')')),
                            stringPattern.indexOf(':'));
            if (!"()".equals(stringPattern))
            {
                result = stringPattern.split("\\|").length;
            }
        }
        return result;
    }

    /**
     * Looks-up the top-most entry or the TagHandler associated with a container Tag in the body of which the Tag being
     * processed resides. The {@link IterationTagSupport#doAfterBody} is invoked when the active TagStackEntry represents
     * an iterable TagHandler. Otherwise <code>false</code> is returned. When the value returned by
     * {@link IterationTagSupport#doAfterBody} is {@link IterationTagSupport#EVAL_BODY_AGAIN}, the body should be
     * executed again.
     * 
     * @see com.telmerex.tcdl.TCDLParserEventListener#afterBody(com.telmerex.tcdl.Tag)
     */
    public boolean afterBody(Tag t) throws TCDLTransformerException
    {
        boolean shouldExecuteBodyAgain = false;
        TagEntry entry = tagStack.peek();
        // Same test as in endTag; a skipped nested tag has no handler, so it is never iterated.
        boolean processableTag = t.isSameTag(entry.getTag()) || registry.hasHandlerForTag(t);
        TagHandlerBase handler = entry.getHandler();

        if (processableTag && (handler instanceof IterationTagSupport))
        {

            // Receives the top entry's body, so the handler sees the body collected so far.
            shouldExecuteBodyAgain =
                    ((IterationTagSupport) handler).doAfterBody(
                            t,
                            getCurrentBody(),
                            entry.getContext(),
                            target) == IterationTagSupport.EVAL_BODY_AGAIN;

        }

        return shouldExecuteBodyAgain;
    }

    /**
     * Appends the rendered content of another dispatcher to the body of the active entry
     * 
     * @param aDispatcher the dispatcher whose rendered content is appended
     * @throws TCDLTransformerException when the stack is empty or the other dispatcher has unbalanced tags
     */
    protected void appendRenderedContentOf(TagDispatcher aDispatcher) throws TCDLTransformerException
    {

        if (tagStack.empty())
        {
            throw new TCDLTransformerException("Unable to set innerBody, there's no entry on the stack");
        }

        TagEntry entry = tagStack.peek();
        // The other dispatcher must hold only its placeholder, otherwise getRenderedContent
        // throws.
        entry.getBody().append(aDispatcher.getRenderedContent());
    }

    StringBuffer getRenderedContent() throws TCDLTransformerException
    {
        StringBuffer content = null;

        // Only a balanced dispatcher has content. The placeholder's own buffer is returned, so
        // later appends to this dispatcher show in it.
        if (tagStack.size() == TAG_STACK_WITH_SIZE_ONE)
        {
            TagEntry entry = tagStack.get(0);
            content = entry.getBody();
        }
        else
        {
            throwUnbalancedTagsException(null);
        }

        return content;
    }

    protected TagHandlerRegistry getRegistry()
    {
        return this.registry;
    }

    /**
     * Returns the body of the active tag entry
     * 
     * @return StringBuffer the data that should be written to the document as the result of the current tag
     * @throws TCDLTransformerException when the stack is empty
     */
    StringBuffer getCurrentBody() throws TCDLTransformerException
    {
        if (tagStack.empty())
        {
            throw new TCDLTransformerException(
                    "Unable to get the current Body there's not entry on the stack");
        }
        return tagStack.peek().getBody();
    }

    /**
     * Checks whether we are currently in 'skipping mode'
     * 
     * @return returns true if we are in skipping mode, false otherwise
     * @throws TCDLTransformerException when the stack is empty
     */
    protected boolean isSkippingMode() throws TCDLTransformerException
    {
        if (tagStack.empty())
        {
            throw new TCDLTransformerException(
                    "Unable to request the current 'skippingMode', the stack is empty");
        }

        TagEntry entry = tagStack.peek();
        return entry.isSkippingMode();
    }
}
