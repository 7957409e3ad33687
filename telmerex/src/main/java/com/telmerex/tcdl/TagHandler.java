package com.telmerex.tcdl;

/**
 * Tag handlers implementing this interface can be performed on the Tag
 * they wrap.
 *
 */
public interface TagHandler extends TagHandlerBase {

}
