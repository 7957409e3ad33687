/*
 * Base for transformers that rewrite text containing TCDL tags. startProcessingItem walks the tags
 * in order of start offset and copies the text between them, replacing each top-level tag with
 * what the subclass's getContentsFromTag returns. getFullContentsFromTag is a helper that gathers
 * a tag's inner text, including its transformed children, stores that text on the tag and then
 * calls transformTag. Subclasses supply the tag, header and footer transformations.
 */
package com.telmerex.transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTransformer implements Transformer {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractTransformer.class);

	/**
	 * tagMap must map Integer start offsets to TCDLTag, and TreeMap iteration gives them in
	 * ascending order. A tag that starts before startIndex lies inside a tag already handled and
	 * is skipped. Example: on a 30-character item with tags at 5 (ending 20) and at 10 (ending
	 * 15), text 0–5 is copied, tag 5 is replaced, tag 10 is skipped because 10 < 20, and text
	 * 20–30 is appended.
	 */
	public StringBuffer startProcessingItem (String item, TreeMap tagMap, TransformContext context) {
		Set tags = tagMap.entrySet();
		Iterator tagIterator = tags.iterator();
		StringBuffer transformedItem = new StringBuffer();
		int startIndex = 0;
		while (tagIterator.hasNext()) {
			Map.Entry currentTagEntry = (Map.Entry) tagIterator.next();
			Integer startIndexOfCurrentTag = (Integer) currentTagEntry.getKey();

			if (startIndexOfCurrentTag.intValue() >= startIndex) {
				transformedItem.append(item.substring(startIndex,
						startIndexOfCurrentTag.intValue()));
				TCDLTag currentTag = (TCDLTag) currentTagEntry.getValue();
				StringBuffer contents = getContentsFromTag(currentTag, item, context);
				transformedItem.append(contents);
				startIndex = currentTag.endTagEndIndex();
			}

		}
		// With no tags, startIndex is still 0 and the item is copied whole; otherwise only the
		// text after the last handled tag is copied.
		if (startIndex == 0) {
			transformedItem.append(item);
		} else {
			transformedItem.append(item.substring(startIndex));
		}
		return transformedItem;
	}

	public abstract String transformTag (TCDLTag currentTag, TransformContext context);

	public abstract StringBuffer getContentsFromTag (TCDLTag currentTag, String item, TransformContext context);

	public abstract StringBuffer transformHeader (StringBuffer header);

	public abstract StringBuffer transformFooter (StringBuffer item);

	/**
	 * This is a convenience method which collects the contents of the
	 * current tag, including the content of any child tags, stores them
	 * on the tag and returns the transformed tag.
	 * 
	 * @return A StringBuffer containing the transformed current tag
	 */
	protected StringBuffer getFullContentsFromTag (TCDLTag currentTag, String item, TransformContext context) {
		StringBuffer output = new StringBuffer();
		StringBuffer contents = new StringBuffer();
		// startIndex marks the offset just past the last consumed piece, starting right after the
		// opening tag.
		int startIndex = currentTag.startTagEndIndex();
		LOG.debug("Current tag is {}.", currentTag.getName());
		LOG.debug("Start index is {}, end index is {}.", currentTag
				.startTagEndIndex(), currentTag.endTagStartIndex() );
		
		// Anything other than a start tag yields an empty buffer. A tag whose isClosedTag is true
		// goes to transformTag without its contents being set here.
		if (currentTag.isStartTag()) {

			if (!currentTag.isClosedTag()) {
				if (currentTag.hasChildren()) {
					ArrayList children = currentTag.children();
					Iterator childrenIterator = children.iterator();
					while (childrenIterator.hasNext()) {
						TCDLTag child = (TCDLTag) childrenIterator.next();
						LOG.debug("Child tag is {}.", child.getName());
						LOG.debug("Found contents {} so far.", contents.toString());

						// The text from the previous position up to the child's opening tag is
						// copied. A child that is not a start tag adds nothing but still moves
						// startIndex to its end.
						if (child.isStartTag()) {
							LOG.debug(
									"Current start index value is " + startIndex + 
									", start index of child start tag is " + child.startTagStartIndex() + 
									" start index of child end tag is " + child.endTagEndIndex());
							String contentString = item.substring(startIndex, child.startTagStartIndex());
							contents.append(contentString);
						
							if (!child.isClosedTag()) {
								// Open children go back through getContentsFromTag, so the
								// subclass decides how nesting is handled; closed children are
								// transformed directly.
								StringBuffer childString = getContentsFromTag(child, item, context);
								contents.append(childString);
							} else {
								contents.append(transformTag(child, context));
							}
							
							LOG.debug("Start index is {}, end child.endtagindex is {}.", startIndex,
									child.endTagEndIndex());
						}
						startIndex = child.endTagEndIndex();
					}
					// After the last child, the text up to the parent's closing tag is appended.
					// Example: if the parent's start tag ends at 10, one child spans 15–25 and the
					// closing tag starts at 30, the contents are item[10,15), then the transformed
					// child, then item[25,30).
					contents.append(item.substring(startIndex,
							currentTag.endTagStartIndex()));
					currentTag.setContents(contents.toString());
				} else {
					contents = new StringBuffer(item.substring(currentTag
							.startTagEndIndex(), currentTag.endTagStartIndex()));
					currentTag.setContents(contents.toString());
				}
			}

			// transformTag reads the contents stored above, so setContents must run before this
			// call.
			output = new StringBuffer(transformTag(currentTag, context));

			LOG.debug("Tag contents are {}.", currentTag.getContents());
			LOG.debug("Transformed tag is {}." ,output.toString());
		}

		return output;
	}

}
