package com.elvenor.advlib.__remote__.core.proto.universe;

/**
 * An ad material; its search id ties the reports about it together.
 */
public class MaterialImpl {
    /**
     * Set once at construction and never changed.
     */
    private final String searchID;

    public MaterialImpl(String searchID) {
        this.searchID = searchID;
    }

    public String getSearchID() {
        return searchID;
    }
}
