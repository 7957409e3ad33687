package com.telmerex.tcdl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class is used as a holding place for the generated .NET / JSP page
 * and aims to ease the handling of insertion of page template definitions,
 * imports and tag library definitions.
 * 
 */
public class OutputDocument {
    //-------------------------------------------------------------------------
    
    public static class Bookmark {
        /**
         * Position is an offset into the body. Order breaks ties between bookmarks at the same
         * position and reflects creation order.
         */
        String  name;
        int     position;
        int     order;
        boolean requiresCodeBlock;
        
        public Bookmark(String name, int position, int order, boolean requiresCodeBlock) {
            this.name = name;
            this.position = position;
            this.order = order;
            this.requiresCodeBlock = requiresCodeBlock;
        }
        
        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }
        
        public int getOrder() {
            return order;
        }
        
        public boolean requiresCodeBlock() {
            return requiresCodeBlock;
        }
        
        /**
         * Shifts the bookmark by the given amount; updateBookmarks applies it before moving
         * relative bookmarks.
         */
        protected void increasePosition(int amount) {
            position += amount;
        }
    }
    
    //-------------------------------------------------------------------------
    
    private StringBuffer   body;                    // Provides the nuts and bolts of the document
    /**
     * One counter serves both setBookmark and ensureBookmark, so order values are unique across
     * all bookmarks of this document.
     */
    int                    markedPositionsCount;
    /**
     * markedPositions holds the bookmarks used for output. relativePositions holds those added by
     * setBookmark until updateBookmarks with topLevel moves them over.
     */
    private Map            markedPositions;
    private Map            relativePositions;
    /**
     * Maps a section name to a list of values in insertion order; a list may hold duplicates.
     */
    private Map            dependencies;            // Keep a track of page declarations etc

    public OutputDocument() {
        body = new StringBuffer();
        markedPositions = new HashMap();
        relativePositions = new HashMap();
        dependencies = new HashMap();
    }    
    
    //-------------------------------------------------------------------------
    
    private List getDependencyList(String section) {
        // Creates the list on first access, so even removeDependency leaves an empty entry for the
        // section.
        List result = (List) dependencies.get(section);
        if (result == null) {
            result = new ArrayList();
            dependencies.put(section, result);
        }
        return result;
    }
    
    /**
     * Adds a new dependency value to the specified section. Note that
     * this method will insert the value even if it's already present.
     * See also {@link #ensureDependency}
     * @param section dependency to be set
     * @param value Value to be added
     */
    public void addDependency(String section, String value) {
        List depends = getDependencyList(section);
        depends.add(value);
    }
    
    /**
     * Ensures that the value is added to the specified section only if 
     * it's not present already.
     * @param section dependency to be set
     * @param value Value to be ensured
     */
    public void ensureDependency(String section, String value) {
        List depends = getDependencyList(section);
        if (!depends.contains(value)) {
            depends.add(value);
        }        
    }
    
    /**
     * Removes the specified value from the specified section
     * @param section dependency to be changed
     * @param value Value to be removed
     */
    public void removeDependency(String section, String value) {
        List depends = getDependencyList(section);
        depends.remove(value);
    }
    
    /**
     * An unknown section yields an empty list, never null.
     */
    public List getDependencies(String section) {
        List result = (List) dependencies.get(section);
        if (result == null) result = Collections.EMPTY_LIST;
        // Return a read-only view so that callers cannot
        // inadvertently change the list
        return Collections.unmodifiableList(result);
    }
    
    protected Collection getDependencySections() {
        // Return a copy so that removing does not throw ConcurrentModificationException
        return new HashSet(dependencies.keySet());
    }

    //-------------------------------------------------------------------------
    
    protected void write(String data) {
        body.append(data);
    }

    public String getBody() {
        return body.toString();
    }
    
    /**
     * Records the current body length. The bookmark stays out of getBookmark and getBookmarks
     * until updateBookmarks with topLevel moves it into markedPositions.
     */
    public void setBookmark(String identifier, boolean requiresCodeBlock) {
        Bookmark bookmark = new Bookmark(identifier, body.length(), markedPositionsCount++, requiresCodeBlock);
        relativePositions.put(identifier, bookmark);
    }

    public Bookmark getBookmark(String identifier) {
        return (Bookmark) markedPositions.get(identifier);
    }

    /**
     * Returns true only when a new bookmark was added. An existing one keeps its position and
     * code-block flag.
     */
    public boolean ensureBookmark(String identifier, int position, boolean requiresCodeBlock) {
        boolean result = false;
        // Only add the bookmark if it is not present yet.
        if (!markedPositions.containsKey(identifier)) {
            // Add the object to the cache.
            Bookmark bookmark = new Bookmark(identifier, position, markedPositionsCount++, requiresCodeBlock);
            markedPositions.put(identifier, bookmark);
            result = true;
        }
        // Return true if the object has been inserted or false if it was already
        // present.
        return result;
    }
    
    /**
     * Sorted by position, then by creation order. For example, two bookmarks at 0 with order 5 and
     * 2 come out 2, then 5.
     */
    public List getBookmarks() {
        List result = new ArrayList(markedPositions.values());
        Collections.sort(result, new Comparator() {
            public int compare(Object o1, Object o2) {
                Bookmark o1Pos = (Bookmark) o1;
                Bookmark o2Pos = (Bookmark) o2;
                int difference = o1Pos.position-o2Pos.position;
                return (difference == 0)
                    ? o1Pos.order-o2Pos.order
                    : difference;
            }
        });
        return result;
    }
    
    /**
     * With topLevel, relative bookmarks are shifted and moved into markedPositions, replacing any
     * of the same name, and relativePositions starts over. Otherwise they are shifted in place,
     * iterating over a copy.
     */
    protected void updateBookmarks(int offsetAmount, boolean topLevel) {
        /* If not within a nested context, just use the same one. */

        Map source = topLevel ? relativePositions : new HashMap(relativePositions);
        Map target = topLevel ? markedPositions : relativePositions;
        
        for (Object item : source.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            
            ((Bookmark)entry.getValue()).increasePosition(offsetAmount);
            target.put(entry.getKey(), entry.getValue());
        }
        
        if (topLevel) {
            relativePositions = new HashMap();
        }
    }
    
    /**
     * Outputs document content.
     * @param printer
     * @throws java.io.IOException
     */
    protected void writeDocumentTo(OutputStream printer) throws IOException {
        // Dump the sections, the bookmarks with an excerpt around them and the body
        PrintStream p = new PrintStream(printer);
        p.println("Sections");
        for (Object item : dependencies.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            p.println("\t" + entry.getKey());
            for (Object value : (List)entry.getValue()) {
                p.println("\t\t" + value);
            }            
        }
        String theBody = getBody();
        p.println("Position Markers");
        for (Object item : getBookmarks()) {
            Bookmark bookmark = (Bookmark) item;
            
            int position  = bookmark.position;
            // Keep the excerpt within the body bounds
            int split = Math.max(0, Math.min(position, theBody.length()));
            
            // Shows up to 40 characters either side, with * at the bookmark. For example, position
            // 100 shows 60 to 99, then *, then 100 to 139.
            String excerpt  = theBody.substring(Math.max(0, split-40), split)
                              + "*" + theBody.substring(split, Math.min(theBody.length(), split+40));    
            p.println("\t" + bookmark.getName() + " at pos " + position + "\r\n\t" + excerpt);
        }
        p.println("Body");
        p.println(theBody);
    }

    //-------------------------------------------------------------------------
}
