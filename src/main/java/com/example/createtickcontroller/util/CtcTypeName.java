package com.example.createtickcontroller.util;

/** Expose un nom de type. */
public interface CtcTypeName {
    /**
     * Returns the type name this object exposes.
     */
    String createTickController$typeName();
}
