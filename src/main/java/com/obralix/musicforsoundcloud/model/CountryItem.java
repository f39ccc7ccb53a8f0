/*
 * Fields are set once in the constructor and only read afterwards; there are no setters.
 */
package com.obralix.musicforsoundcloud.model;

/**
 * One row of the country chooser: the shown name, the code sent to the server, and the flag.
 */
public class CountryItem {
    private String name;
    private String code;
    /**
     * An Android drawable resource id, not an image.
     */
    private int flagResource;

    public CountryItem(String name, String code, int flagResource) {
        this.name = name;
        this.code = code;
        this.flagResource = flagResource;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getFlagResource() {
        return flagResource;
    }
}
