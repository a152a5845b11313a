/*
 * Shows a semi-transparent full-screen layer that walks the user through help steps read from a
 * string-array resource. Each step targets a view found by id or by a tag. A tap moves to the next
 * step whose view is visible on screen, or to a step marked optional. For each step the overlay
 * sets the title and details text and places a pulsing touch image at the target view. A deferred
 * runnable then moves the text box away if it overlaps that image. When no steps remain the layer
 * hides itself and reports the tap to the listener.
 */
package com.pelrelio.parent.help;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

public class HelpOverlay extends RelativeLayout {
	
	public interface OnOverlayTapListener {
		public void onTapped(HelpOverlay overlay);
	}
	public interface OnStepChangeListener {
		public void onStepChanged(HelpOverlay overlay, int id);
	}
	
	private class HelpStep{
		public int viewId;
		public ArrayList<Integer> tagIds=new ArrayList<Integer>();
		public String title;
		public String details;
		public boolean optional;
	}
	
	private Activity activity = null;
	private OnStepChangeListener stepListener;
	private TextView titleView;
	private TextView detailsView;
	private ImageView touchImage = null;
	/**
	 * Index of the step currently shown. It is -1 before the first step and steps.size() once the
	 * walk is finished.
	 */
	private int currentIndex=0;
	private int highlightDp;
	private ArrayList<HelpStep> steps = new ArrayList<HelpStep>();
	/**
	 * The index last highlighted from onDraw, so a redraw only repositions the touch image when
	 * the step has changed.
	 */
	private int lastShownIndex = -1;
	private boolean done = false;
	
	private FrameLayout overlay = null;
	
	/**
	 * Looks the name up as a drawable first and falls back to mipmap when getIdentifier returns 0.
	 * The result is 0 when neither exists.
	 */
	static public int resolveDrawableId(Context context, String stringId) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier(stringId, "drawable", context.getApplicationContext().getPackageName());

		if (id <= 0)
			id = resources.getIdentifier(stringId, "mipmap", context.getApplicationContext().getPackageName());
		
