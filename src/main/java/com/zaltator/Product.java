package com.zaltator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the Zaltator server describes it.
 */
public class Product
{
    public final String sku;
    public final String title;
    public final String description;
    public final String price;

    /**
     * Each field is required, and a missing one throws JSONException. The price stays the server's
     * string.
     */
    public Product(final JSONObject json) throws JSONException
    {
        sku = json.getString("sku");
        title = json.getString("title");
        description = json.getString("description");
        price = json.getString("price");
    }

    /**
     * The product of the given JSON, or null when there is none
     */
    public static Product fromJson(final JSONObject json) throws JSONException
    {
        // This lets an absent optJSONObject map straight to no product.
        return json == null ? null : new Product(json);
    }
}
