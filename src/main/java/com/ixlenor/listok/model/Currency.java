package com.ixlenor.listok.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase currency record under userCurrency/<email>, e.g. "€".
 */
public class Currency {

    private String name;

    @SuppressWarnings("UnusedDeclaration")
    public Currency() {
    }

    public Currency(String name) {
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