		return id;
	}
	
	static public int resolveIdentifier(Context context, String identifier) {
		Resources res = context.getResources();
		int id;
		id = res.getIdentifier(identifier, "id", context.getApplicationContext().getPackageName());
		return id;
	}
	
	/**
	 * Depth-first, in child order. Returns the first descendant whose tag under
	 * R.id.help_show_item is one of seekTags; the container's own tag is not checked.
	 */
	static public View findTaggedView(ViewGroup container, ArrayList<Integer> seekTags) {
		View res = null;
		int n = container.getChildCount();
		
		for (int i = 0; i < n; i++) {
			View child = container.getChildAt(i);
			Object childTag = child.getTag(R.id.help_show_item);
			if (childTag != null && seekTags.indexOf((Integer)childTag)>=0)
				return child;
		
			if (child instanceof ViewGroup) {
				res = findTaggedView((ViewGroup) child, seekTags);
				if (res != null)
					return res;
			}
		}
		return null;
	}
	
	public HelpOverlay(Activity hostActivity, int imageDp, int stepsResource, OnOverlayTapListener tapListener) {
		super(hostActivity);
		
		activity = hostActivity;
		stepListener = null;
		highlightDp = imageDp;
		
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The walk is done once showNextStep finds no ready step. An exception is
					// handled the same way: the overlay hides and the listener is told.
					done = !showNextStep();
					if(done) {
						HelpOverlay.this.setVisibility(View.GONE);
						if (tapListener != null)
							tapListener.onTapped(HelpOverlay.this);
					}
				} catch (Exception e) {
					HelpOverlay.this.setVisibility(View.GONE);
					if (tapListener != null)
						tapListener.onTapped(HelpOverlay.this);
				}
			}});
		
		// Each step uses three entries: view locators, title, details
		String[] stepStrings = getResources().getStringArray(stepsResource);
		// If the array length is not a multiple of three, reading i + 1 or i + 2 throws for the
		// last partial group, and the catch skips it.
		for(int i = 0; i < stepStrings.length;i += 3) {
			try {
				HelpStep newStep = new HelpStep();
				String[] viewsLocator=stepStrings[i].split("\\|");
				// Locators are split on "|". The flag and the view id come from the last locator.
				// Each "#" locator adds its drawable id as a tag, and a plain id locator clears
				// the tags gathered so far. Only a leading "@" makes a step required.
				for (final String currentLocator:viewsLocator){
					newStep.optional = !currentLocator.startsWith("@");
					String viewStr = newStep.optional ? currentLocator : currentLocator.substring(1);
					
					if (viewStr.startsWith("#")) {
						newStep.viewId = 0;
						int viewTag = resolveDrawableId(activity, viewStr.substring(1));
						if (viewTag>0)
							newStep.tagIds.add(viewTag);
					} else {
						newStep.viewId = resolveIdentifier(activity, viewStr);
						newStep.tagIds.clear();
					}
				}
				newStep.title = stepStrings[i + 1];
				newStep.details = stepStrings[i + 2];
				steps.add(newStep);
			} catch (Exception e) {}
		}
		
		initViews();
		
		// Starting at -1 makes the first showNextStep look at index 0.
		currentIndex = -1;
		try {
			done = !showNextStep();
		} catch (Exception e) {}
	}
	
	/**
	 * Optional steps are shown even without a view; highlight then receives null and removes the
	 * touch image.
	 */
	private boolean isStepReady(HelpStep step, View v){
		return step.optional||v!=null;
	}
	
	/**
	 * Tries the view id first and searches the content tree by tag only when that finds nothing.
	 * Either way it returns null unless the view is VISIBLE and isOnScreen accepts it. An id of 0
	 * skips findViewById.
	 */
	private View findStepView(HelpStep step){
		View v = step.viewId > 0 ? activity.findViewById(step.viewId) : null;
		
		if (v == null && step.tagIds.size()>0) {
			ViewGroup mainLayout = activity.findViewById(android.R.id.content);
			v = findTaggedView(mainLayout, step.tagIds);
			if (v==null || v.getVisibility()!=VISIBLE || !isOnScreen(v))
				return null;
		} else if (!(v!=null && v.getVisibility()==VISIBLE && isOnScreen(v))){
			return null;
		}
		return v;
		
	}
	
	private void initViews() {
		setWillNotDraw(false);
		this.setBackgroundColor(0x32000000);
		this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlay = (FrameLayout) inflater.inflate(R.layout.overtool, null);
		LayoutParams overlayLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		overlayLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(overlay,overlayLayoutParams );

		titleView = overlay.findViewById(R.id.overtoolTextTitle);
		detailsView = overlay.findViewById(R.id.overtoolTextDetails);
	}
	
	private boolean showNextStep(){
		View stepView=null;
		// Example: with three steps and currentIndex 0, if step 1 is required but hidden and step
		// 2 is optional, step 2 is shown and setStepText sets currentIndex to 2.
		for (int i=currentIndex+1;steps.size()>0&& i<steps.size();i++) {
			HelpStep step = steps.get(i);
			stepView=findStepView(step);
			if (isStepReady(step, stepView)){
				setStepText(i, step.title, step.details);
				overlay.setVisibility(View.INVISIBLE);
				highlight(stepView, highlightDp);
				return true;
			}
		}
		// No ready step was found, so the index moves past the end and onDraw stops highlighting.
		currentIndex = steps.size();
		return false;
	}
	
	public void setStepText(int pos, String title, String details) {
		currentIndex = pos;
		// An empty title or empty details hides that text view, so the box shrinks to what is
		// present.
		if (title.equals(""))
			titleView.setVisibility(View.GONE);
		else {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		if (details.equals(""))
			detailsView.setVisibility(View.GONE);
		else {
			detailsView.setText(details);
			detailsView.setVisibility(View.VISIBLE);
		}
	}

	private Handler handler = new Handler();
	/**
	 * Runs after highlight has repositioned the touch image. If the image rectangle meets the text
	 * box, the box is padded by its own height. Rect.intersect replaces touchRect with the
	 * overlap, so the centre comparison uses the overlap: a centre above the box centre pads the
	 * top, otherwise the bottom. The box becomes visible at the end either way.
	 */
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			try{
				activity.runOnUiThread(new Runnable(){
					public void run() {
						try {
							if (touchImage!=null ) {
								int[] touchLocation=new int[2];
								int[] overlayLocation=new int[2];
								
								touchImage.getLocationOnScreen(touchLocation);
								overlay.getLocationOnScreen(overlayLocation);
								
								Rect touchRect = new Rect(touchLocation[0],touchLocation[1],touchLocation[0]+touchImage.getMeasuredWidth(),touchLocation[1]+touchImage.getMeasuredHeight());
								Rect overlayRect= new Rect(overlayLocation[0],overlayLocation[1],overlayLocation[0]+overlay.getMeasuredWidth(),overlayLocation[1]+overlay.getMeasuredHeight());
								if (touchRect.intersect(overlayRect)) {
									int overlayHeight=overlayRect.height();
									if (touchRect.centerY()<overlayRect.centerY())
										setOverlayPadding(overlayHeight,true);
									else
										setOverlayPadding(overlayHeight,false);
								}
							}
							overlay.setVisibility(VISIBLE);
						} catch (Exception e) {}
					}
				});
			} catch (Exception e) {}
		}
	};

	private void setOverlayPadding(int padH, boolean shiftUp) {
		if (shiftUp)
			overlay.setPadding(0, padH, 0, 0);
		else
			overlay.setPadding(0, 0, 0, padH);
	}
	
	/**
	 * Converts dip to a square size in pixels and places the image so its horizontal centre
	 * matches the view's and its top sits at the view's vertical centre. Example: a view at x=100
	 * that is 200 wide, with dim=48, gives leftMargin 100+100-24=176.
	 */
	public void highlight(final View view, final float dip) {
		try{
			activity.runOnUiThread(new Runnable(){
				public void run() {
					try {
						if (view != null) {
							int [] pos = new int[2];
							view.getLocationInWindow(pos);
							int dim = ToolbarHelper.dpToPx(dip, getContext());
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dim, dim);
							lp.leftMargin = pos[0]+view.getWidth()/2-dim/2;
							lp.topMargin = pos[1]+view.getHeight()/2;
			
							// The image is created and its pulse started only once; later steps
							// just move it.
							if (touchImage == null) {
								touchImage = new ImageView(getContext());
								touchImage.setImageResource(R.drawable.touch);
	
								HelpOverlay.this.addView(touchImage, lp);
								touchImage.setAlpha(1f);
								startPulse(dim,dim);
							}
							else
								touchImage.setLayoutParams(lp);
							
							overlay.setVisibility(View.INVISIBLE);
							setOverlayPadding(0,true);
							
							// Removing the pending run first means only one overlap check is
							// queued. Posting it defers that check to a later turn of the message
							// loop instead of running it inline.
							handler.removeCallbacks(updateRunnable);
							handler.post(updateRunnable);
						} else if (touchImage!=null) {
							HelpOverlay.this.removeView(touchImage);
							touchImage=null;
						}
					} catch (Exception e) {}
				}
			});
		} catch (Exception e) {}
	}	
	
	public boolean getDone() { return done; }
	
	/**
	 * Rejects views that end left of the screen or whose top lies above it, and views whose origin
	 * is past the display width or height. If Display.getSize is not available, the view counts as
	 * off screen.
	 */
	public boolean isOnScreen(View v) {
		int[] coors = new int[] {-1,-1};
		v.getLocationOnScreen(coors);
		if (coors[0] + v.getWidth() < 0)
			return false;
		if (coors[1] + v.getHeight() < 0)
			return false;
		if (coors[1] < 0)
			return false;
		
		Display display = null;
		Context context = v.getContext().getApplicationContext();
		if (v.getContext() == null)
			return false;
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		
		try {
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			if (coors[0] > width)
				return false;
			if (coors[1] > height)
				return false;
		} catch (java.lang.NoSuchMethodError ignore) { 
			return false;
		}
		return true;
	}
	
	/**
	 * Alternates between scale 1 and 1.15, 2000 ms each way, with each end listener starting the
	 * other animation. The loop stops once touchImage is null. The pivot values are in pixels, so
	 * passing dim, dim scales around the image's bottom-right corner.
	 */
	private void startPulse(float pivotX, float pivotY){
		final ScaleAnimation growAnimation=new ScaleAnimation(1,1.15f,1,1.15f,pivotX,pivotY);
		final ScaleAnimation shrinkAnimation=new ScaleAnimation(1.15f,1,1.15f,1,pivotX,pivotY);
		growAnimation.setDuration(2000);
		shrinkAnimation.setDuration(2000);
		
		touchImage.setAnimation(growAnimation);
		growAnimation.start();
		
		growAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				activity.runOnUiThread(new Runnable(){
					public void run() {
						try{
							if (touchImage != null) {
								touchImage.setAnimation(shrinkAnimation);
								shrinkAnimation.start();
							}
						}catch(Exception e){}
					}
				});
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		
		shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				try {
					if (touchImage != null) {
						touchImage.setAnimation(growAnimation);
						growAnimation.start();
					}
				} catch (Exception e) {}
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// With a step listener set, it is told the index on every draw. Otherwise the touch
			// image is re-placed only when the index differs from lastShownIndex.
			if (currentIndex>=0 && currentIndex<steps.size()) {
				if (stepListener!=null)
					stepListener.onStepChanged(this, currentIndex);
				else if (lastShownIndex!=currentIndex) {
					highlight(findStepView(steps.get(currentIndex)), highlightDp);
					lastShownIndex=currentIndex;
				}
			}
		} catch (Exception e) {}
    }

	/**
	 * Only sets the index. The touch image moves on the next onDraw, and the next tap continues
	 * from currentPos + 1.
	 */
	public void setCurrentStep(int currentPos) {
		currentIndex = currentPos;
		
	}

}
