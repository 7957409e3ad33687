package com.telmerex.tcdl.renderer;

import com.telmerex.personalization.CustomerCharacteristics;
import com.telmerex.personalization.TrackingKeys;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.tags.TargetGroupTagHandler;
import com.telmerex.transformer.TCDLTransformerException;

import java.math.BigDecimal;

/**
 * Renders a target group: its conditions are evaluated against the visitor's tracking keys and
 * customer characteristics, and the body is written only when they hold. The operators are the
 * ones the code generators convert: AND (any other group operator means OR), the numeric
 * &lt;, &gt;, &lt;&gt; and =, and the text operators contains, startswith, equals and endswith.
 */
public class TargetGroupTagRenderer extends TargetGroupTagHandler
{
	@Override
	public String doEndTag(Tag currentTag, StringBuffer currentTagTempBuffer,
			TransformContext transformParams, OutputDocument output) throws TCDLTransformerException
	{
		return matches( conditions ) ? currentTagTempBuffer.toString() : "";
	}

	@Override
	public boolean requiresCodeBlock(TransformContext context, OutputDocument output, Tag currentTag)
	{
		return false;
	}

	/**
	 * An empty group holds; a negated one does not.
	 */
	private boolean matches(Conditional conditional) throws TCDLTransformerException
	{
		boolean result = true;
		if ( conditional instanceof Conditions )
		{
			boolean and = "AND".equals( conditional.getOperator() );
			for ( Object child : ( (Conditions) conditional ).getConditions() )
			{
				result = matches( (Conditional) child );
				if ( result != and )
				{
					break;
				}
			}
		}
		else
		{
			result = matches( (Condition) conditional );
		}
		return result != conditional.isNegated();
	}

	private boolean matches(Condition condition) throws TCDLTransformerException
	{
		String actual = "TrackingKey".equals( condition.getType() )
				? String.valueOf( new TrackingKeys().getKey( condition.getName() ) )
				: new CustomerCharacteristics().getValue( condition.getName() );
		String expected = condition.getValue();
		switch ( condition.getOperator() )
		{
			case "contains":
				return actual != null && actual.contains( expected );
			case "startswith":
				return actual != null && actual.startsWith( expected );
			case "equals":
				return expected.equals( actual );
			case "endswith":
				return actual != null && actual.endsWith( expected );
			case "<":
				return compare( actual, expected ) < 0;
			case ">":
				return compare( actual, expected ) > 0;
			case "<>":
				return compare( actual, expected ) != 0;
			case "=":
				return compare( actual, expected ) == 0;
			default:
				throw new TCDLTransformerException( "Unknown target group operator " + condition.getOperator() );
		}
	}

	/**
	 * A missing or empty value counts as 0, as in the generated code.
	 */
	private int compare(String actual, String expected) throws TCDLTransformerException
	{
		try
		{
			return new BigDecimal( ( "0" + ( actual == null ? "" : actual.trim() ) ).replaceFirst( "^0-", "-0" ) ).compareTo( new BigDecimal( expected.trim() ) );
		}
		catch ( NumberFormatException e )
		{
			throw new TCDLTransformerException( "Not a numeric target group value: " + actual + " or " + expected, e );
		}
	}
}
