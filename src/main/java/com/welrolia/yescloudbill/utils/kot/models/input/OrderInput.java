/*
 * Order data for Gson: id, bearer, chair number and items, where each item gives an id and a
 * quantity written as qty.
 */
package com.welrolia.yescloudbill.utils.kot.models.input;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderInput {
    @Expose
    public int id;
    @Expose
    public String bearer;
    @Expose
    public int chair;
    @Expose
    public List<Item> items;

    public static class Item {
        @Expose
        public int id;
        @Expose
        @SerializedName("qty")
        public int quantity;
    }
}
