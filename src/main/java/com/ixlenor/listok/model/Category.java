/*
 * Shop category record for the Firebase database, with a name, a color int and a position map.
 * Firebase fills it through the no-argument constructor and getters, toMap gives the fields for
 * writing, and the key is set separately and is the only input to hashCode.
 */
package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class Category {

    /**
     * Database key of the node; not included in toMap.
     */
    public String key;
    private String catName;
    private int catColor;
    private HashMap<String, Object> position;

    @SuppressWarnings("UnusedDeclaration")
    public Category() {
    }

    public Category(String catName, int catColor, HashMap<String, Object> position) {
        this.catName = catName;
        this.catColor = catColor;
        this.position = position;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("catName", catName);
        result.put("catColor", catColor);
        result.put("position", position);
        return result;
    }

    public String getCatName() {
        return catName;
    }

    public int getCatColor() {
        return catColor;
    }

    public HashMap<String, Object> getPosition() {
        return position;
    }

    /**
     * Two categories with the same key hash alike regardless of the other fields; a null key
     * hashes to 159.
     */
    public int hashCode() {
        int result = 3;
        result = 53 * result + (key != null ? key.hashCode() : 0);
        return result;
    }
}
