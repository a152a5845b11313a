/*
 * Lists the chat groups held by the chat service, dropping any group whose stored name in the
 * local database is empty. The list is rebuilt by reloadMessages, which runs when the view is
 * built, after a pull-to-refresh contact sync succeeds, and whenever the service calls onItem or
 * onDone on this fragment as a listener. onResume registers the listener, marks the active chat
 * with an empty string and posts a delayed adapter refresh. onPause sets the active chat to null
 * and cancels the posted tasks.
 */
package com.pelrelio.familychat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ChatGroup;
import com.pelrelio.familychat.service.ActionListener;
import com.pelrelio.familychat.service.ChatCallback;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.ontab.R;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.pelrelio.sync.SyncManager;

import java.util.ArrayList;

/**
 * Shows the chat groups held by the chat service, keeping only those with a stored name in the
 * local database. The adapter is told as soon as the list is refilled; on resume a delayed task on
 * the handler tells it again.
 */
public class ChatGroupFragment extends BaseChatFragment implements SwipeRefreshLayout.OnRefreshListener, ActionListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The same list instance is handed to GroupAdapter, and reloadMessages clears and refills it
     * in place. Assigning a new list here would leave the adapter drawing the old one.
     */
    private ArrayList<ChatGroup> groups = new ArrayList<>();
    public GroupAdapter adapter = null;
    private final Handler handler = new Handler();
    /**
     * Holds the last text passed to sendMessage, which does nothing else with it.
     */
    public String query = "";

    /**
     * Reads the adapter field each time it runs, so the same task works whether reloadMessages
     * calls it directly or onResume posts it. The null check covers a run before onCreateView has
     * built the adapter.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            RecyclerView.Adapter adapt = adapter;
            if (adapt != null) {
                adapt.notifyDataSetChanged();
            }
        }
    };
    // Creates the sync instance when none exists yet.
    private Runnable ensureSyncTask = new Runnable() { @Override public void run() { try {
        if (SyncManager.getIfReady(getContext()) == null) {
            SyncManager.init(getContext());
        }
    } catch (Exception e) {} } };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chat_fragment_group, container, false);
        try {
            FriendChatService.getInstance(getContext());
            recyclerView = root.findViewById(R.id.recycleListGroup);
            swipeRefresh = root.findViewById(R.id.swipeRefreshLayout);
            swipeRefresh.setOnRefreshListener(this);
            // A span count of 1 makes the grid lay items out as a single-column list.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new GroupAdapter((MainChatActivity) getActivity(), groups,this);
            recyclerView.setAdapter(adapter);
            // Called after the adapter is set, so the refresh it runs finds a non-null adapter.
            reloadMessages();
            LovelyProgressDialog loadingDialog = new LovelyProgressDialog(getContext());
            loadingDialog.setCancelable(false);
            loadingDialog.setIcon(R.drawable.ic_dialog_delete_group);
            loadingDialog.setTitle("Deleting....");
            loadingDialog.setTopColorRes(R.color.colorAccent);
            LovelyProgressDialog loadingDialog2 = new LovelyProgressDialog(getContext());
            loadingDialog2.setCancelable(false);
            loadingDialog2.setIcon(R.drawable.ic_dialog_delete_group);
            loadingDialog2.setTitle("Group leaving....");
            loadingDialog2.setTopColorRes(R.color.colorAccent);
        } catch (Exception e) {}
        return root;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes through the activity's contact sync rather than reloading the list
        // directly.
        loadGroups();
    }

    @Override
    public void sendMessage(String text) {
        query = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadGroups() {
        try {
            MainChatActivity main = (MainChatActivity) getActivity();
            if (main != null) {
                main.startContactSync(new ChatCallback() {
                    @Override
                    public boolean onFailure() {
                        try {
                            swipeRefresh.setRefreshing(false);
                        } catch (Exception e) {}
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        try {
                            swipeRefresh.setRefreshing(false);
                            // The list is re-read only after a successful sync; on failure the
                            // spinner stops and the list stays as it was.
                            reloadMessages();
                        } catch (Exception e) {}
                    }
                });
            } else {
                // With no activity attached there is nothing to sync, so the spinner is stopped
                // here; otherwise it would keep spinning.
                swipeRefresh.setRefreshing(false);
            }
        } catch  (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            FriendChatService.setActiveChat(null);
            // Cancelling here stops the delayed refresh posted in onResume from firing while the
            // fragment is paused.
            handler.removeCallbacks(refreshTask);
            handler.removeCallbacks(ensureSyncTask);
        } catch (Exception e) {}
    }

    @Override
    public void onItem(String groupId) {
        try {
            // The group id is ignored; the whole list is rebuilt from the service.
            reloadMessages();
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MainChatActivity main = (MainChatActivity) getActivity();
            // If getActivity returns null this throws, the catch swallows it, and the rest of
            // onResume (delayed refresh, listener registration, active chat) is skipped.
            main.setSubTitle("");
            main.setTitle(getString(R.string.mensajes));
            main.updateMenuVisibility();
            new Handler();
            // Removing before posting leaves at most one pending refresh, even across repeated
            // resumes.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 500);
            FriendChatService svc = FriendChatService.getInstance(getContext());
            if (svc != null) { svc.addListener(this, ""); }
            // While the fragment is visible the active chat is the empty string; onPause sets it
            // back to null.
            FriendChatService.setActiveChat("");
        } catch (Exception e) {}
    }

    @Override
    public void reloadMessages() {
        try {
            ChatDatabase db = ChatDatabase.getInstance(getContext());
            FriendChatService svc = FriendChatService.getInstance(getContext());
            if (svc != null) {
                svc.addListener(this, "");
                ArrayList<ChatGroup> src = svc.getGroups();
                groups.clear();
                // Only groups that have a stored entry are shown.
                for (ChatGroup g : src) {
                    // If a lookup throws partway through, the catch leaves groups holding only the
                    // entries added so far, and the adapter is not told.
                    if (!db.getGroupName(g.id).equals("")) groups.add(g);
                }
                // A refresh is about to run right away, so any pending delayed one is redundant.
                // For example, if onResume posted the task and a reload happens 100 ms later, the
                // posted copy is cancelled and the adapter is told now.
                handler.removeCallbacks(refreshTask);
                refreshTask.run();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onDone() {
        // Completion of a service action rebuilds the list in the same way as onItem.
        reloadMessages();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Exceptions thrown by the superclass while handling a result are dropped.
        try { super.onActivityResult(requestCode, resultCode, intent); } catch (Exception e) {}
    }
}
