package com.example.createtickcontroller.util;

/** Numéro de version, incrémenté par bump. */
public interface CtcVersioned {
    long createTickController$version();
    /**
     * Increases the value later returned by version.
     */
    void createTickController$bump();
}
