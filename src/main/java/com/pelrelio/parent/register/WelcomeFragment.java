/*
 * One welcome page that inflates the layout id given in its arguments and, when that layout has
 * the welcomeBase ScrollView, tells a BottomListener whether the end of the content is in view.
 * The scroll listener is added in onResume and removed in onPause, and reports only while the
 * fragment is resumed. It reports whenever the at-bottom state changes, and on every scroll event
 * while notifyAlways is true, which onResume sets.
 */
package com.pelrelio.parent.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.ontab.R;

public class WelcomeFragment extends Fragment {


    private ScrollView scrollView = null;
    private boolean wasAtBottom = false;
    private BottomListener bottomListener = null;
    /**
     * Guards the scroll callback so a paused page never reports.
     */
    private boolean resumed = false;

    private boolean notifyAlways = true;

    private ViewGroup rootView = null;

    private TextView mailSendText = null;


    /**
     * Layout and tag go into the arguments Bundle, which survives fragment recreation, rather than
     * into fields.
     */
    public static WelcomeFragment newInstance(int layout, int tagid) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("layoutid", layout);
        args.putInt("tagid", tagid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int layoutId = bundle.getInt("layoutid", -1);
        rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
        try {
            // A layout without this id leaves scrollView null, which turns off bottom reporting
            // for the page.
            scrollView = rootView.findViewById(R.id.welcomeBase);
        } catch (Exception e) {
            scrollView = null;
        }

        try {
            mailSendText = rootView.findViewById(R.id.txtMailSend);
        } catch (Exception e) {
            mailSendText = null;
        }


        return rootView;
    }


    public void setBottomListener(BottomListener listener) {
        this.bottomListener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        try {
            if (scrollView != null)
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        } catch (Exception e) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.notifyAlways = true;
        try {
            if (scrollView != null)
                scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        } catch (Exception e) {

        }
        resumed = true;
    }


    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            try {
                if (resumed) {
                    View view = scrollView.getChildAt(0);
                    // A 10-pixel margin counts nearly-at-end as at the end: child bottom 1500
                    // gives 1490, and height 800 plus scroll 700 gives 1500, so 1490 <= 1500 is at
                    // bottom.
                    int contentBottom = (view.getBottom() - 10);
                    int visibleBottom = scrollView.getHeight() + scrollView.getScrollY();
                    boolean atBottom = (contentBottom <= visibleBottom);
                    if (bottomListener != null && (notifyAlways || atBottom != wasAtBottom)) {
                        bottomListener.onBottomChanged(atBottom);
                    }
                    // Tracked even with no listener, so the first listener call after one is set
                    // compares against the current state.
                    wasAtBottom = atBottom;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Does nothing on pages whose layout has no txtMailSend view.
     */
    public void setMailSendVisible(boolean visible) {
        if (mailSendText != null) {
            mailSendText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
