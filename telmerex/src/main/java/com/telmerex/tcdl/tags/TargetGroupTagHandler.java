package com.telmerex.tcdl.tags;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagHandler;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.codegen.CodeGeneratorFactory;
import com.telmerex.transformer.TCDLTransformerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This tag handler provides handling for the <targetgroup> tag. The whole evaluation structure is built
 * from sub objects (Conditions and Condition) and turned into a generated if-statement around the tag body.
 */
public class TargetGroupTagHandler implements TagHandler
{

    /**
     * this class represents a generic evaluation element in a TargetGroup.
     * All conditions are implemented as javabeans
     */
    public static abstract class Conditional
    {
        protected boolean negate = false;
        protected String operator;

        public void setRequiredOperator(String operator)
        {
            this.operator = operator;
        }

        public void setNegate(String negate)
        {
            // Only the exact lowercase "true" negates. Unlike parseBoolean used elsewhere, "TRUE"
            // does not negate.
            this.negate = "true".equals(negate);
        }

        public boolean isNegated()
        {
            return negate;
        }

        public String getOperator()
        {
            return operator;
        }

        /**
         * Appends to a shared buffer instead of returning a string, so nested groups build one
         * expression in a single pass.
         */
        protected abstract void toString(TransformContext context, OutputDocument output, StringBuffer res);
    }
    
    /**
     * this class represents a condition in the compiled 
     * tree structure of conditions (And, Or, and Condition)
     *
     */
    public static class Condition extends Conditional
    {
        private String type;
        private String name;
        private String value;
        
        public Condition()
        {
        }

        public void setRequiredType(String type)
        {
            this.type = type;
        }

        /**
         * ConditionName defaults to "", so a name element with no data gives "" rather than null.
         */
        public void setName(ConditionName name)
        {
            this.name = name.getValue();
        }

        public void setValue(ConditionValue value)
        {
            this.value = value.getValue();
        }

        public String getType()
        {
            return type;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        public void toString(TransformContext context, OutputDocument output, StringBuffer res)
        {
            // don't output if name and value not set        
            if (name == null || value == null)
            {
                // Only null is skipped. An empty name or value ("") is still generated.
                return;
            }
            
            CodeGeneratorFactory.getGenerator( context, output ).generateTargetGroupCondition( res, type, operator, negate, name, value );            
        }
    }
    
    
    /**
     * this class represents an And or Or condition in the compiled 
     * tree structure of conditions (And, Or, and Condition)
     * The class has special handling for negation.
     */
    public static class Conditions extends Conditional
    {
        /**
         * Children are kept in insertion order and emitted in that order.
         */
        private List<Conditional> conditions = new ArrayList<Conditional>();
        private String targetGroupUri;
        private String targetGroupTitle;
        
        public Conditions()
        {
            // An attribute-less group is not negated and joins its children with AND.
            this.negate = false;
            this.operator = "AND";
        }

        public void setTargetGroupUri(String uri)
        {
            this.targetGroupUri = uri;
        }

        public void setTargetGroupTitle(String title)
        {
            this.targetGroupTitle = title;
        }

        public void addConditions(Conditions conditions)
        {
            this.conditions.add(conditions);
        }

        public void addCondition(Condition condition)
        {
            this.conditions.add(condition);
        }

        public List getConditions()
        {
            return conditions;
        }

        protected void toString(TransformContext context, OutputDocument output, StringBuffer res)
        {
            // Children a, b, c under OR, negated, give NEG (a OP b OP c), where NEG and OP come
            // from the generator; a child that writes nothing is left out with its operator. An
            // empty group that is not negated appends nothing.
            Iterator itConditions = conditions.iterator();
            if (itConditions.hasNext())
            {
                if (isNegated())
                {
                	res.append( CodeGeneratorFactory.getGenerator( context, output ).getNegationSymbol() ).append( " " );
                }
                
                res.append("(");
                int start = res.length();
                while (itConditions.hasNext())
                {
                    Conditional conditional = (Conditional) itConditions.next();
                    int before = res.length();
                    if (before > start)
                    {
                        // The operator is placed only between children that write something.
                        res.append(" ").append( CodeGeneratorFactory.getGenerator( context, output ).convertTargetGroupOperator( getOperator() ) ).append(" ");
                    }
                    int childStart = res.length();
                    conditional.toString( context, output, res );
                    if (res.length() == childStart)
                    {
                        res.setLength(before);
                    }
                }
                res.append(")");
            }
            else
            {
                // a negated empty group becomes an always-false expression instead of NOT around empty brackets
                if (isNegated())
                {
                    res.append("(").append( CodeGeneratorFactory.getGenerator( context, output ).getAlwaysFalseExpression() ).append(")");
                }
            }
            
        }
        
        /**
         * Convenience form that renders into a fresh buffer.
         */
        public String toString(TransformContext context, OutputDocument output)
        {
            StringBuffer res = new StringBuffer();
            toString(context, output, res);
            return res.toString();
        }
    }
    
    /**
     * Root group with the default AND. Every top-level Conditions added to the tag is therefore
     * ANDed together.
     */
    protected Conditions conditions = new Conditions();


    public TargetGroupTagHandler()
    {
    }
    
    public int doStartTag(Tag currentTag, StringBuffer currentTagTempBuffer,
            TransformContext transformParams, OutputDocument output)
    {
        // Nothing is generated at start; the body accumulates in the buffer and is wrapped in
        // doEndTag.
        return Tag.CONTINUE_TAG_EVALUATION;
    }

    public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
            TransformContext transformParams, OutputDocument output) throws TCDLTransformerException
    {
        // The whole condition tree and the body text are handed to the generator, whose result
        // replaces the body.
        return CodeGeneratorFactory.getGenerator( transformParams, output ).generateTargetGroupIf( conditions, currentTagTempBuffer.toString() );
    }
    
    public void addConditions(Conditions conditions)
    {
        this.conditions.addConditions(conditions);
    }

    /**
     * Returns a new group that is not attached to the tree; only addConditions attaches one.
     */
    public Conditions createConditions()
    {
        return new Conditions();
    }

    public boolean requiresCodeBlock( TransformContext context, OutputDocument output, Tag currentTag )
    {
        return CodeGeneratorFactory.getGenerator( context, output ).requiresCodeBlocks( currentTag );
    }
    
    /**
     * a condition name holds only element data, which is used here as its name
     */
    public static class ConditionName
    {
        /**
         * Defaults to "", so getValue returns null only after setElementData(null).
         */
        String value = "";

        public void setElementData(String value)
        {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
    }

    /**
     * a condition value holds only element data, which is used here as its value
     */
    public static class ConditionValue
    {
        String value = "";

        public void setElementData(String value)
        {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
    }
}
