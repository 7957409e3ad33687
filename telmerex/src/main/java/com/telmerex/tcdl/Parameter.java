package com.telmerex.tcdl;

import com.telmerex.transformer.TCDLTransformerException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is a reflection helper class that allows the setting of a Java value object
 * on a TagLibraryObject using a determined method / function signature.
 * 
 */
class Parameter {
//-------------------------------------------------------------------------
    
    private final Object container;
    /**
     * Fixed at construction, so every associateParameterWithContainer call passes the same value.
     */
    private final Object valueObject;
    private final Method containerMethod;
    
//-------------------------------------------------------------------------
    
    Parameter(Object container, Method containerMethod, Object parameter) {
        this.container = container;
        this.containerMethod = containerMethod;
        this.valueObject = parameter;
    }
    
//-------------------------------------------------------------------------    
    
    /**
     * Use the saved method object to set the parameter on the container
     */
    void associateParameterWithContainer() throws TCDLTransformerException {
        // containerMethod must take a single argument that accepts valueObject. Access failures,
        // argument mismatches and exceptions thrown by the setter are all wrapped as
        // TCDLTransformerException.
        try {
            containerMethod.invoke(container, valueObject);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            throw new TCDLTransformerException("Unable to set parameter on object", e);
        }     
    }
    
    Object getValueObject() {
        return valueObject;
    }
}
