/*
 * Turns a list of PlannerData entries into list rows, using one of two row layouts picked by
 * displayMode: a short menu row with a coloured icon and a title, or a scheduler row that also
 * shows a picture, a type badge and an hour range. getView sorts each entry first by activity
 * type, where any non-negative value counts as an activity, and only then by mode type, where a
 * negative value means a named entry with its own icon and 0 to 9 are built-in modes. Titles come
 * from string resources. Every drawable placed in an ImageView from a resource id is also stored
 * as a tag under the help_show_item key. A code outside the known range returns the view early and
 * leaves part of the row as it was.
 */
package com.pelrelio.parent.planner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

public class PlannerAdapter extends ArrayAdapter<PlannerData> {

	// 0 shows the planner menu layout, any other value the scheduler layout
	private int displayMode = 0;

	public PlannerAdapter(Context context, ArrayList<PlannerData> plannerData, int displayMode) {
		// Passes 0 as the layout resource because getView inflates its own layouts and never uses
		// ArrayAdapter's default row creation.
		super(context, 0, plannerData);
		// Goes through the setter so that the mode is assigned in one place.
		setDisplayMode(displayMode);
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * A new value only affects rows built by later getView calls; rows already on screen keep the
	 * layout they were inflated with.
	 */
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The entry is read before the layout branch because both layouts draw from the same
		// fields.
		PlannerData plannerData = getItem(position);

		if (getDisplayMode() == 0) {
			// A recycled row is reused as it is, so every field below has to be set again on each
			// call, or the row shows the previous entry's data.
			if (convertView == null) {
		        convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_planificador, parent, false);
		    }
			
			ImageView img = convertView.findViewById(R.id.img2);
			CheckedTextView txtOpc = convertView.findViewById(R.id.txtOpc2);
			// Starts empty so that the title stays blank if no branch assigns one, but the known
			// codes below always set it.
			String title = "";
			
			// The activity type is checked first, so an entry with both a non-negative activity
			// type and a mode type is shown as an activity. Every activity gets the same
			// scheduler_azu icon here.
			if(plannerData.getActivityType() >= 0) {
				img.setImageResource(R.drawable.scheduler_azu);
				// An ImageView has no getter for the resource it shows, so the id is kept as a tag
				// where other code can read it back.
				img.setTag(R.id.help_show_item, R.drawable.scheduler_azu);
				
				// Activity codes 0 to 10 each map to one title string. For any larger code the
				// method returns after the icon has already changed, so a recycled row keeps its
				// old title next to the new icon.
				if (plannerData.getActivityType() == 0)
					title = getContext().getString(R.string.acomer);
				else if (plannerData.getActivityType() == 1)
					title = getContext().getString(R.string.adormir);
				else if (plannerData.getActivityType() == 2)
					title = getContext().getString(R.string.aestudiar);
				else if (plannerData.getActivityType() == 3)
					title = getContext().getString(R.string.alavarselosdientes);
				else if (plannerData.getActivityType() == 4)
					title = getContext().getString(R.string.vamonos);
				else if (plannerData.getActivityType() == 5)
					title = getContext().getString(R.string.aducharse);
				else if (plannerData.getActivityType() == 6)
					title = getContext().getString(R.string.hablemos);
				else if (plannerData.getActivityType() == 7)
					title = getContext().getString(R.string.ajugar);
				else if (plannerData.getActivityType() == 8)
					title = getContext().getString(R.string.pausar);
				else if (plannerData.getActivityType() == 9)
					title = getContext().getString(R.string.contestame);
				else if (plannerData.getActivityType() == 10)
					title = getContext().getString(R.string.apagar);
				else
					return convertView;
			} else {
				// A negative mode type marks an entry that has its own name, so the title is taken
				// from getName() and not from a resource.
				if (plannerData.getModeType() < 0) {
					img.setImageResource(R.drawable.scheduler_roj);
					img.setTag(R.id.help_show_item, R.drawable.scheduler_roj);
					title = plannerData.getName();
				} else {
					img.setImageResource(R.drawable.scheduler_ama);
					img.setTag(R.id.help_show_item, R.drawable.scheduler_ama);
					// Mode codes 0 to 9 each map to one title. Any other code returns before
					// setText, so the text from the recycled row stays in place.
					if (plannerData.getModeType() == 0)
						title = getContext().getString(R.string.modorecentylyinstalled);
					else if (plannerData.getModeType() == 1)
						title = getContext().getString(R.string.modefeatured);
					else if (plannerData.getModeType() == 2)
						title = getContext().getString(R.string.modoestudio);
					else if (plannerData.getModeType() == 3)
						title = getContext().getString(R.string.modegames);
					else if (plannerData.getModeType() == 4)
						title = getContext().getString(R.string.modeebook);
					else if (plannerData.getModeType() == 5)
						title = getContext().getString(R.string.modemedialplayer);
					else if (plannerData.getModeType() == 6)
						title = getContext().getString(R.string.modecamera);
					else if (plannerData.getModeType() == 7)
						title = getContext().getString(R.string.modesocialnetworks);
					else if (plannerData.getModeType() == 8)
						title = getContext().getString(R.string.modefull);
					else if (plannerData.getModeType() == 9)
						title = getContext().getString(R.string.mode_alllimited);
					else
						return convertView;
				}
			}
			
			// Only reached once a title has been picked, because every unknown code returns above.
			txtOpc.setText(title);
			
		} else {
			// Used for every displayMode other than 0, including negative values.
			if (convertView == null) {
		        convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_scheduler, parent, false);
		    }
			
