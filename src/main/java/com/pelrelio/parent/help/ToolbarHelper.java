/*
 * Static helpers that build and update an activity's action bar and show transient UI on top of
 * it. The bar builders install a toolbar if one is given, then replace the title with a custom
 * horizontal layout holding a title TextView and a right-aligned info TextView. They return the
 * info view so callers can pass it to setStatusText, and fixToolbarWidth finds it again by its
 * resource id. showSnackbar keeps one shared snackbar in static fields and reuses it while it is
 * open, and showPopup places a HelpOverlay over the window. Most methods catch every exception and
 * return null or do nothing.
 */
package com.pelrelio.parent.help;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.DurationOptions;
import com.google.android.material.snackbar.Snackbar;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------

public class ToolbarHelper {

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public interface ToolbarCallback {
        /**
         * Called when the info text on the right of the bar is tapped.
         */
        public void onInfoClick();
        /**
         * Called when the title text is tapped.
         */
        public void onTitleClick();
    }

    /**
     * Set by the snackbar's onShown callback and cleared together with the snackbar field in
     * onDismissed.
     */
    private static boolean snackbarVisible = false;
    /**
     * At most one snackbar exists per activity; a new one is built only after onDismissed has
     * cleared this field, or for another activity.
     */
    private static Snackbar snackbar = null;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    static public int dpToPx(float dp,Context context){
        // applyDimension scales by the display density and the cast truncates: 5 dp at density 1.5
        // is 7.5, returned as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,context.getResources().getDisplayMetrics());
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public Drawable grayscale(Drawable realImage) {
        // Copying through the constant state and mutating gives a drawable with its own state, so
        // the filter does not tint other drawables loaded from the same resource. A drawable
        // without constant state throws here, and this method has no catch, so the exception
        // reaches the caller.
        Drawable mutableImage = realImage.getConstantState().newDrawable().mutate();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every color to its gray level and keeps alpha.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mutableImage.setColorFilter(filter);
        return mutableImage;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public TextView createTitleBar(final AppCompatActivity c, String name){
        try {
            // Needs an action bar already in place; without one the call throws and the method
            // returns null.
            c.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Sets only the light-status-bar flag, which asks for dark status bar icons and
            // replaces any other system UI flags on the decor view.
            c.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            final ActionBar actionBar = c.getSupportActionBar();
            TextView titleView = new TextView(c);
            ActionBar.LayoutParams viewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(viewParams);
            titleView.setText(name);
            titleView.setTextColor(c.getResources().getColor(R.color.deviceBarSelectedAndConnected));
            titleView.setGravity(Gravity.LEFT);
            // 30 dp converted with the system display density, e.g. 60 px at density 2.0.
            viewParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            // Set again because the margin changed after the params were first applied.
            titleView.setLayoutParams(viewParams);
            titleView.setTextSize(22);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTypeface(DurationOptions.getFont(c));
            // This replaces every display flag with custom-view only, which is why home-as-up is
            // enabled again two lines below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleView);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = c.getResources().getDrawable(R.drawable.ic_back2);
            // SRC_ATOP keeps the arrow's shape and paints it in the accent color.
            upArrow.setColorFilter(c.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
            return titleView;
        } catch (Exception ex) {
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public TextView buildToolbarBar(final Toolbar toolbar, final AppCompatActivity c, String title, final ToolbarCallback callback) {
        try {
            // The toolbar is optional; when null the activity's existing support action bar is
            // used, and if there is none the method returns null.
            if (toolbar!=null) {
                c.setSupportActionBar(toolbar);
                toolbar.setLayoutMode(Toolbar.LAYOUT_MODE_CLIP_BOUNDS);
                // Empty title so only the custom title view shows.
                toolbar.setTitle("");
            }

            final ActionBar actionBar = c.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Sets only the light-status-bar flag, replacing other system UI flags on the decor
            // view.
            c.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            LinearLayout barLayout = new LinearLayout(c);
            // Horizontal by default: the title takes its own width and the info view, added after
            // it, fills the space to its right.
            LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
            barLayout.setPadding(0, 0, 0, 0);
            barLayout.setLayoutParams(barLayoutParams);

            // Title

            final TextView titleView = new TextView(c);
            ActionBar.LayoutParams viewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            viewParams.rightMargin = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
            titleView.setId(R.id.bar_top_title);
            titleView.setLayoutParams(viewParams);
            titleView.setText(title);
            titleView.setTextColor(c.getResources().getColor(R.color.colorAccent));
            titleView.setGravity(Gravity.LEFT);
            titleView.setTextSize(22);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTypeface(DurationOptions.getFont(c));
            // Shows home and the custom view; this call resets the other flags, so home-as-up is
            // enabled again two lines below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            barLayout.addView(titleView);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = c.getResources().getDrawable(R.drawable.ic_back2);
            upArrow.setColorFilter(c.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

            // Info view on the right side

            final TextView infoView = new TextView(c);
            viewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            // fixToolbarWidth finds the info view through this id.
            infoView.setId(R.id.bar_top_infoview);
            infoView.setLayoutParams(viewParams);
            infoView.setTextColor(c.getResources().getColor(R.color.colorAccent));
            infoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            infoView.setTextSize(16);
            infoView.setMaxLines(1);
            // Ellipsizing at the start keeps the end of a long status text visible.
            infoView.setEllipsize(TextUtils.TruncateAt.START);
            infoView.setTypeface(ResourcesCompat.getFont(c, R.font.barlow_regular));
            infoView.setPadding(0, 0, dpToPx(5, c), 0);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the title handler, there is no try here, so an exception from
                    // onInfoClick, or a null callback, reaches the click dispatch.
                    callback.onInfoClick();
                }
            });
            barLayout.addView(infoView);

            actionBar.setCustomView(barLayout);

            // Zero insets let the custom layout reach the toolbar's edges.
            if (toolbar!=null)
                toolbar.setContentInsetsAbsolute(0, 0);

            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        callback.onTitleClick();
                    } catch (Exception ex) {
                    }

                }
            });


            // Returns the info view for setStatusText; null if any step threw.
            return infoView;
        } catch (Exception ex) {
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public HelpOverlay showPopup(final Activity activity,final int imageDp,final int stepsResource,final HelpOverlay.OnOverlayTapListener onOverlayTapListener) {
        try {
            // The overlay is built and returned even when it is not added.
            HelpOverlay overlay = new HelpOverlay(activity,imageDp,stepsResource,onOverlayTapListener);
            // Parsed as (!getDone()) == true, so the overlay is added only while getDone() is
            // false.
            if (!overlay.getDone()==true)
                addOverlay(activity,overlay);
            return overlay;
        } catch (Exception ex){
            return null;
        }
    }

    static public void addOverlay(Activity ac,View view)
    {
        // Adding to the root of the decor view puts the view over all current content, sized to
        // fill it. There is no catch here; exceptions go to the caller.
        ViewGroup rootView = (ViewGroup) ac.getWindow().getDecorView().getRootView();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(view, layout);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void showSnackbar(Activity a,String message)
    {
        try {
            // The activity's content view anchors the snackbar.
            View rootView = a.getWindow().getDecorView().findViewById(android.R.id.content);
            // A snackbar built in another activity's view is left to close; one is built here.
            if (snackbar!=null && snackbar.getContext()!=rootView.getContext())
                snackbar=null;
            // An existing snackbar, shown or still waiting to show, gets the new text and a fresh
            // long duration instead of a second one being built.
            if (snackbar!=null) {
                if (snackbarVisible) {
                    snackbar.setText(message);
                } else {
                    snackbar.setText(message);
                }
                snackbar.setDuration(Snackbar.LENGTH_LONG);
            }
            // Reached on the first call, after the last snackbar was dismissed, or after a switch
            // of activity.
            if (snackbar==null) {
                snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(com.google.android.material.snackbar.Snackbar snackbar) {
                        try {
                            // Read only by the reuse branch above.
                            snackbarVisible = true;
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onDismissed(com.google.android.material.snackbar.Snackbar snackbar, int event) {
                        try {
                            // Clearing the shared field makes the next call build a fresh
                            // snackbar, unless it already holds a newer one.
                            if (ToolbarHelper.snackbar==snackbar) {
                                ToolbarHelper.snackbar=null;
                                snackbarVisible = false;
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
                View sbView = snackbar.getView();
                // Background in the accent color and text in the primary color; the text view is
                // found through the Material snackbar text id.
                sbView.setBackgroundColor(a.getResources().getColor(R.color.colorAccent));
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(a.getResources().getColor(R.color.colorPrimary));
                // Only a newly built snackbar is shown here; a reused one keeps its current
                // display.
                snackbar.show();
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void fixToolbarWidth(AppCompatActivity c) {
        try {
            // Call after one of the bar builders; without a custom view or info view the exception
            // is swallowed and nothing changes.
            final ActionBar actionBar = c.getSupportActionBar();
            View v = actionBar.getCustomView();
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Forces the custom view to span the full bar width.
            lp.width = ActionBar.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(lp);

            TextView infoView = c.findViewById(R.id.bar_top_infoview);
            // Reapplies the 5 dp right padding set when the bar was built.
            infoView.setPadding(0, 0, dpToPx(5, c), 0);

        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void setStatusText(AppCompatActivity c, TextView bar_top_infoview, String msg,boolean online) {
        try {
            // Online selects the connected color, offline the disconnected one; a null view is
            // absorbed by the catch.
            bar_top_infoview.setText(msg);
            bar_top_infoview.setTextColor(
                    (online) ?
                    c.getResources().getColor(R.color.deviceBarSelectedAndConnected) :
                    c.getResources().getColor(R.color.deviceBarSelectedAndDisconnected)
            );
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public TextView buildToolbarBarWithClicks(final Toolbar toolbar, final AppCompatActivity c, String title, final ToolbarCallback callback) {
        // Builds the same bar as buildToolbarBar; the only difference is that the info click
        // handler below also catches exceptions from the callback.
        try {
            if (toolbar!=null) {
                c.setSupportActionBar(toolbar);
                toolbar.setLayoutMode(Toolbar.LAYOUT_MODE_CLIP_BOUNDS);
                toolbar.setTitle("");
            }

            final ActionBar actionBar = c.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            c.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            LinearLayout barLayout = new LinearLayout(c);
            LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
            barLayout.setPadding(0, 0, 0, 0);
            barLayout.setLayoutParams(barLayoutParams);

            // Title

            final TextView titleView = new TextView(c);
            ActionBar.LayoutParams viewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            viewParams.rightMargin = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
            titleView.setId(R.id.bar_top_title);
            titleView.setLayoutParams(viewParams);
            titleView.setText(title);
            titleView.setTextColor(c.getResources().getColor(R.color.colorAccent));
            titleView.setGravity(Gravity.LEFT);
            titleView.setTextSize(22);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTypeface(DurationOptions.getFont(c));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            barLayout.addView(titleView);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = c.getResources().getDrawable(R.drawable.ic_back2);
            upArrow.setColorFilter(c.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

            // Info view on the right side

            final TextView infoView = new TextView(c);
            viewParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            infoView.setId(R.id.bar_top_infoview);
            infoView.setLayoutParams(viewParams);
            infoView.setTextColor(c.getResources().getColor(R.color.colorAccent));
            infoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            infoView.setTextSize(16);
            infoView.setMaxLines(1);
            infoView.setEllipsize(TextUtils.TruncateAt.START);
            infoView.setTypeface(ResourcesCompat.getFont(c, R.font.barlow_regular));
            infoView.setPadding(0, 0, dpToPx(5, c), 0);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Exceptions from onInfoClick are swallowed, as in the title handler.
                        callback.onInfoClick();
                    } catch (Exception ex) {
                    }
                }
            });
            barLayout.addView(infoView);

            actionBar.setCustomView(barLayout);

            if (toolbar!=null)
                toolbar.setContentInsetsAbsolute(0, 0);

            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        callback.onTitleClick();
                    } catch (Exception ex) {
                    }

                }
            });

            // Returns the info view, or null if any step threw.
            return infoView;
        } catch (Exception ex) {
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
}
