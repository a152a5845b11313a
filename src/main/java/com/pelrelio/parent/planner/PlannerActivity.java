/*
 * Shows and edits a 24-hour by 7-day schedule for the device in DeviceManager.SELECTED. Each slot
 * is a ListView cell supplied by a WeekPlanner, and the cells are reached as
 * rows.get(hour).get(day). Touches and header taps change which cells are selected, and the
 * options menu then offers add (a PlannerPickerDialog given cloned items), delete
 * (PolicySync.removeEntries over the selected keys) or the forgeniora switch written through
 * DeviceSettingsSync. Three node listeners, registered once SyncRunner succeeds, feed changes back
 * into the grid, the paste dialog and the countdown. The wait dialog brackets each save, and
 * onResume/onPause add and remove the connection listener.
 */
package com.pelrelio.parent.planner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.PolicySync;
import com.pelrelio.sync.AppListSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.DeviceSettingsSync;
import com.pelrelio.sync.SyncRunner;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PlannerActivity extends AppCompatActivity implements BackKeyListener {
	
	private TextView titleView;
	private MenuItem addItem=null;
	private MenuItem deleteItem=null;
	/**
	 * Owns the per-slot ListViews, their adapters, the selection state and the loaded items. It is
	 * addressed as (day, hour) with day 0 to 6 and hour 0 to 23.
	 */
	private WeekPlanner grid;
	
	private TableLayout table;
	private TableRow row;

	/**
	 * buildGrid fills this with the 7 day cells of one hour and then replaces it for the next
	 * hour. rows keeps all 24 of these lists in hour order.
	 */
	private ArrayList<ListView> rowCells;
	private ArrayList<ArrayList<ListView>> rows;
	
	/**
	 * Shown when a save starts or the listeners are first registered. It is hidden by the node
	 * listeners' finish, cancel and data callbacks.
	 */
	private WaitDialog loader=null;
	private SyncManager syncManager=null;

	private TableRow.LayoutParams rowParams;
	private TableRow.LayoutParams cellParams;
	
	private PlannerPickerDialog pasteDialog=null;
	private Dialog contextDialog=null;
	private ScheduleDialog durationDialog=null;
	private MenuItem activateItem=null;
	private WaitDialog2 offlineHandler=null;
	
	/**
	 * Set in onResume and cleared in onPause, so the offline dialog is only toggled while the
	 * screen is in front.
	 */
	private boolean resumed=false;
	/**
	 * Guards reloadData so that a nested call made while the grid is loading is skipped instead of
	 * loading twice.
	 */
	private boolean reloading=false;
	private CountDownTimer limitTimer=null;
	
	/**
	 * updateRunnable is posted here in onResume and removed in onPause.
	 */
	private Handler handler=new Handler();
	private LinearLayout notificationLayout;
	private TextView notificationText;	

	/**
	 * Listener for the SyncManager. It is added in onResume and removed in onPause, so it only
	 * fires while the screen is resumed.
	 */
	SyncListener syncListener=new SyncListener() {
		public void onRefresh() {
			try {
				refreshTitle();
				// Re-registers all three node listeners for whichever device is selected now,
				// passing false where onCreate passes true. It then reloads the grid from stored
				// data.
				PolicySync.register(PlannerActivity.this, DeviceManager.SELECTED, false, scheduleSyncListener);
				AppListSync.addListener(PlannerActivity.this, DeviceManager.SELECTED, false, settingsSyncListener);
				DeviceSettingsSync.start(PlannerActivity.this, DeviceManager.SELECTED, false, limitSyncListener);
				new NotificationStore(PlannerActivity.this, DeviceManager.SELECTED).showLatest(PlannerActivity.this);
				reloadData();
			}catch(Exception ex) {}
		}
		public void onConnectionChanged(boolean online) {
			try {
				if (offlineHandler!=null && resumed) {
					if (!online) offlineHandler.show();
					else offlineHandler.hide(true);
				}
			}catch(Exception ex) {}
		}
	};	
	
	/**
	 * Toolbar callbacks. A title tap opens the planner help popup, and an info tap opens the
	 * device list only when DevicesDialog.canShow allows it.
	 */
	ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {
		public void onTitleClick() {
			try {
				ToolbarHelper.showPopup(PlannerActivity.this, 64, R.array.help_planner, new HelpOverlay.OnOverlayTapListener() {
					public void onTapped(HelpOverlay overlay) {
					}
				});
			}catch(Exception ex) {}
		}
		public void onInfoClick() {
			try {
				DevicesDialog dlg = new DevicesDialog(PlannerActivity.this);
				if (dlg.canShow()) {
					dlg.show();
				}
			}catch(Exception ex) {}
		}
	};
	
	/**
	 * Only data changes matter here. A changed app list is pushed into the paste dialog, if one is
	 * open, so its choices stay current.
	 */
	NodeSyncListener settingsSyncListener=new NodeSyncListener() {
		@Override
		public void onSaveFinished() { }
		@Override
		public void onSaveStarted() { }
		@Override
		public void onSyncCancelled() {}
		@Override
		public void onDataChanged() {
			try {
				if (pasteDialog!=null) pasteDialog.reloadApps();
			}catch(Exception ex) {}
		}
	};
	
	/**
	 * Tracks writes to the schedule. The wait dialog is hidden on finish, on cancel and after a
	 * data change, and on a data change the grid is reloaded first so the hidden dialog reveals
	 * fresh cells.
	 */
	NodeSyncListener scheduleSyncListener=new NodeSyncListener() {
		public void onSaveFinished() {
			try{loader.hideWait(true);}catch(Exception ex) {}
		}

		public void onSaveStarted() {
			try{loader.showWait();}catch(Exception ex) {}
		}

		@Override
		public void onSyncCancelled() {
			try{loader.hideWait(true);}catch(Exception ex) {}			
		}

		@Override
		public void onDataChanged() {
			try{reloadData();}catch(Exception ex) {}
			try{loader.hideWait(true);}catch(Exception ex) {}
		}
	};

	/**
	 * Tracks the forgeniora settings. A data change redraws the activate menu icon and restarts or
	 * hides the countdown through updateActivateState.
	 */
	NodeSyncListener limitSyncListener=new NodeSyncListener() {
		public void onSaveFinished() {
			try {loader.hideWait(true);}catch(Exception ex) {}
		}

		public void onSaveStarted() {
			try{loader.showWait();}catch(Exception ex) {}
		}

		@Override
		public void onSyncCancelled() {
			try {loader.hideWait(true);}catch(Exception ex) {}			
		}

		@Override
		public void onDataChanged() {
			try {updateActivateState();}catch(Exception ex) {}
			try{loader.hideWait(true);}catch(Exception ex) {}
		}
	};	
	
	/**
	 * Posted in onResume so the activate state and the countdown are rebuilt after onPause
	 * cancelled the timer. The inner runOnUiThread keeps the menu and view updates on the main
	 * thread.
	 */
	private Runnable updateRunnable=new Runnable() {
		@Override
		public void run() {
			try{
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							updateActivateState();
						}catch(Exception ex) {}
					}
				});
			}catch(Exception ex) {}
		}
	};
	
	/**
	 * Attached only to the hour labels in column 0 of each row, so a tap there toggles the whole
	 * hour row.
	 */
	private OnClickListener cellClickListener=new OnClickListener() {
		public void onClick(View v) {
			try {
				String tag=v.getTag().toString();
				// tags[0] is the hour set in buildGrid ("9_00" gives 9). toggleHourRow uses it as
				// an index into rows, so it selects an hour row, not a day.
				String[] tags=tag.split("_");
				try {
					int hour=Integer.parseInt(tags[0]);
					toggleHourRow(hour);
				}catch(Exception ex) {
					Log.d("NO_INT", ex.toString());
				}
			}catch(Exception ex) {}
		}
	};
	
	/**
	 * Passed to ScheduleDialog. onDialogClosed clears durationDialog before refreshing, because
	 * saveCallback skips the grid refresh while a duration dialog is still open.
	 */
	private PlannerListener dialogCallback=new PlannerListener() {
		@Override
		public void onDialogClosed() {
			try {durationDialog=null;}catch(Exception ex) {}
			try {refreshGrid();}catch(Exception e) {}
		}
		@Override
		public void onAddRequested(int day, int hour) {
			try {
				// The slot's own item list is passed on without cloning, unlike the menu add path,
				// which clones each item.
				ArrayList<PlannerData> values=grid.getItems(day, hour);
				showPasteDialog(values);				
			}catch(Exception ex) {}			
		}
		@Override
		public void onDeleteRequested(int day, int hour,PlannerData item, ArrayList<PlannerData> all) {
			try {
				saveEntries(day, hour, item, all);
			}catch(Exception ex) {}
		}			
	};
	
	/**
	 * Shared by every write in this screen. On success it drops the paste dialog and refreshes the
	 * grid, which also clears the selection, but it defers that refresh to onDialogClosed while a
	 * duration dialog is open.
	 */
	private ParentCloud.SimpleCallback saveCallback=new ParentCloud.SimpleCallback() {
		public void onSuccess() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						pasteDialog=null;
					}catch(Exception ex) {}
					try {
						if (durationDialog==null) {
							refreshGrid();
						}
					}catch(Exception ex) {}
				}
			});
		}
		public void onFailure() {
			try {
				pasteDialog=null;
			}catch(Exception ex) {}
		}			
	};
	
	/**
	 * Callbacks from PlannerPickerDialog. A dismissal only redraws the cells, while acceptance
	 * writes the dialog's choices into every selected slot.
	 */
	private PlannerCallback pasteListener=new PlannerCallback() {
		public void onDismissed() {
			try {
				notifyAllCells();//refrezco las celdas para actualizar los items añadidos/removidos
			}catch(Exception ex) {}
			pasteDialog=null;
		}
		public void onAccepted() {
			SyncRunner.run(PlannerActivity.this, new SyncCallback() {
				public boolean onError() {
					try {
						pasteDialog=null;
					}catch(Exception e) {}
					// A failed sync check drops the dialog and refreshes the grid, and refreshGrid
					// also clears every selection.
					try {refreshGrid();}catch(Exception e) {}
					return false;
				}
				public void onSuccess() {
					try {
						Map<String,Object> updates=new HashMap<String,Object>();
						
						// Each selected slot adds its entries to the same map, so the whole paste
						// goes out in one applyUpdates call. If nothing was added, no wait dialog
						// is shown.
						for (int day=0;day<7;day++) {
							for (int hour=0;hour<24;hour++) {
								if (grid.isSelected(day, hour)) {
									pasteDialog.saveSelections(day, hour, updates);
								}
							}
						}
						if (updates.size()>0) {
							loader.showWait();
							PolicySync.applyUpdates(DeviceManager.SELECTED, updates, saveCallback);
						}
					}catch(Exception ex) {}
				}
			});
		}
	};
	
	/**
	 * Counts down to the stored forgeniora end time. The current time is formatted as a 14-digit
	 * stamp and read back field by field, and the end stamp is converted to local time and read
	 * the same way. The difference in milliseconds drives a CountDownTimer that ticks once a
	 * second.
	 */
	private void startLimitTimer() {
		try {
			AppSettings settings=AppSettings.getInstance(this);
			int forgeniora=settings.getPlannerForgenioraState(DeviceManager.SELECTED);
			// State 0 is the only state that can show a countdown. Any other state, or an end that
			// has already passed, hides the countdown and returns.
			boolean active=(forgeniora==0);
			String gEnd=settings.getPlannerForgenioraEnd(DeviceManager.SELECTED);
			gEnd=normalizeTimestamp(gEnd);

			Calendar c=Calendar.getInstance();
			String currentTs=String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND)); 

			Calendar nowCalendar = Calendar.getInstance();
			nowCalendar.set(Calendar.YEAR, Integer.parseInt(currentTs.substring(0,4)));
			nowCalendar.set(Calendar.MONTH, Integer.parseInt(currentTs.substring(4,6))-1);
			nowCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(currentTs.substring(6,8)));
			nowCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(currentTs.substring(8,10)));
			nowCalendar.set(Calendar.MINUTE, Integer.parseInt(currentTs.substring(10,12)));
			nowCalendar.set(Calendar.SECOND, Integer.parseInt(currentTs.substring(12,14)));	    

			Calendar endCalendar = Calendar.getInstance();
			endCalendar.set(Calendar.YEAR, Integer.parseInt(gEnd.substring(0,4)));
			endCalendar.set(Calendar.MONTH, Integer.parseInt(gEnd.substring(4,6))-1);
			endCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(gEnd.substring(6,8)));
			endCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(gEnd.substring(8,10)));
			endCalendar.set(Calendar.MINUTE, Integer.parseInt(gEnd.substring(10,12)));
			endCalendar.set(Calendar.SECOND, Integer.parseInt(gEnd.substring(12,14)));	    
			
			Date nowDate = nowCalendar.getTime();
			Date endDate = endCalendar.getTime();
			
			long nowMillis=nowDate.getTime();
			long endMillis=endDate.getTime();
			long duration=endMillis-nowMillis;
			if (duration<=0 || !active) {
				hideCountdown();				
				return;
			}
			if (notificationLayout!=null) notificationLayout.setVisibility(View.VISIBLE);
			// Any running timer is cancelled first, so only one timer ever writes to
			// notificationText.
			if (limitTimer!=null) limitTimer.cancel();
			limitTimer=new CountDownTimer(duration, 1000) {
	        @Override
	        public void onTick(long millisUntilFinished) {
	            // The remaining time is split into fields. For example, 7509 s gives 125 min and 9
	            // s, then 2 h and 5 min, and so shows "02:05:09".
	            long secondsRemaining = millisUntilFinished / 1000;
	            long minutes = secondsRemaining / 60;
	            long remainingSeconds = secondsRemaining % 60;
	            long hours = minutes / 60;
	            minutes = minutes % 60;

	            String timeLeftFormatted;
	            // Above 23 hours the notimelimit text is shown. Below one hour only mm:ss is
	            // shown, and below one minute only ss, so 45 s shows "45".
	            if (hours>23) {
	                timeLeftFormatted =getString(R.string.notimelimit);
	            }else if (hours > 0) {
	                timeLeftFormatted = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
	            } else if (minutes > 0) {
	                timeLeftFormatted = String.format("%02d:%02d", minutes, remainingSeconds);
	            } else {
	                timeLeftFormatted = String.format("%02d", remainingSeconds);
	            }

	            notificationText.setText(timeLeftFormatted);
	        	}                

	        @Override
	        public void onFinish() {
	        	try {
	        		// When the end is reached, updateActivateState finds the end in the past and
	        		// switches the menu item to its checked state.
	        		if (notificationLayout!=null) notificationLayout.setVisibility(View.GONE);
	        		updateActivateState();
	        	}catch(Exception ex){}
	            }
	        };
	    limitTimer.start();
			
		}catch(Exception ex) {}
		
	}

	/**
	 * Returns a Calendar weekday constant for the default locale, from 1 (Sunday) to 7 (Saturday).
	 */
	private int getFirstDayOfWeek() {
	    Calendar calendar = Calendar.getInstance(Locale.getDefault());
	    return calendar.getFirstDayOfWeek();
	}
	
	/**
	 * Local time as yyyyMMddHHmmss. Every field is zero-padded to a fixed width, so a string
	 * comparison against another stamp of this form orders the two by time.
	 */
	public static String currentTimestamp() {
		 Calendar today=Calendar.getInstance();
		 String r= String.format("%04d%02d%02d", 
				today.get(Calendar.YEAR), today.get(Calendar.MONTH)+1, today.get(Calendar.DAY_OF_MONTH));
		 r+=String.format("%02d%02d%02d", today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));	
		 return r;
	}
	
	/**
	 * Redraws all 168 cells. The first adapter that throws ends the loop, and the remaining cells
	 * are not notified.
	 */
	private void notifyAllCells() {
		for (int hourPos=0;hourPos<24;hourPos++) {
			for (int dayPos=0;dayPos<7;dayPos++) {
				try {grid.getAdapter(dayPos, hourPos).notifyDataSetChanged();}catch(Exception ex) {return;}
			}			
		}
	}
	
	/**
	 * Lists the choices in DurationOptions.durations in array order, so the tapped position
	 * indexes the same array in the click handler.
	 */
	private void showActivateDialog() {
		try {
				final Dialog dialog = new Dialog(this);
			    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
				dialog.setContentView(R.layout.dialog_escuchame);
				TextView txtSelectDuration=((TextView)dialog.findViewById(R.id.txtSelectDuration));
				txtSelectDuration.setVisibility(View.GONE);
				ArrayList<Elementos> durationItems = new ArrayList<Elementos>();
			  for (int duration:DurationOptions.durations) {
				  Elementos e;
				  
			  // Values below 60 are shown as minutes. Integer.MAX_VALUE is shown as no limit, and
			  // any other value as whole hours by integer division, so 120 gives "2 hours" and 90
			  // gives "1 hour".
			  if (duration<60) {
				  e=new Elementos(String.format("%d %s", duration,getString(R.string.min)), 0, 10);
				  } else {
					  if (duration==Integer.MAX_VALUE) {
						  e=new Elementos(getString(R.string.notimelimit), 0, 10);
					  } else {
						  int hours=duration/60;
						  if (hours==1) {
							  e=new Elementos(String.format("1 %s", getString(R.string.hour)), 0, 10);
						  } else {
							  e=new Elementos(String.format("%d %s", hours,getString(R.string.hours)), 0, 10);
						     }
					  }
				  }
			  durationItems.add(e);
			  }
			  
			  ElementosAdapter adapterMinutos=new ElementosAdapter(this, durationItems, 11);
			  ListView durationList = dialog.findViewById(R.id.listaOpc);  
			  dialog.setCancelable(true);
			  durationList.setAdapter(adapterMinutos);
			  durationList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
					  dialog.dismiss();
					  // The chosen minutes are sent through applyDuration, and the dialog is
					  // closed first.
					  int duration=DurationOptions.durations[position];
					  applyDuration(duration);
					}catch(Exception ex) {
					  }							
				}
			  });

		    dialog.show();
		    
		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {						
				@Override
				public void onCancel(DialogInterface dialog) {
			    }
			   }
		    );
		    
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Puts the selected device's name and online flag, as stored in AppSettings, into the toolbar
	 * title.
	 */
	private void refreshTitle() {
		try {
			AppSettings settings=AppSettings.getInstance(this);
			String name=settings.getHijoNombre(DeviceManager.SELECTED);
			boolean isOnline=settings.getConectado(DeviceManager.SELECTED);
			ToolbarHelper.setStatusText(this, titleView, name, isOnline);
		}catch(Exception ex){}		
	}
	
	/**
	 * Notifies each adapter and clears the selection flag of every cell. invalidateOptionsMenu
	 * then makes the menu rebuild, which hides add and delete because nothing is selected.
	 */
	private void refreshGrid() {
		try {
			for (int hour=0;hour<24;hour++) {
				for (int day=0;day<7;day++) {
					grid.getAdapter(day, hour).notifyDataSetChanged();
					((WeekPlanner.Cell)grid.getListView(day, hour).getTag()).setSelected(false);
				}
			}
			table.invalidate();
			invalidateOptionsMenu();
		}catch(Exception ex) {}
	}
	
	/**
	 * Reads the stored planner list for the selected device into the grid and refreshes an open
	 * duration dialog. The flag is reset in the catch block as well, so a failed load does not
	 * block later reloads.
	 */
	private void reloadData() {
		try {
			if (!reloading) {
				reloading=true;
				AppSettings settings=AppSettings.getInstance(PlannerActivity.this);
				ArrayList<String> data=settings.loadPlannerList(DeviceManager.SELECTED);
				grid.load(data);
				if (durationDialog!=null) {
					durationDialog.refresh();
				}
				reloading=false;
			}
		}catch(Exception ex) {
			reloading=false;
		}
	}
	
	/**
	 * Add appears when any cell is selected. Delete appears only when a selected cell also has
	 * content. The break only leaves the inner loop, but once canDelete is true it stays true.
	 */
	private void updateMenuItems() {
		try {
			if (getAddItem()==null) return;
			if (getDeleteItem()==null) return;
			boolean canAdd=false;
			boolean canDelete=false;
			for (int hour=0;hour<rows.size();hour++) {
				for (int i=0;i<rows.get(hour).size();i++) {
					WeekPlanner.Cell cell=(WeekPlanner.Cell)rows.get(hour).get(i).getTag();
					if (cell.isSelected()) {
						if (cell.hasContent()) {
							canAdd=true;
							canDelete=true;
							break;
						}
						canAdd=true;
					}
				}
			}
			boolean optAdd=getAddItem().isVisible();
			boolean optDelete=getDeleteItem().isVisible();
			// Runs inside onCreateOptionsMenu, so the items are only set, without a new rebuild.
			if (optAdd!=canAdd || optDelete!=canDelete) {
				getAddItem().setVisible(canAdd);
				getDeleteItem().setVisible(canDelete);
			}
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Redraws the activate menu item and picks between countdown and hidden. With state 0 and an
	 * end still ahead, the item is unchecked with the "desactivated" icon and the timer starts.
	 * With state 0 and the end passed, it is checked with the "activated" icon. Any other state
	 * leaves it unchecked.
	 */
	private void updateActivateState() {
		try {
			AppSettings settings=AppSettings.getInstance(this);
			int forgeniora=settings.getPlannerForgenioraState(DeviceManager.SELECTED);
			String gEnd=settings.getPlannerForgenioraEnd(DeviceManager.SELECTED);
			boolean active=false;
			if (activateItem!=null) {
				if (forgeniora==0) {//activado
					// Both sides are 14-digit local stamps, so compareTo orders them by time.
					if (normalizeTimestamp(gEnd).compareTo(currentTimestamp())>0) active=true;
					if (!active) {//tiempo agotado
						activateItem.setIcon(R.drawable.activated);
						activateItem.setChecked(true);
					}else {
						activateItem.setIcon(R.drawable.desactivated);
						activateItem.setChecked(false);
					}
				} else {//desactivado
					activateItem.setIcon(R.drawable.desactivated);
					activateItem.setChecked(false);
				}
			}

			// While activateItem is null (before the menu exists), active stays false, so the
			// countdown is hidden even if a limit is running.
			if (active) {
				startLimitTimer();
			}else {
				hideCountdown();
			}
		}catch(Exception ex) {
			
		}
	}
	
	/**
	 * Writes the removal of one item from a single slot. An empty change map (for example, an item
	 * with an empty label) sends nothing and shows no wait dialog.
	 */
	private void saveEntries(int day,int hour,PlannerData item,ArrayList<PlannerData> all) {
		try {
			final Map<String,Object> changes=buildChangeMap(day,hour,item,all);
			if (changes.size()>0) {
				SyncRunner.run(this, new SyncCallback() {
					public boolean onError() {
						return false;
					}
					public void onSuccess() {
						try {
							loader.showWait();
							PolicySync.applyUpdates(DeviceManager.SELECTED, changes, saveCallback);
						}catch(Exception ex) {}
					}
				});
			}
		}catch(Exception e) {}				
	}

	/**
	 * toColumn turns the column number into a Calendar weekday, and that weekday is then used to
	 * read the short name.
	 */
	private void setDayLabel(TextView textView,int day) {
		textView.setText(shortDayName(toColumn(day)));
		textView.setTextSize(8);	
	}


	/**
	 * True when the forgeniora state is 0 and its end time is now or earlier. This is the same
	 * test that gives the checked menu item in updateActivateState.
	 */
	public static boolean isLocked(Context context) {
		AppSettings settings=AppSettings.getInstance(context);
		int forgeniora=settings.getPlannerForgenioraState(DeviceManager.SELECTED);
		String gEnd=settings.getPlannerForgenioraEnd(DeviceManager.SELECTED);
		return (forgeniora==0 && normalizeTimestamp(gEnd).compareTo(currentTimestamp())<=0);
	}
	
	//convierte una marca de tiempo UTC a la hora local
	private static String normalizeTimestamp(String gEnd) {
		 // The stored end is parsed as UTC and formatted in the default zone. For example, hour 12
		 // UTC comes out as hour 14 in a UTC+2 zone. If parsing fails, end stays at the current
		 // time, so the current local time is returned.
		 SimpleDateFormat utcFormat=new SimpleDateFormat("yyyyMMddHHmmss");
	     utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	     Date end=new Date();
	     try {
	        end=utcFormat.parse(gEnd);	        
	     }catch(ParseException e) {e.printStackTrace();}
	     // No zone is set here, so the default zone applies. The output has the same 14-digit
	     // shape as currentTimestamp, which the string comparisons in this class depend on.
	     SimpleDateFormat localFormat=new SimpleDateFormat("yyyyMMddHHmmss"); 
	     return localFormat.format(end);	
	}
	
	/**
	 * Works out the database change that removes item from the slot (day, hour), given all items
	 * in that slot. Each key is the device's schedule path plus a slot key from PolicySync. A null
	 * value deletes that key, and if anything throws, whatever has been built so far is returned.
	 */
	private Map<String,Object> buildChangeMap(int day,int hour,PlannerData item,ArrayList<PlannerData> all) {
		Map<String,Object> changes=new HashMap<String,Object>();
		String key=null;
		try {
			// An item with an activity type clears the slot's li key entirely.
			if (item.getActivityType()>=0) {
				key=PolicySync.liKey(day,hour);
				changes.put(DatabasePaths.schedulePath(DeviceManager.SELECTED)+key,null);
				return changes;
			}
			int modeType=item.getModeType();
			if (modeType>=0) {
				// Modes 8 and 9 clear the mu key entirely. For any other mode, the key is
				// rewritten from the remaining mode numbers.
				if (modeType==8 || modeType==9) {
					key=PolicySync.muKey(day,hour);
					changes.put(DatabasePaths.schedulePath(DeviceManager.SELECTED)+key,null);
					return changes;
				}
				String modified="";
				// Every entry with the removed mode, and every negative mode, is skipped, and the
				// rest are joined with "_". For example, modes 2, 5 and 3 with 5 removed give
				// "2_3". An empty string is written when nothing remains.
				for (PlannerData pd:all) {
					int v=pd.getModeType();
					if (v==modeType || v<0) continue;
			        if (modified.equals("")) modified=String.valueOf(v); else modified+="_"+v;
				}
				key=PolicySync.muKey(day,hour);
				changes.put(DatabasePaths.schedulePath(DeviceManager.SELECTED)+key,modified);
			}else {
				String label=item.getLabel();
				if (label.equals("")) return changes;
				String modified="";
				// Labels are joined the same way. For example, a, b and c with b removed give
				// "a_c". When no label remains, the ap key is deleted with null instead.
				for (PlannerData pd:all) {
					String v=pd.getLabel();
					if (v.equals(label) || v.equals("")) continue;
			        if (modified.equals("")) modified=v; else modified+="_"+v;
				}
				key=PolicySync.apKey(day,hour);
				if (!modified.equals("")) {
					changes.put(DatabasePaths.schedulePath(DeviceManager.SELECTED)+key,modified);
				}else changes.put(DatabasePaths.schedulePath(DeviceManager.SELECTED)+key,null);				
			}
			
		}catch(Exception ex) {}
		return changes;
	}	
	
	/**
	 * Only one context dialog exists at a time, and an open one is closed before a new one is
	 * built.
	 */
	private void showContextDialog(final ListView listView) {
		try {
			if (contextDialog!=null) {
				contextDialog.dismiss();
				contextDialog=null;
			}
			contextDialog=new Dialog(this);
			contextDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
			contextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			contextDialog.setCancelable(true);
			contextDialog.setContentView(R.layout.dialogo_context);
			Button btnOpen=contextDialog.findViewById(R.id.btnOpen);
			btnOpen.setText(getString(R.string.abrir));
			btnOpen.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// "Open" selects the cell and opens the ScheduleDialog for that slot.
						// "Select" only toggles the cell's selection and rebuilds the menu.
						WeekPlanner.Cell cell=(WeekPlanner.Cell)listView.getTag();
						cell.setSelected(true);
						showDurationDialog(listView);
						contextDialog.dismiss();
						contextDialog=null;
					}catch(Exception e) {}
				}
			});
			
			Button btnSelect=contextDialog.findViewById(R.id.btnSelect);
			btnSelect.setText(getString(R.string.seleccionar));
			btnSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						contextDialog.dismiss();
						contextDialog=null;
						WeekPlanner.Cell cell=(WeekPlanner.Cell)listView.getTag();
						cell.setSelected(!cell.isSelected());
						invalidateOptionsMenu();
					}catch(Exception ex) {}
				}
			});

			// Every way of closing the dialog redraws all cells, so any change in selection
			// becomes visible.
			contextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					try {
						notifyAllCells();
					}catch(Exception e) {}

				}
			});
			contextDialog.show();
		}catch(Exception ex) {
			contextDialog=null;
		}
	}	
	
	/**
	 * Maps the day code at the front of a cell label to a day index, with Monday as 0 and Sunday
	 * as 6, which matches the grid columns. Any other label gives -1.
	 */
	private int dayIndex(String label) {
		if (label.startsWith("lun")) return 0;
		if (label.contains("mar")) return 1;
		if (label.contains("mie")) return 2;
		if (label.contains("jue")) return 3;
		if (label.contains("vie")) return 4;
		if (label.contains("sab")) return 5;
		if (label.contains("dom")) return 6;   
		return -1;
	}
	