			// This layout has four views to fill: imgLogo for the entry's picture, imgTipo for the
			// category badge, txtOpc2 for the title and txtFecha for the time.
			ImageView img = convertView.findViewById(R.id.imgLogo);
			ImageView imgType = convertView.findViewById(R.id.imgTipo);
			CheckedTextView txtOpc = convertView.findViewById(R.id.txtOpc2);
			CheckedTextView txtDate = convertView.findViewById(R.id.txtFecha);
			// Both strings start empty. The early returns below skip the setText calls, so they
			// never reach the row as blanks.
			String title = "";
			String time = "";
			
			// As in the menu layout, a non-negative activity type takes precedence over the mode
			// type. The badge is set before the code is checked, so an unknown code still changes
			// the badge.
			if(plannerData.getActivityType() >= 0) {
				
				// Every activity shares the scheduler_azu2 badge; only the picture and the title
				// depend on the activity code.
				imgType.setImageResource(R.drawable.scheduler_azu2);
				imgType.setTag(R.id.help_show_item, R.drawable.scheduler_azu2);
				if (plannerData.getActivityType() == 0) {
					img.setImageResource(R.drawable.acenar);
					img.setTag(R.id.help_show_item, R.drawable.acenar);
					title = getContext().getString(R.string.acomer);
					// An empty end hour means there is no range, so the start hour is shown
					// exactly as stored, without a ":00" suffix. Otherwise both hours must parse
					// as integers or parseInt throws NumberFormatException. A null end hour makes
					// equalsIgnoreCase throw here.
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						// The end hour is treated as the last hour included, so the range shown
						// ends one hour later. For example, start "7" and end "8" give "07:00 -
						// 09:00". An end hour of 23 would give 24, so it is written as 00 instead:
						// start "22" and end "23" give "22:00 - 00:00".
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 1) {
					img.setImageResource(R.drawable.adormir);
					img.setTag(R.id.help_show_item, R.drawable.adormir);
					title = getContext().getString(R.string.adormir);
					// Same time rule as activity 0: blank end hour shows the raw start hour,
					// otherwise the end hour is shown plus one with 23 wrapping to 00.
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 2) {
					img.setImageResource(R.drawable.aestudiar);
					img.setTag(R.id.help_show_item, R.drawable.aestudiar);
					title = getContext().getString(R.string.aestudiar);
					// Same hour-range formatting as above. Only the picture and title resources
					// differ between activity codes.
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 3) {
					img.setImageResource(R.drawable.lavardientes);
					img.setTag(R.id.help_show_item, R.drawable.lavardientes);
					title = getContext().getString(R.string.alavarselosdientes);
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 4) {
					img.setImageResource(R.drawable.vamonos);
					img.setTag(R.id.help_show_item, R.drawable.vamonos);
					title = getContext().getString(R.string.vamonos);
					// Same range rule. %02d zero-pads each hour, so start "9" and end "10" give
					// "09:00 - 11:00".
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 5) {
					img.setImageResource(R.drawable.aducharse);
					img.setTag(R.id.help_show_item, R.drawable.aducharse);
					title = getContext().getString(R.string.aducharse);
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 6) {
					img.setImageResource(R.drawable.hablar);
					img.setTag(R.id.help_show_item, R.drawable.hablar);
					title = getContext().getString(R.string.hablemos);
					// Same time formatting. The picture resource name differs from the title
					// resource name here, so the two have to be kept in step by hand.
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 7) {
					img.setImageResource(R.drawable.deporte);
					img.setTag(R.id.help_show_item, R.drawable.deporte);
					title = getContext().getString(R.string.ajugar);
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 8) {
					img.setImageResource(R.drawable.prayer);
					img.setTag(R.id.help_show_item, R.drawable.prayer);
					title = getContext().getString(R.string.pausar);
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						// Same time rule as the other activities. Here too the picture name
						// differs from the title resource name.
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 9) {
					img.setImageResource(R.drawable.contestame);
					img.setTag(R.id.help_show_item, R.drawable.contestame);
					title = getContext().getString(R.string.contestame);
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else if (plannerData.getActivityType() == 10) {
					// Activity 10 ignores the end hour and shows only the start hour with ":00"
					// appended, so "21" becomes "21:00". Unlike the other activities, the start
					// hour is not parsed, so a non-numeric value is shown as it is and does not
					// throw. Codes above 10 return after only the badge has changed.
					img.setImageResource(R.drawable.apagar);
					img.setTag(R.id.help_show_item, R.drawable.apagar);
					title = getContext().getString(R.string.apagar);
					time = String.format("%s:00", plannerData.getStartHour());
				} else
					return convertView;
			} else {
				// Entries with a negative mode type get the red scheduler_roj2 badge, and their
				// picture comes from the Drawable returned by getIcon() rather than from a
				// resource id.
				if (plannerData.getModeType() < 0) {
					imgType.setImageResource(R.drawable.scheduler_roj2);
					imgType.setTag(R.id.help_show_item, R.drawable.scheduler_roj2);
					// No tag is set for a Drawable, so a recycled imgLogo keeps the help_show_item
					// tag from whatever entry it showed before.
					img.setImageDrawable(plannerData.getIcon());
					// The title comes from the entry's name, just as in the menu layout, while the
					// time follows the same range rule as the activities.
					title = plannerData.getName();
					if (plannerData.getEndHour().equalsIgnoreCase(""))
						time = String.format("%s", plannerData.getStartHour());
					else
					{
						if (Integer.parseInt(plannerData.getEndHour()) == 23)
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
						else
							time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
					}
				} else {
					// Built-in modes share the scheduler_ama2 badge, which is set before the code
					// is checked. A mode code outside 0 to 9 therefore returns with only the badge
					// changed.
					imgType.setImageResource(R.drawable.scheduler_ama2);
					imgType.setTag(R.id.help_show_item, R.drawable.scheduler_ama2);
					// Each mode code from 0 to 9 picks one picture and one title resource, and
					// then formats the hours exactly like the activity branches.
					if (plannerData.getModeType() == 0) {
						img.setImageResource(R.drawable.recieninstall);
						img.setTag(R.id.help_show_item, R.drawable.recieninstall);
						title = getContext().getString(R.string.modorecentylyinstalled);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 1) {
						// Same pattern for mode 1: picture and tag first, then the title, then the
						// time built from the start and end hours.
						img.setImageResource(R.drawable.destacadas);
						img.setTag(R.id.help_show_item, R.drawable.destacadas);
						title = getContext().getString(R.string.modefeatured);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 2) {
						img.setImageResource(R.drawable.estudio);
						img.setTag(R.id.help_show_item, R.drawable.estudio);
						title = getContext().getString(R.string.modoestudio);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 3) {
						// Mode 3 follows the same time rule. A blank end hour shows the raw start
						// hour; otherwise the range ends at the end hour plus one.
						img.setImageResource(R.drawable.juegoonline);
						img.setTag(R.id.help_show_item, R.drawable.juegoonline);
						title = getContext().getString(R.string.modegames);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 4) {
						img.setImageResource(R.drawable.ebook);
						img.setTag(R.id.help_show_item, R.drawable.ebook);
						title = getContext().getString(R.string.modeebook);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 5) {
						// Same formatting for mode 5. The title and picture resources are chosen
						// independently, so their names do not match.
						img.setImageResource(R.drawable.musica);
						img.setTag(R.id.help_show_item, R.drawable.musica);
						title = getContext().getString(R.string.modemedialplayer);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 6) {
						img.setImageResource(R.drawable.camara);
						img.setTag(R.id.help_show_item, R.drawable.camara);
						title = getContext().getString(R.string.modecamera);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 7) {
						// Mode 7 uses the same range rule. As with every branch, a null or
						// non-numeric hour string stops getView with an exception.
						img.setImageResource(R.drawable.snapchat);
						img.setTag(R.id.help_show_item, R.drawable.snapchat);
						title = getContext().getString(R.string.modesocialnetworks);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 8) {
						// Mode 8 uses the completo picture. Mode 9 below uses completo_disabled
						// with a different title, so the two rows can be told apart.
						img.setImageResource(R.drawable.completo);
						img.setTag(R.id.help_show_item, R.drawable.completo);
						title = getContext().getString(R.string.modefull);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else if (plannerData.getModeType() == 9) {
						// Last known mode code. Any mode code above 9 falls through to the early
						// return that follows.
						img.setImageResource(R.drawable.completo_disabled);
						img.setTag(R.id.help_show_item, R.drawable.completo_disabled);
						title = getContext().getString(R.string.mode_alllimited);
						if (plannerData.getEndHour().equalsIgnoreCase(""))
							time = String.format("%s", plannerData.getStartHour());
						else
						{
							if (Integer.parseInt(plannerData.getEndHour()) == 23)
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), 0);
							else
								time = String.format("%02d:00 - %02d:00", Integer.parseInt(plannerData.getStartHour()), Integer.parseInt(plannerData.getEndHour()) + 1);
						}
					} else
						return convertView;
				}
			}
			
			// Title and time are written only after a known code has been handled, because every
			// unknown code returns earlier.
			txtOpc.setText(title);
			// txtFecha is a CheckedTextView like the title, and it receives the formatted hour
			// range or the raw start hour.
			txtDate.setText(time);
		}

		// Whichever layout was used, the same view that was reused or inflated above is handed
		// back to the list.
		return convertView;
	}
}
