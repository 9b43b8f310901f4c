/*
 * Checks the equality of Product, Shop and ImageItem. Two objects are equal only when both carry
 * the same key, never while one key is still unset. An object is never equal to another type, such
 * as a String holding the same name. Shop and ImageItem are checked for the case of one unkeyed
 * and one keyed object.
 */
package com.ixlenor.listok;

import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Shop;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The model classes' equality by key, which list searches rest on. */
public class ModelTest extends AppTest {

    @Test
    public void itemsAreEqualByKeyAndUnequalToOtherTypesOrBeforeTheyHaveOne() {
        Product milk = new Product("Milk", "0", "kg");
        Product keyed = new Product("Milk", "0", "kg");
        keyed.key = "Milk";
        assertNotEquals(milk, keyed);
        assertNotEquals(keyed, "Milk");
        milk.key = "Milk";
        assertEquals(milk, keyed);

        Shop shop = new Shop("Market", 0);
        assertNotEquals(shop, "Market");
        Shop other = new Shop("Market", 0);
        other.key = "market";
        assertNotEquals(shop, other);

        ImageItem image = new ImageItem("milk.png");
        ImageItem keyedImage = new ImageItem("milk.png");
        keyedImage.key = "Milk";
        assertNotEquals(image, keyedImage);
    }
}