/**
 * Every day code from dayCode is three characters long, so the rest of the label is the hour. For
 * example, "jue14" gives 14.
 */
private int parseHour(String label) { 	   
    return Integer.parseInt(label.substring(3));
}
	
	//transforme el índice del día de la semana a la nomenclatura de la base de datos
	private int toColumn(int day) {
		// The sum is congruent to day modulo 7, so the result is day%7+1. With first day 2, column
		// 1 gives ((1-1-1+7)%7+2)%7+1 = 2 (Monday) and column 7 gives 1 (Sunday).
		return ((((day-1-(getFirstDayOfWeek()-1))+7)%7)+getFirstDayOfWeek())%7+1;
	}

	private String shortDayName(int day) {
		DateFormatSymbols dfs = new DateFormatSymbols();
		// The array is indexed by Calendar weekday constants 1 to 7, and element 0 is not a
		// weekday.
		return dfs.getShortWeekdays()[day];
	}	
	
	private String dayCode(int day) {
		// Gives the three-letter code of the weekday for a column. buildGrid puts it into cell
		// labels, and dayIndex and parseHour read it back from there.
		switch(toColumn(day)) {
		case 1:
			return "dom";
		case 2:
			return "lun";
		case 3: 
			return "mar";
		case 4: 
			return "mie";						
		case 5:
			return "jue";							
		case 6:
			return "vie";			
		case 7: 
			return "sab";
		 default:
			 return "_00";
		}
	}
	
    /**
     * Builds 24 table rows with 8 columns each. Column 0 is a tappable hour label, and columns 1
     * to 7 are the grid's ListViews for day indexes 0 to 6. grid, table and rows must exist before
     * this runs, which onCreate ensures.
     */
    @SuppressLint("ClickableViewAccessibility")
	private void buildGrid() {
    	try {
    		setDayLabel((TextView)findViewById(R.id.txtLun),1);
    		setDayLabel((TextView)findViewById(R.id.txtMar),2);	
    		setDayLabel((TextView)findViewById(R.id.txtMie),3);	
    		setDayLabel((TextView)findViewById(R.id.txtJue),4);	
    		setDayLabel((TextView)findViewById(R.id.txtVie),5);	
    		setDayLabel((TextView)findViewById(R.id.txtSab),6);	
    		setDayLabel((TextView)findViewById(R.id.txtDom),7);	
    		rowParams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
    		int cellWidth=(int) getResources().getDimension(R.dimen.chart_width);
			cellParams=new TableRow.LayoutParams(cellWidth,cellWidth,1);
			
    		for(int i=0;i<24;i++){
                row=new TableRow(this);
                row.setLayoutParams(rowParams);
                table.addView(row);
                rowCells=new ArrayList<ListView>(); 
                int day=getFirstDayOfWeek();
                int count=0;
                for (int j=0;j<8;j++) {
                	if (j==0) {
           			 TextView tv=new TextView(this);
           			 tv.setLayoutParams(cellParams);
           			 tv.setBackgroundResource(R.drawable.planner_day_cell_shape_default);
           			 // The tag "hour_00" is what cellClickListener splits to find the hour row.
           			 tv.setTag(i+"_"+"00");
           			 tv.setText(String.format("%d:00", i));
           			 tv.setTextColor(getResources().getColor(R.color.black));
           			 tv.setGravity(Gravity.CENTER);
           			 
           			 row.addView(tv); 
           			tv.setOnClickListener(cellClickListener);
                	}
                	else {
                		String text=dayCode(j);
                		int hour=i;
                		// The label is the day code followed by the hour, such as "mar9" for
                		// Tuesday at 9. showDurationDialog parses this label back into a day and
                		// an hour.
                		final String key=text+hour;  
               			// count is the day index 0 to 6 of this column, in the same order as
               			// rowCells, so rows.get(hour).get(count) is this cell.
               			ListView lv=grid.getListView(count, hour);
                		lv.setLayoutParams(cellParams);
                		lv.setFooterDividersEnabled(false);
                		lv.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
                		lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
                		lv.setDividerHeight(0);   

                		WeekPlanner.Cell item=(WeekPlanner.Cell)lv.getTag();
                		item.label=key;
                		lv.setAdapter(grid.getAdapter(count, hour));
                		rowCells.add(lv);
                        row.addView(lv);

                		lv.setOnItemClickListener(new OnItemClickListener() {
                			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                			}
                		});
               			final ListView listView=lv;
               			
                		lv.setOnTouchListener(new OnTouchListener() {    //quito la selección
           					@Override
           					public boolean onTouch(View v, MotionEvent event) {
           						try {
                					// On touch release, while anything is selected, a tap only
                					// toggles this cell. With nothing selected, a cell with
                					// content opens the context dialog instead, and an empty cell
                					// becomes selected.
                					if (event.getAction() == MotionEvent.ACTION_UP) {	
                						boolean selected=false;
                						for (int x=0;x<rows.size();x++) {
                    						for (int y=0;y<rows.get(x).size();y++) {
                    							WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(x).get(y).getTag();    							
                    							if (item.isSelected()) selected=true;
                    						}                					
                						}
                						if (selected) {
                							WeekPlanner.Cell item=(WeekPlanner.Cell)listView.getTag();
                							item.setSelected(!item.isSelected());
                    					}else {
                    						WeekPlanner.Cell item=(WeekPlanner.Cell)listView.getTag();
                    						if (item.hasContent()) {
                    							showContextDialog(listView);
                    							return false;
                    						}
                    						item.setSelected(!item.isSelected());                    							
                    					}
                						invalidateOptionsMenu();   						
                    				}
           						}catch(Exception ex) {}
            					// Returning false leaves the event to the ListView, so its own
            					// touch handling still runs.
            					return false;
           					}
        				});
                		
                		count++;
                		day++;
                		day=day%7+1;
                	}
                }
                rows.add(rowCells);
        	}
    		// Starts with no cell selected and the menu rebuilt for that state.
    		refreshGrid();
    	}catch(Exception ex) {
    		
    	}
	}
    

    /**
     * Hides the countdown row and stops the timer, without clearing the limitTimer field.
     */
    private void hideCountdown() {
		if (notificationLayout!=null) notificationLayout.setVisibility(View.GONE);
		if (limitTimer!=null) limitTimer.cancel();
    }
    
    /**
     * Opens the ScheduleDialog for the cell's slot, taking day and hour from its label. For
     * example, "vie17" gives day 4 and hour 17. durationDialog stays set until onDialogClosed,
     * onPause or a failure here clears it.
     */
    public void showDurationDialog(ListView listView) {
    	try {
    		WeekPlanner.Cell item=(WeekPlanner.Cell)listView.getTag();
			String label=item.label;
			int day=dayIndex(label);
			int hour=parseHour(label);   	
			durationDialog=new ScheduleDialog(this, day, hour, grid, dialogCallback);
			durationDialog.show();
    	}catch(Exception ex){
    		durationDialog=null;
    	}    	    	
    }
    
    /**
     * Only one paste dialog exists at a time. pasteListener and saveCallback clear the field when
     * the dialog is done.
     */
    public void showPasteDialog(ArrayList<PlannerData> values) {    	
    	try {
    		if (pasteDialog!=null) {
    			pasteDialog.dismiss();
    			pasteDialog=null;
    		}
    		pasteDialog=new PlannerPickerDialog(this, values, grid, pasteListener);
    		pasteDialog.show();
    	}catch(Exception ex)
    	{
    		pasteDialog=null;
    	}
    }    
    
	/**
	 * Toggles a whole day column. The view's tag is parsed as the column index into each hour row.
	 * If any cell in that column is selected, the whole column is cleared; only when none is
	 * selected is every hour selected.
	 */
	public void activarTodoDia(View coll) {
		try {
			int day=Integer.parseInt((String) coll.getTag());
			boolean selected=true;
			for (int hour=0;hour<rows.size();hour++) {
				WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(hour).get(day).getTag();    							
				if (item.isSelected()) {
					selected=false;
					break;
				}
			}
			for (int hour=0;hour<rows.size();hour++) {
				WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(hour).get(day).getTag();    							
				item.setSelected(selected);    							
			}
			
			invalidateOptionsMenu();
		}catch(Exception ex) {}
	}

	public void activarTodoTodo(View coll) {
		try {
			boolean selected=false;
			int count=0;
			// selected turns true once every cell (24 x 7) is selected, and then every cell is
			// cleared. With fewer selected cells, every cell is selected.
			for (int hour=0;hour<rows.size();hour++) {
				for (int day=0;day<rows.get(hour).size();day++) {
					WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(hour).get(day).getTag();    							
					if (item.isSelected()) count++;
					if (count==rows.size()*rows.get(hour).size()) selected=true;							
				}
			}
			for (int hour=0;hour<rows.size();hour++) {
				for (int day=0;day<rows.get(hour).size();day++) {
					WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(hour).get(day).getTag();    							
					item.setSelected(!selected);
				}
			}
			invalidateOptionsMenu();
		}catch(Exception ex) {}
	}
	
	public MenuItem getAddItem() {
		return addItem;
	}
	
	public void setAddItem(MenuItem add) {
		this.addItem=add;
	}
	
	public MenuItem getDeleteItem() {
		return deleteItem;
	}
	
	public void setDeleteItem(MenuItem delete) {
		this.deleteItem=delete;
	}
	
	/**
	 * If all 7 cells of the hour row are selected, the row is cleared; otherwise every cell in it
	 * is selected. For example, 3 of 7 selected becomes all 7 selected.
	 */
	public void toggleHourRow(int hour) {
		try {
			boolean selected=false;
			int count=0;
			for (int index=0;index<rows.get(hour).size();index++) {
				WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(hour).get(index).getTag();
				if (item.isSelected()) count++;
				if (count==rows.get(hour).size()) selected=true;
			}
			for (int index=0;index<rows.get(hour).size();index++) {
				WeekPlanner.Cell item=(WeekPlanner.Cell)rows.get(hour).get(index).getTag();
				item.setSelected(!selected);					
			}
			invalidateOptionsMenu();
		}catch(Exception ex) {}		
	}

	/**
	 * Sets the forgeniora state after a SyncRunner check. Integer.MAX_VALUE sends state 1 with
	 * empty times. Any other value sends state 0 with a start of now and an end of now plus the
	 * minutes, both as UTC stamps.
	 */
	public void applyDuration(final int minutes) {
		try {
			SyncRunner.run(this, new SyncCallback() {
				public boolean onError() {
					return false;
				}
				public void onSuccess() {
					try {
						if (minutes==Integer.MAX_VALUE) {
							DeviceSettingsSync.setPlannerState(DeviceManager.SELECTED, 1, "", "");
						}else {
							Calendar c=Calendar.getInstance();
							String startTs=String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
							// Calendar.add carries into the hour, day and month, so a limit that
							// runs past midnight still gets a correct end stamp.
							c.add(Calendar.MINUTE, minutes);
							String endTs=String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
							SimpleDateFormat sdUtc=new SimpleDateFormat("yyyyMMddHHmmss");
							SimpleDateFormat sdLocal=new SimpleDateFormat("yyyyMMddHHmmss");
							Date start=new Date();
							Date end=new Date();
							try {
								// The local stamps are parsed in the default zone and then
								// formatted in UTC. For example, 14:10:00 plus 30 minutes in a
								// UTC+2 zone is sent as 12:10:00 and 12:40:00.
								start=sdLocal.parse(startTs);
								end=sdLocal.parse(endTs);
							}catch(ParseException e) {e.printStackTrace();}
							sdUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
							String utcStart=sdUtc.format(start);
							String utcEnd=sdUtc.format(end);
							DeviceSettingsSync.setPlannerState(DeviceManager.SELECTED, 0, utcStart, utcEnd);
						}
					}catch(Exception ex) {}
				}
			});
		}catch(Exception ex) {}
	}

	/**
	 * Every way out of the screen (back, up, or the back key while waiting) ends in finish, so the
	 * slide-out animation is always applied.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onBackPressedWhileWaiting() {
		this.finish();		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();		
	}
	
	/**
	 * offlineHandler is created before the null check, and everything else only when the
	 * SyncManager exists. rows and grid are created before buildGrid, which binds the grid's
	 * cells, and reloadData then fills them from stored data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		syncManager=SyncManager.getInstance(this);
		offlineHandler=new WaitDialog2(this,this);
		if (syncManager!=null) {
		try{
			setContentView(R.layout.activity_horario);     
			findViewById(R.id.baseLayout); 
			loader=new WaitDialog(this,this);
			titleView=ToolbarHelper.buildToolbarBar(null, this, getString(R.string.horario), helpListener);
			refreshTitle();			
			notificationLayout=findViewById(R.id.layNotification);
			notificationText=findViewById(R.id.rightNotification);
			rows=new ArrayList<ArrayList<ListView>>(); 
			rowCells=new ArrayList<ListView>();
			grid=new WeekPlanner(this,DeviceManager.SELECTED);
			table=findViewById(R.id.tLayout);
	        table.setStretchAllColumns(true);
	        buildGrid();
	        reloadData();
		
			// After the sync check, the wait dialog is shown and the three node listeners are
			// registered with true. One of their callbacks hides the dialog again.
			SyncRunner.run(this, new SyncCallback() {

				@Override
				public boolean onError() { return false; }

				public void onSuccess() {
					try {
						loader.showWait();
						PolicySync.register(PlannerActivity.this, DeviceManager.SELECTED, true, scheduleSyncListener);
						AppListSync.addListener(PlannerActivity.this, DeviceManager.SELECTED, true, settingsSyncListener);
						DeviceSettingsSync.start(PlannerActivity.this, DeviceManager.SELECTED, true, limitSyncListener);
					}catch(Exception ex) {}
				}
			});	
	
		}catch(Exception ex) {
			Log.d("PlannerActivity",Log.getStackTraceString(ex));
		}	
		}
	}	
	
		/**
		 * Runs again on every invalidateOptionsMenu call, which is how selection changes and
		 * refreshes reach the menu. Add and delete are hidden first, then updateMenuItems shows
		 * what the current selection allows.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		  try {
			getMenuInflater().inflate(R.menu.menu_scheduler, menu);
			activateItem=menu.findItem(R.id.mnuActivate);
			activateItem.setVisible(true);
			updateActivateState();
			// setVisible returns the same MenuItem, so the stored reference is the item that was
			// just hidden.
			setDeleteItem(menu.findItem(R.id.mnuDelete).setVisible(false));
			setAddItem(menu.findItem(R.id.mnuAdd).setVisible(false));
			updateMenuItems();
		  }catch(Exception ev) {
				  
		  }
		  return true;
		}	
	
	/**
	 * Removes the three node listeners registered in onCreate or onRefresh and hides any wait
	 * dialog left open.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {PolicySync.unregister(scheduleSyncListener);}catch(Exception ex) {}
		try {AppListSync.removeListener(settingsSyncListener);}catch(Exception ex) {}
		try {DeviceSettingsSync.removeListener(limitSyncListener);}catch(Exception ex) {}	
		try {loader.hideWait(true);}catch(Exception ex) {}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		try {
        switch (item.getItemId()) {
        case R.id.mnuActivate: 
        	// A checked item opens the duration picker. When unchecked, checked is false, so state 0
        	// is sent with empty start and end.
        	boolean checked=item.isChecked();
    		if (checked) {//activado (lo desactivo)
    			showActivateDialog();
    		}else {//desactivado (lo activo)
    			DeviceSettingsSync.setPlannerState(DeviceManager.SELECTED, checked?1:0, "", "");
    		}
            break;

        // Copies the items of every selected slot, in day then hour order, as clones, so the paste
        // dialog works on copies rather than the grid's own objects.
        case R.id.mnuAdd:
        	ArrayList<PlannerData> allCopy=new ArrayList<PlannerData>();
        	for (int day=0;day<7;day++) {
        		for (int hour=0;hour<24;hour++) {
        			if (grid.isSelected(day, hour)) {
        				for (PlannerData pd:grid.getItems(day, hour)) {
        					allCopy.add(pd.clone());
        				}
        			}
        		}
        	}	
    		showPasteDialog(allCopy);
            return true;
        // Shows a yes/no dialog. Yes removes every key of the selected slots after a SyncRunner
        // check, and the dialog is dismissed whether or not anything was selected.
        case R.id.mnuDelete:
    		final Dialog dialog = new Dialog(this);
    	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setCancelable(true);
    		dialog.setContentView(R.layout.dialogo_nuevoregistro);   

    		TextView txtTitulo = dialog.findViewById(R.id.txtTitulo);
    		TextView txtMsg = dialog.findViewById(R.id.txtMsg);
    		EditText nregistro=dialog.findViewById(R.id.nuevoRegistro);  

    		txtTitulo.setText(R.string.borrarSelecc);
    		txtMsg.setVisibility(View.GONE);
    		nregistro.setVisibility(View.GONE);
    		Button btnOk=((Button)dialog.findViewById(R.id.btnOk));
    		btnOk.setText(getString(R.string.si));

    		btnOk.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				final ArrayList<String> entries=collectSelectedEntries();
    				if (entries.size()>0) {
    					SyncRunner.run(PlannerActivity.this, new SyncCallback() {

							@Override
							public boolean onError() {
								return false;
							}

							@Override
							public void onSuccess() {
								try {									
    			    				loader.showWait();
    			    				PolicySync.removeEntries(DeviceManager.SELECTED, entries, saveCallback);
    				    		}catch(Exception ex) {}									
							}

    					});
    				}else dialog.dismiss();
    				dialog.dismiss();
    			}
    		});	   

    		Button btnCancel=((Button)dialog.findViewById(R.id.btnCancel));
    		btnCancel.setText(getString(R.string.no));    		
    		btnCancel.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				try {
    					dialog.dismiss();
    				}catch(Exception ex) {}
    			}
    		});

    		dialog.show();    		   		
    		
            return true;
      }
     }catch(Exception ex) {
    	 
     }
     // The activate case breaks out of the switch and ends here, as does any item not handled
     // above or any case that throws.
     return super.onOptionsItemSelected(item);
   }	
	
	/**
	 * For each selected slot, in day then hour order, adds three keys: li, mu and ap. Two selected
	 * slots give six keys.
	 */
	private ArrayList<String> collectSelectedEntries(){
		ArrayList<String> entries=new ArrayList<String>();
		try {
			for (int day=0;day<7;day++) {
				for (int hour=0;hour<24;hour++) {
					if (grid.isSelected(day, hour)) {
						String linkKey=PolicySync.liKey(day, hour);
						String modeKey=PolicySync.muKey(day, hour);
						String appKey=PolicySync.apKey(day, hour);
						entries.add(linkKey);
						entries.add(modeKey);
						entries.add(appKey);
					}
				}
			}
		}catch(Exception ex) {}
		return entries;
	}

    /**
     * Stops everything that would update the screen in the background. The pending update is
     * removed, the timer is cancelled, and all three dialogs are closed and cleared. The screen is
     * marked not resumed before the connection listener is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
		try {handler.removeCallbacks(updateRunnable);}catch(Exception ex) {}
		try {
	        if (limitTimer!=null) {
	            limitTimer.cancel();
	            limitTimer=null;
	        }
		}catch(Exception ex) {}		
		try {
			if (pasteDialog!=null) pasteDialog.dismiss();
			pasteDialog=null;
		}catch(Exception ex) {}
		try {
			if (durationDialog!=null) durationDialog.dismiss();
			durationDialog=null;
		}catch(Exception ex) {}	
		try {
			if (contextDialog!=null) contextDialog.dismiss();
			contextDialog=null;
		}catch(Exception ex) {}	
    	try {
    		resumed=false;
    		offlineHandler.hide(true);
    		syncManager.removeListener(syncListener);
    	}catch(Exception ex) {}     	
    }	
	
    @Override
    protected void onResume() {
        super.onResume();
       	try {
       		resumed=true;
       		ToolbarHelper.fixToolbarWidth(this);
    		// The offline dialog is shown right away when there is no network. After that,
    		// syncListener's onConnectionChanged keeps it in step.
    		if (!NetworkMonitor.isOnline(this)) {
    			offlineHandler.show();
    		}
    		// Rebuilds the activate icon and the countdown that onPause stopped.
    		try {handler.post(updateRunnable); }catch(Exception ev) {}
    		syncManager.addListener(syncListener);
       	}catch(Exception ex) {}
    }	
	
	/**
	 * The toolbar's up arrow leaves the screen through finish, which applies the same slide
	 * animation as back.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
