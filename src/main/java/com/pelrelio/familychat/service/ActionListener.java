package com.pelrelio.familychat.service;

/**
 * told by FriendChatService about changes of the chat; registered with the room it shows, "" for
 * the group list
 */
public interface ActionListener {
    /** the room got new messages */
    void onItem(String roomId);

    /** the chat's data was read again: rooms, names, family */
    void onDone();
}
