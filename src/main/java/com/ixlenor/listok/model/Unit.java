package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase unit record under userUnits/<email>/<language>, e.g. "kg".
 */
public class Unit {

    private String name;

    @SuppressWarnings("UnusedDeclaration")
    public Unit() {
    }

    public Unit(String name) {
        this.name = name;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", name);
        return result;
    }

    public String getName() {
        return name;
    }
}
