/*
 * Serializable value holding one widget row's item data; every field is public and is set by the
 * single constructor.
 */
package com.ixlenor.listok.widget.model;

import java.io.Serializable;

/**
 * One row of the widget's list, saved with the others as widgetData<id> between updates.
 */
public final class WidgetListItem implements Serializable {
    public String key;
    public String name;
    public String descr;
    public double price;
    public double amount;
    public String unit;
    public boolean bought;
    public String boughtBy;
    public int color;
    public String currency;

    public WidgetListItem(String key, String name, String descr, double price, double amount, String unit,
                          boolean bought, String boughtBy, int color, String currency) {
        this.key = key;
        this.name = name;
        this.descr = descr;
        this.price = price;
        this.amount = amount;
        this.unit = unit;
        this.bought = bought;
        this.boughtBy = boughtBy;
        this.color = color;
        this.currency = currency;
    }

    /**
     * The row id that the widget host keeps across refreshes.
     */
    @Override
    public int hashCode() {
        // Only key feeds the hash, so items with the same key hash alike whatever their other
        // fields hold, and a null key makes this throw.
        return key.hashCode();
    }
}
