package com.pelrelio.sync;

import com.google.gson.annotations.Expose;

/**
 * one parent of a child as list_parents reports it; admin is 1 for the child's administrator
 */
public class ParentData {
    @Expose
    public String uid;
    @Expose
    public String name;
    @Expose
    public String email;
    @Expose
    public int admin;
}
