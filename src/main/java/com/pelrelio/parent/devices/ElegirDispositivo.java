/*
 * Lists the child devices linked to this parent and lets the user either pick one or link a new
 * one by scanning a QR code. Tapping a row selects that device and closes the screen. The add menu
 * item asks for confirmation and then opens the scanner. A valid scan produces a serial that is
 * registered with the cloud and polled for each second until the device manager knows it. While
 * resumed, sync refreshes update the title and either rebuild the list or ask for a nickname for a
 * device returned by requestInitDevice. The scanned serial survives recreation through the saved
 * state.
 */
package com.pelrelio.parent.devices;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.help.MessageDialog;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.ActivationSettings;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;
import com.google.zxing.client.android.CaptureActivity;

public class ElegirDispositivo extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private DeviceAdapter adapter;
	private DeviceManager selector = null;
	private SyncManager syncManager = null;
	private TextView titleView = null;
	private ProgressDialog progressDialog = null;
	private ListView deviceList;
	private Dialog dialog = null;
	private MessageDialog errorNotifier = null;
	/**
	 * Serial derived from the last valid QR scan; it starts empty and is restored under the key
	 * "scanSerial" after recreation.
	 */
	private String scannedSerial = "";
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * polling below runs on that thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Attached in onResume and removed in onPause, so refreshes only reach a resumed screen.
	 */
	SyncListener syncListener = new SyncListener() {
		
		@Override
		public void onConnectionChanged(boolean available) {}
		
		@Override
		public void onRefresh() {
			try {
				AppSettings prefs = AppSettings.getInstance(ElegirDispositivo.this);
				titleView.setText(prefs.getHijoNombre(DeviceManager.SELECTED));
				// A fresh DeviceManager is built so that both the pending-device check and any
				// list rebuilt afterwards read current data.
				selector = new DeviceManager(ElegirDispositivo.this);
				String sel = selector.requestInitDevice(ElegirDispositivo.this);
				// A non-empty serial is selected and then named by the user; an empty one means
				// there is nothing to name, so any nickname dialog is closed and the list is
				// rebuilt instead.
				if(!sel.equals("")) {
					selector.selectDevice(sel);
					showNicknameDialog();
				} else {
					dismissDialog();
					populateList();
				}
			} catch (Exception e) {}
		}
	};
	
	/**
	 * Re-posts itself every 1000 ms until the scanned serial appears in the device manager; it
	 * then selects that device and hides the spinner. onDestroy removes any pending run.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			DeviceManager manager = new DeviceManager(ElegirDispositivo.this);
			if (manager.exists(scannedSerial)) {
				manager.selectDevice(scannedSerial);
				dismissProgress();
			} else
				handler.postDelayed(pollRunnable, 1000);
		}
	};

	
	/**
	 * Links the device in scannedSerial. A device that is already known is just selected.
	 * Otherwise a spinner is shown, sync runs, and the serial is registered. Polling starts only
	 * after onRegistered; every other register outcome hides the spinner.
	 */
	private void startLinking() {
		DeviceManager deviceManager = new DeviceManager(ElegirDispositivo.this);
		if (!deviceManager.exists(scannedSerial)) {
			showProgress();
			SyncRunner.run(this, new SyncCallback() {
				@Override
				public boolean onError() {
					dismissProgress();
					// Returning false from onError follows the SyncCallback contract; the spinner
					// is already hidden at this point.
					return false;
				}
				@Override
				public void onSuccess() {
					ParentCloud.registerDevice(ElegirDispositivo.this, scannedSerial, new ParentCloud.RegisterCallback() {
						@Override
						public void onUnknownError() {
							dismissProgress();
						}
						
						@Override
						public void onRegistered() {
							// Without this check a late callback would start polling on an
							// activity that is already gone.
							if (!isDestroyed())
								handler.postDelayed(pollRunnable, 1000);
						}
						
						@Override
						public void onCodeTaken() {
							dismissProgress();
						}
						
						@Override
						public void onInvalidInput() {
							dismissProgress();
						}
						
						@Override
						public void onQuotaReached() {
							dismissProgress();
						}
						
						@Override
						public void onCodeExpired() {
							dismissProgress();
							// Only the expired-code outcome tells the user why linking stopped;
							// the other failures just close the spinner.
							errorNotifier.showMessage(getResources().getString(R.string.linkdevicedisabled));
						}
					});
				}
			});
		} else
			deviceManager.selectDevice(scannedSerial);
		
	}
	
	/**
	 * Runs a sync first and builds the nickname dialog only on success. The null check on the
	 * dialog field keeps at most one such dialog open at a time.
	 */
	private void showNicknameDialog() {
		SyncRunner.run(this, new SyncCallback() {
			@Override
			public boolean onError() { return false; }
			@Override
			public void onSuccess() {
				if (dialog==null) {
					dialog=new Dialog(ElegirDispositivo.this);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 			dialog.setCancelable(true);
		 			dialog.setContentView(R.layout.dialogo_username) ;
		 	
		 			final TextView txtTitulo = dialog.findViewById(R.id.txtTitulo);
		 			txtTitulo.setText(R.string.usernamehijo);
		 	
		 			TextView txtMsg = dialog.findViewById(R.id.txtMsg);
		 			txtMsg.setVisibility(View.GONE);
		 	
		 			final EditText input = dialog.findViewById(R.id.nuevoRegistro);
		 	
		 			Button btnOk = dialog.findViewById(R.id.btnOk);
		 			btnOk.setText(getString(R.string.guardar));
		 			btnOk.setOnClickListener(new View.OnClickListener() {	
		 			public void onClick(View v) {
		 				try {
		 					// An empty name, or an exception while saving, closes the dialog and
		 					// opens a new one, so the prompt repeats until a name is saved or the
		 					// user cancels.
		 					if (input.getText().length() > 0) {
		 						String nombre = input.getText().toString();
		 						// The name is stored for DeviceManager.SELECTED, which is the
		 						// serial chosen just before in onRefresh.
		 						ActivationSettings.save(DeviceManager.SELECTED, nombre, null);
		 						dialog.dismiss();
		 						dialog = null;
		 					} else {
		 						dialog.dismiss();
		 						dialog = null;
		 						showNicknameDialog();
		 					}
		 				} catch (Exception e) {
		 					dialog.dismiss();
		 					dialog = null;
		 					showNicknameDialog();
		 				}
		 			}});
		 	
		 			Button btnCancel = dialog.findViewById(R.id.btnCancel);
		 			btnCancel.setText(getString(R.string.cancelar));
		 			btnCancel.setOnClickListener(new View.OnClickListener() {
		 				public void onClick(View v) {
		 					dialog.dismiss();
		 					dialog = null;
		 				}
		 			});
		 			dialog.show();
				}
			}
		});
	}
	
	private void openScanner() {
		try {
			Intent intent = new Intent(ElegirDispositivo.this, CaptureActivity.class);
			// Request code 1010 is the one onActivityResult checks for.
			startActivityForResult(intent, 1010);
		} catch (Exception e) {}
	}
	
	private void showProgress() {
		try {
			// The null guard keeps a single spinner; dismissProgress sets the field back to null
			// so a later call can show it again.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(ElegirDispositivo.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
				progressDialog.setIndeterminate(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		} catch (Exception e) {}
	}
	
	private void restoreSerial(Bundle state) {
		if (state != null)
			scannedSerial = state.getString("scanSerial", "");
	}
	
	private void dismissDialog() {
		try {
			if (dialog != null)
				dialog.dismiss();
			// The field is cleared even when no dialog was shown, so showNicknameDialog can build
			// a new one afterwards.
			dialog = null;
		} catch (Exception e) {}
	}
	
	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results from other requests, and cancelled scans, are ignored.
		if (requestCode == 1010 && resultCode == RESULT_OK) {
			try {
				String qr = intent.getStringExtra("codeqr");
				if (qr != null) {
					// Tokens that fail validation are dropped without any message to the user.
					if (DurationOptions.isValidToken(ElegirDispositivo.this, qr)) {
						// The serial is the rearranged form of the QR text, not the raw text.
						scannedSerial = DurationOptions.rearrangeString(qr);
						startLinking();
					}
				}
			} catch (Exception e) {
				Log.d("Genio", e.toString());
			}
		}
	}
 	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errorNotifier = new MessageDialog(this);
		syncManager = SyncManager.getInstance(this);
		// If no SyncManager instance is available, no layout is set and no fields are initialised.
		if (syncManager != null) {
			scannedSerial = "";
			progressDialog = null;
			// The serial is reset first, so it keeps a value only when saved state holds one.
			restoreSerial(savedInstanceState);
			AppSettings prefs = AppSettings.getInstance(this);
			selector = new DeviceManager(this);
			setContentView(R.layout.activity_elegir_dispositivo);
			deviceList = findViewById(R.id.listaDisp);
			try {
				titleView = ToolbarHelper.createTitleBar(ElegirDispositivo.this, prefs.getHijoNombre(DeviceManager.SELECTED));
			} catch (Exception e) {
				Log.d("Genio",Log.getStackTraceString(e));
			}
			populateList();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_menu_add, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			errorNotifier.hideMessage(true);
		} catch (Exception e) {}
		try {
			handler.removeCallbacks(pollRunnable);
		} catch (Exception e) {}
		try {
			if(dialog != null)
				dialog.dismiss();
		} catch(Exception e) {}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The position indexes selector.getList(), the same list populateList gave the
			// adapter. onRefresh replaces the selector before rebuilding the list, which keeps the
			// two in step.
			String number=selector.getList().get(position).getSnumber();
			selector.selectDevice(number);
			finish();
		} catch (Exception e) {}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnu_add_user) {
			showAddUserDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Paired with addListener in onResume.
			syncManager.removeListener(syncListener);
		} catch (Exception e) {}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		restoreSerial(state);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			AppSettings prefs = AppSettings.getInstance(this);
			setTitle(prefs.getHijoNombre(DeviceManager.SELECTED));
			syncManager.addListener(syncListener);
		} catch (Exception e) {}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// The serial is written before super so it is part of the bundle that gets saved.
		state.putString("scanSerial", scannedSerial);
		super.onSaveInstanceState(state);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
	
	/**
	 * Builds a new adapter from the selector's current list each time the list is refreshed.
	 */
	public void populateList() {
		adapter = new DeviceAdapter(this, selector.getList());
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);
	}
	
	/**
	 * Asks the user to confirm before scanning. "Yes" opens the scanner and closes the dialog. The
	 * local dialog shadows the field, so dismissDialog and onDestroy do not track it.
	 */
	public void showAddUserDialog() {
		try {
			final Dialog dialog = new Dialog(ElegirDispositivo.this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialogo_nuevoregistro) ;
		
			final TextView txtTitulo = dialog.findViewById(R.id.txtTitulo);
			txtTitulo.setText(R.string.confirm);
		
			TextView txtMsg = dialog.findViewById(R.id.txtMsg);
			txtMsg.setText(R.string.areyousurevinc);
		
			EditText input = dialog.findViewById(R.id.nuevoRegistro);
			input.setVisibility(View.GONE);
		
		
			Button btnOk = dialog.findViewById(R.id.btnOk);
			btnOk.setText(getString(R.string.si));
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openScanner();
					dialog.dismiss();
				}});
		
			Button btnCancel = dialog.findViewById(R.id.btnCancel);
			btnCancel.setText(getString(R.string.no));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {}
		
	}

}
