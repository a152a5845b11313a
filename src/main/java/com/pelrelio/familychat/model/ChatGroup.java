package com.pelrelio.familychat.model;

import java.util.ArrayList;

/**
 * One room of the chat as the signed-in user sees it: a direct room has the other member's uid as
 * its id, a group its own id; name is the name this user's copy of the room carries.
 */
public class ChatGroup {
    public String id;
    public String name;
    public ArrayList<String> members = new ArrayList<>();

    public ChatGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
