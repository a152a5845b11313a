package com.pelrelio.sync;

import java.io.Serializable;
import java.util.HashMap;

/**
 * one settings category of the shared "zc" node, with its name per locale code
 */
public class SettingsCategory implements Serializable {
    public String name;
    public HashMap<String, String> locales = new HashMap<String, String>();

    public SettingsCategory(String name) {
        this.name = name;
    }
}
