/*
 * Shows one room's messages as lines and sends typed text to that room through the chat service.
 * Each reload rebuilds the lines from ChatDatabase. While the page is resumed it is registered
 * with the service under its room id, and onItem and onDone reload it. A sent message therefore
 * shows only after its copy is read back into the database.
 */
package com.pelrelio.familychat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.service.ActionListener;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.ontab.R;

import java.util.ArrayList;

/**
 * The open room: its messages, oldest first, and a field to send one. MainChatActivity opens a
 * room with openRoom; until then the room id is "".
 */
public class ChatFragment extends BaseChatFragment implements ActionListener {
    private String roomId = "";
    private String roomName = "";
    /**
     * The adapter's backing list: it is changed in place and then the adapter is notified, and it
     * is never replaced.
     */
    private final ArrayList<String> lines = new ArrayList<>();
    private ArrayAdapter<String> adapter = null;
    private ListView messageList;
    private EditText messageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_fragment_room, container, false);
        messageList = root.findViewById(R.id.listMessages);
        messageText = root.findViewById(R.id.edit_message);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines);
        messageList.setAdapter(adapter);
        root.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(messageText.getText().toString());
                // The field is cleared even when nothing was sent.
                messageText.setText("");
            }
        });
        reloadMessages();
        return root;
    }

    public String getRoomId() {
        return roomId;
    }

    public void openRoom(String roomId, String roomName) {
        this.roomId = roomId;
        this.roomName = roomName;
        reloadMessages();
    }

    /** sends the text into the open room; blank text or no room sends nothing */
    @Override
    public void sendMessage(String text) {
        FriendChatService svc = FriendChatService.getInstance(getContext());
        // The service is null when no one is signed in; text of only whitespace is dropped, and
        // other text is sent untrimmed.
        if (svc != null && !roomId.equals("") && !text.trim().equals(""))
            svc.sendMessage(roomId, text);
    }

    @Override
    public void reloadMessages() {
        // openRoom and listener calls can arrive before onCreateView or after the fragment has
        // left its activity.
        if (adapter == null || getContext() == null)
            return;
        ChatDatabase db = ChatDatabase.getInstance(getContext());
        lines.clear();
        for (ChatDatabase.Message m : db.getMessages(roomId)) {
            String name = db.getUserName(m.sender);
            // A sender without a stored name shows the bare text; otherwise the line reads "name:
            // text".
            lines.add(name.equals("") ? m.text : name + ": " + m.text);
        }
        adapter.notifyDataSetChanged();
        messageList.setSelection(lines.size() - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((MainChatActivity) getActivity()).setTitle(roomName);
            FriendChatService svc = FriendChatService.getInstance(getContext());
            // Registering again replaces this listener's room key with the room that is open now.
            if (svc != null)
                svc.addListener(this, roomId);
            // onPause clears it, so it names this room only while the page is resumed.
            FriendChatService.setActiveChat(roomId);
            reloadMessages();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FriendChatService.setActiveChat(null);
    }

    @Override
    public void onItem(String roomId) {
        // This check is needed because a page registered with "" before openRoom hears about every
        // room.
        if (roomId.equals(this.roomId))
            reloadMessages();
    }

    @Override
    public void onDone() {
        reloadMessages();
    }
}
