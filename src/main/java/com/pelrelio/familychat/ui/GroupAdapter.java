/*
 * Binds each ChatGroup in the shared list to a row. The room's name and the names of its other
 * members come from ChatDatabase, and the avatar comes from AvatarCache, rounded by ImageUtils. A
 * tap opens the room in MainChatActivity. Then, if FriendChatService has an instance and the
 * fragment holds a non-empty query, the tap sends that text into the room and clears the query.
 */
package com.pelrelio.familychat.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.crypto.ImageUtils;
import com.pelrelio.familychat.model.ChatGroup;
import com.pelrelio.familychat.service.AvatarCache;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.ontab.R;
import com.pelrelio.sync.SessionStore;

import java.util.ArrayList;

/**
 * The rows of the group list: the room's avatar, name and other members. A tap opens the room,
 * and a text shared into the chat while the list was on screen (the fragment's query) is sent
 * into it.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupHolder> {
    private final MainChatActivity main;
    /**
     * Held as passed, not copied, so getItemCount and binding read whatever the caller's list
     * holds at that moment.
     */
    private final ArrayList<ChatGroup> groups;
    /**
     * Read and written on each tap, because its query field holds the text still waiting to be
     * sent.
     */
    private final ChatGroupFragment fragment;

    static class GroupHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView members;

        GroupHolder(View v) {
            super(v);
            avatar = v.findViewById(R.id.img_group);
            name = v.findViewById(R.id.tv_group_name);
            members = v.findViewById(R.id.tv_group_members);
        }
    }

    public GroupAdapter(MainChatActivity main, ArrayList<ChatGroup> groups, ChatGroupFragment fragment) {
        this.main = main;
        this.groups = groups;
        this.fragment = fragment;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        final ChatGroup group = groups.get(position);
        ChatDatabase db = ChatDatabase.getInstance(main);
        final String name = db.getGroupName(group.id);
        ArrayList<String> others = new ArrayList<>();
        // Skips the member whose id equals the session's own id and any member whose stored name
        // is empty. For example, members self, B named "Ana" and C named "" give the line "Ana".
        for (String member : db.getRoomMembers(group.id))
            if (!member.equals(SessionStore.getUserId()) && !db.getUserName(member).equals(""))
                others.add(db.getUserName(member));
        holder.name.setText(name);
        holder.members.setText(TextUtils.join(", ", others));
        Drawable d = AvatarCache.loadAvatarDrawable(main, group.id, false);
        // Only a BitmapDrawable yields a bitmap directly. Any other drawable, or null, falls back
        // to the vacio resource, so a room without a bitmap avatar still gets a picture to round.
        Bitmap avatar = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : BitmapFactory.decodeResource(main.getResources(), R.drawable.vacio);
        holder.avatar.setImageBitmap(ImageUtils.toRounded(main, avatar));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room opens before anything is sent. The query is cleared right after
                // sending, so a second tap, here or on another row, does not send the same text
                // again.
                main.openChatRoom(group.id, name);
                FriendChatService svc = FriendChatService.getInstance(main);
                if (svc != null && !fragment.query.equals("")) {
                    svc.sendMessage(group.id, fragment.query);
                    fragment.query = "";
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
