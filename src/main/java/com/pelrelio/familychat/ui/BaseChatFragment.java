package com.pelrelio.familychat.ui;

import androidx.fragment.app.Fragment;

import com.pelrelio.familychat.MainChatActivity;

/**
 * A page of MainChatActivity. The pager resumes only the page on screen, which then reports
 * itself as the activity's current page.
 */
public class BaseChatFragment extends Fragment {

    /** true while this page is the one on screen */
    public boolean isShowing() {
        return isResumed();
    }

    /** the text shared into the chat; the pages that can take it override this */
    public void sendMessage(String text) {
    }

    /** reads the page's data again */
    public void reloadMessages() {
    }

    /** refreshes the data from the server, then reloads the page */
    public void loadGroups() {
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((MainChatActivity) getActivity()).setCurrentFragment(this);
        } catch (Exception e) {
        }
    }
}
