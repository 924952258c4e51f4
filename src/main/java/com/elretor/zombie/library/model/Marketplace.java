package com.elretor.zombie.library.model;

/**
 * Encapsulates the marketplace currently used for purchasing magazines.
 *
 */
public enum Marketplace {
    /**
     * Indicates Amazon marketplace
     */
    AMAZON,

    /**
     * Indicates Google marketplace
     */
    GOOGLE,

    /**
     * Indicates Samsung marketplace
     */
    SAMSUNG,

    /**
     * Indicates no marketplace or that no marketplace is available for purchases.
     */
    NONE
};
