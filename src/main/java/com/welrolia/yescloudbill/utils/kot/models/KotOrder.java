/*
 * Holds one order as Gson maps it to and from JSON: the @Expose fields carry the chair model,
 * bearer, total, table, items, completed flag and id, while the timestamps, the int chair and the
 * sent-to-server flag carry no @Expose. setCreatedAt stamps both times with the current moment,
 * and setUpdatedAt refreshes only the update time. Calling setUpdatedAt without setCreatedAt
 * leaves createdAt null.
 */
package com.welrolia.yescloudbill.utils.kot.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class KotOrder {
    private Date createdAt, updatedAt;
    private int chair;
    private boolean sentToServer;

    /**
     * Uses the JSON name chair, the same name the int chair field would take, so only one of the
     * two may be mapped.
     */
    @Expose
    @SerializedName("chair")
    public Chair chairModel;

    @Expose
    private String bearer;

    @Expose
    private float total;

    @Expose
    private Table table;

    @Expose
    private List<KotOrderItem> items;

    @Expose
    private boolean completed;

    /**
     * Read from the JSON key id, and kept as a primitive long, so it is 0 until set.
     */
    @Expose
    @SerializedName("id")
    private long modelId;

    public List<KotOrderItem> getOrderItems() {
        return Collections.emptyList();
    }

    public void setItems(List<KotOrderItem> items) {
        this.items = items;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }


    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }



    public String getBearer() {
        return bearer;
    }

    public void setBearer(String bearer) {
        this.bearer = bearer;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public int getChair() {
        return chair;
    }

    public void setChair(int chair) {
        this.chair = chair;
    }

    public Chair getChairModel() {
        return chairModel;
    }

    public void setChairModel(Chair chairModel) {
        this.chairModel = chairModel;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Also stamps updatedAt, so both times are set together.
     */
    public void setCreatedAt() {
        this.createdAt = new Date();
        setUpdatedAt();
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt() {
        this.updatedAt = new Date();
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

}
