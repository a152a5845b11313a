/*
 * Lists the family members the chat service reports, each by chat name or, failing that, by the
 * family list's name or mail, and opens the direct room of a tapped member in the activity. The
 * member list and the name list are rebuilt together on every reload, so a list position picks the
 * same member in both. A reload runs when the view is built, on resume and on each onDone,
 * including the one the service sends after the family is asked for again.
 */
package com.pelrelio.familychat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.service.ActionListener;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.ontab.R;
import com.pelrelio.sync.ParentData;

import java.util.ArrayList;

/**
 * The family members the chat service knows (the other parents of the linked children); a tap
 * opens the direct room with that member.
 */
public class FriendsFragment extends BaseChatFragment implements ActionListener {
    /**
     * Kept in the same order as names, so position i of the list view is friends.get(i).
     */
    private ArrayList<ParentData> friends = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_fragment_friends, container, false);
        ListView list = root.findViewById(R.id.listFriends);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendChatService svc = FriendChatService.getInstance(getContext());
                if (svc != null) {
                    // openRoom returns the friend's uid as the room id and writes the room to both
                    // users' nodes only when this device has no name for that room yet. The shown
                    // name becomes the room title.
                    String name = names.get(position);
                    ((MainChatActivity) getActivity()).openChatRoom(svc.openRoom(friends.get(position).uid, name), name);
                }
            }
        });
        reloadMessages();
        return root;
    }

    /** a member's chat name, else the name or mail the family list gives */
    private String nameOf(ChatDatabase db, ParentData p) {
        String name = db.getUserName(p.uid);
        // Example: with no stored chat name and a null or empty family-list name, the mail is
        // shown.
        if (name.equals(""))
            name = p.name == null || p.name.equals("") ? p.email : p.name;
        return name;
    }

    @Override
    public void reloadMessages() {
        FriendChatService svc = FriendChatService.getInstance(getContext());
        // There is nothing to show before the view exists or while no service runs, so the old
        // names stay.
        if (adapter == null || svc == null)
            return;
        ChatDatabase db = ChatDatabase.getInstance(getContext());
        friends = svc.getFriends();
        names.clear();
        for (ParentData p : friends)
            names.add(nameOf(db, p));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MainChatActivity main = (MainChatActivity) getActivity();
            main.setSubTitle("");
            main.setTitle(getString(R.string.chat_family));
            FriendChatService svc = FriendChatService.getInstance(getContext());
            if (svc != null) {
                svc.addListener(this, "");
                // Asks again for the parents of each linked child; the onDone that follows reloads
                // this list.
                svc.loadFamily();
            }
            reloadMessages();
        } catch (Exception e) {
        }
    }

    /**
     * New messages do not change the list of members.
     */
    @Override
    public void onItem(String roomId) {
    }

    @Override
    public void onDone() {
        reloadMessages();
    }
}
