/*
 * Wraps a KotOrder that Gson maps to and from a JSON data field.
 */
package com.welrolia.yescloudbill.utils.kot.models.output;

import com.google.gson.annotations.Expose;
import com.welrolia.yescloudbill.utils.kot.models.KotOrder;

public class OrderKotResponse {
    @Expose
    public KotOrder data;
}
