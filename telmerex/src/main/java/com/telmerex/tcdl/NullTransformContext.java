/*
 * Stands in as the context above a root TransformContext: it reports itself as root with no
 * enclosing context, answers value lookups with the caller's default, and rejects writes. Every
 * setter throws UnsupportedOperationException through one shared helper, so code can walk up a
 * context chain without null checks as long as it only reads.
 */
package com.telmerex.tcdl;

/** 
 * Null transform context used solely as a reference singleton to avoid null 
 * reference exceptions when there's no parent TransformContext (e.g. Root TransformContext)
 * 
 */
class NullTransformContext extends TransformContext {
    
    NullTransformContext() {
        super("","");        
    }
    
    @Override
    public TransformContext getEnclosingContext() {
        // Null marks the top of the chain, and isRootContext returns true, so a walk upward stops
        // here.
        return null;
    }

    @Override
    public boolean isRootContext() {
        return true;
    }
    
    @Override
    public void set(String key, Object value) {
        throwsUnsupportedOperationException();
    }

    @Override
    public void setItemURI(String publTCMId) {
        throwsUnsupportedOperationException();
    }

    @Override
    public void setString(String key, String value) {
        throwsUnsupportedOperationException();
    }

    @Override
    public void setInt(String key, int value) {
        throwsUnsupportedOperationException();
    }

    @Override
    public void setBoolean(String key, boolean value) {
        throwsUnsupportedOperationException();
    }

    @Override
    public boolean contains(String string) {
        return false;
    }

    /**
     * Unlike the setters, removal is a silent no-op, since nothing is ever stored.
     */
    @Override
    public void remove(String key) {
        
    }

    @Override
    public String getString(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public int getInt(String name, int defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public Object get(String name, Object defaultValue) {
        return defaultValue;
    }

    /**
     * The bound V extends T lets the default itself be returned as the result type without a cast.
     */
    @Override
    public <K, T, V extends T > T getProperty(K name, V defaultValue) {
        return defaultValue;
    }

    @Override
    public TransformContext getGlobalContext() {
        // This lookup throws with its own message rather than the shared set-operation one,
        // because no global context exists to return.
        throw new UnsupportedOperationException("NullTransformContext does not have any global Context");
    }

    @Override
    public <K, V> void setProperty(K name, V value) {
        throwsUnsupportedOperationException();
    }

    /**
     * Throws UnsupportedOperationException exception with the set message
     */
    private void throwsUnsupportedOperationException() {
        throw new UnsupportedOperationException("Set operation is not supported in Root TransformContext");
    }
}
