/*
 * Drives a first-run registration and PIN-login screen as a pager wizard whose current step is the
 * integer flow.operation. Button clicks, page changes, permission and activity results, and
 * network and session callbacks all read and rewrite that code, then call updateButtons to show
 * the controls it allows and setPage to move the pager. Login goes through SessionStore, whose
 * onConnected and onDisconnected callbacks choose between launching Main2Activity, asking for
 * names, or showing the PIN page 6. Registration runs permissions, account pick, QR scan and two
 * PIN dialogs, then ParentCloud registration inside SyncRunner callbacks. Typed values and three
 * flow fields go into the instance state so a recreated activity resumes the same step.
 */
package com.pelrelio.parent.register;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.familychat.crypto.ImageUtils;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.ConnectionListener;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.ActivationSettings;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.DeviceSync;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class SplashPhoneKid extends AppCompatActivity implements com.pelrelio.sync.ConnectionListener, BackKeyListener {
	
	/**
	 * General progress dialog; it stays null until onCreate builds it, which is why hideProgress
	 * and showLoadingDialog wrap their calls in try blocks.
	 */
	private WaitDialog loadingHelper = null;
	/**
	 * Wait dialog for a missing network or sync; showSyncWait shows it only while the activity is
	 * resumed.
	 */
	private WaitDialog2 syncWaitHelper = null;
	/**
	 * Handler bound to the main thread's looper, since activities are constructed there; it
	 * carries the poll loop, the exit retries and the deferred page changes.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Counts rejected PIN entries across both creation dialogs; once above zero, every new PIN
	 * dialog opens with its error text visible. Nothing here resets it.
	 */
	private int pinErrorCount = 0;
	public boolean backgroundDimmed = true;
	/**
	 * The first back press (outside a network wait) only raises this to 1 and shows a toast.
	 * Nothing resets it, so every later press exits.
	 */
	public int backPressCount = 0;
	/**
	 * onDisconnected decrements this on each failed login while devices exist, and reaching 0
	 * finishes the activity. Values 2 and 1 choose the warning in showPinError. From 4, failures
	 * leave 3 (no warning), then 2, then 1, and the fourth failure finishes.
	 */
	public int pinAttemptsLeft = 4;
	
	/**
	 * Path resolved from the last gallery pick (requests 1111 and 1112); it is static, so it
	 * outlives the activity instance.
	 */
	public static String lastGalleryPath = "NONE";
	public static String cameraPhotoPath;
	/**
	 * Re-entry guard for initEnterPin. It is static, so every instance of this activity shares it,
	 * and a finally block clears it.
	 */
	private static boolean pinSubmitting = false;
		
	private String childName = "";
	private String parentName = "";
	private String scanSerial = "";
	private String accountMail = "";
	private String pinEnter = "";
	private String pinReenter = "";
	
	/**
	 * Sync manager this activity listens on, set by attachSyncListener. Once it is non-null,
	 * continueFlow only forwards to onConnected instead of repeating its startup checks, and
	 * onDestroy removes the listener from it.
	 */
	private SyncManager syncSession = null;
	
	public Uri selectedUri;
	/**
	 * File that a camera capture writes to; onActivityResult reads its path for requests 1101 and
	 * 1102, so it must be set before those captures start.
	 */
	public File cameraFile;
	
	/**
	 * Name dialogs. dismissOtherDialogs keeps at most one of them open, and proceedToMain skips
	 * the loading dialog while either exists.
	 */
	private Dialog childNameDialog = null;
	private Dialog usernameDialog = null;
	
	public CustomViewPager pager;
	public WelcomePagerAdapter pagerAdapter;
	public LinearLayout indicatorLayout;
	public Button skipButton;
	public Button doneButton;
	public ImageButton nextButton;

	/**
	 * Wizard state shared by all handlers. The *NextVisible flags and pinReady are set by
	 * updateStepFlag from the pager's bottom callback and decide whether next is shown for their
	 * step.
	 */
	FlowState flow = new FlowState();
	
	class FlowState {
		public boolean mainLaunched = false;
		public boolean resumed = false;
		/**
		 * True after a sync run failed while logging in. The network and sync listeners and
		 * onResume then retry proceedToMain once online, and a back press skips the double-press
		 * check.
		 */
		public boolean waitNetwork = false;
		/**
		 * Set once the login state has been resolved; until then the poll runnable keeps trying to
		 * decide login.
		 */
		public boolean authDone = false;
		/**
		 * Blocks requestAllPermissions while a system permission prompt is open;
		 * onRequestPermissionsResult clears it.
		 */
		public boolean permissionPending = false;
		/**
		 * Keeps launchScanner from opening a second scanner before result 1010 comes back.
		 */
		public boolean scanning = false;
		/**
		 * -1 means not started: the poll runnable turns it into 0, and updateButtons hides every
		 * control while it holds.
		 */
		public int operation = -1;
		public boolean qrNextVisible = false;
		public boolean permissionsNextVisible = false;
		public boolean pinNextVisible = false;
		public boolean pinReady = false;
		public boolean sosNextVisible = false;
		public boolean usernameNextVisible = false;
		
		private FlowState() {			
		}
	}

	/**
	 * Builds six indicator dots padded by 5dp in pixels with rounding (density 2.0 gives (int)(10
	 * + 0.5) = 10 px), then colours them for page 0. Failures are swallowed, so a missing layout
	 * leaves the screen without dots.
	 */
	private void setupIndicators() {
		try {
			indicatorLayout = findViewById(R.id.circles);
			final float scale = getResources().getDisplayMetrics().density;
			int value = (int) (5 * scale + 0.5f);
			for (int i = 0; i < 6; ++i) {
				ImageView icon = new ImageView(this);
				icon.setImageResource(R.drawable.ic_swipe_indicator2_white_18dp);
				icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				icon.setAdjustViewBounds(true);
				icon.setPadding(value, 0, value, 0);
				indicatorLayout.addView(icon);
			}
			// This also maps page 0 onto operation 0, unless the flow is still at -1.
			updateIndicator(0);
		} catch (Exception ignore) {
		}
	}
	
	private OnClickListener doneClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Done button: a selected device that is not yet registered refreshes devices and
			// waits under the loading dialog. With getInicioPhoneKid set, it shows PIN page 6. Any
			// other case falls through to proceedToMain.
			updateButtons();
			
			final AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
			final DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
			final String deviceId = deviceManager.requestInitDevice(SplashPhoneKid.this);
			// An empty id means no device, which takes the else branch; only a non-empty id is
			// selected.
			if (!deviceId.equals("")) {
				deviceManager.selectDevice(deviceId);					
				if (!settings.getHijoRegisteredDone(deviceId)) {
					// getIfReady may return null; then the refresh is skipped, but the loading
					// dialog is still shown.
					SyncManager syncManager = SyncManager.getIfReady(SplashPhoneKid.this);
		    		if (syncManager != null) {
		    			syncManager.refreshDevices(true);
		    		}
		    		showLoadingDialog(true);
		    		return;
				}
				else {
					if (settings.getInicioPhoneKid()) {
						setPage(6);
						hideControls();
						showPinError();
						return;
					}
				}
			}
			else {
				if (settings.getInicioPhoneKid()) {
					setPage(6);
					hideControls();
					showPinError();
					return;
				}
				
			} 
			
			proceedToMain();
		}
	};

	private OnClickListener nextClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Next button dispatch by step: 0 opens the permissions page, 1 walks the permission
			// chain, 2 picks the account, 5 opens the PIN dialog, 8 asks for the recovery mail, 11
			// returns to the start, 12 asks for names and 7 exits. Steps 3 and 10 do nothing, and
			// unlisted codes advance one page.
			switch (flow.operation) {
				case 0:
					showFirstStep();
					break;
				case 1:
					requestAllPermissions();
					break;
				case 2:
					continueQrStep();
					break;
				case 3:
					break;
				case 5:
					openPinDialog();
					break;
				case 6:
					setPage(0);
					updateButtons();
					break;
				case 10:
					break;
				case 11:
					goToStartStep();
					break;
				case 8:
					openRecoveryDialog();
					break;
				case 12:
					handleUsernameStep();
					break;
				case 7:
					exitFlow();
					break;
				default:
					setPage(pager.getCurrentItem() + 1);
					break;
			}
		}
	};
	
	/**
	 * Poll loop on uiHandler. From -1 it moves to 0 and re-posts after 1 s. At 0 before authDone,
	 * it waits in 5 s steps until getInicioPhoneKid is set or no device is stored, then resolves
	 * login once through onConnected or onDisconnected. After authDone it re-polls each second
	 * while a network wait or an active session lasts, and otherwise refreshes the buttons and
	 * stops. Any other step ends the loop.
	 */
	private Runnable pollRunnable = new Runnable() {
		public void run() {
			try {
				switch (flow.operation) {
					case -1:
						flow.operation = 0;
						uiHandler.postDelayed(pollRunnable, 1000);
						break;
					case 0:
						if (!flow.authDone) {
							final DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
							if (AppSettings.getInstance(SplashPhoneKid.this).getInicioPhoneKid() || deviceManager.isEmpty()) {
								if (SessionStore.isActive()) {
									onConnected();
									break;
								}
								else {	
									onDisconnected();
									break;
								}
							}
							else {
								uiHandler.postDelayed(pollRunnable, 5000);
								break;
							}
						}
						if (flow.waitNetwork || SessionStore.isActive()) {
							uiHandler.postDelayed(pollRunnable, 1000);
							break;
						}
						else {
							updateButtons();
							break;
						}
				}
			} catch (Exception ignore) {
			}
		}
	};

	/** Listener to receive notifications about sync state changes.*/
	private SyncListener syncStateListener = new SyncListener() {
		/** Refresh notification.*/
		public void onRefresh() {
			// After a device refresh with a parent name stored: no device goes to main, or to PIN
			// page 6 when getInicioPhoneKid is set. An unregistered device keeps the loading
			// dialog. A registered device with a child name is routed the same way as no device.
			// An empty parent name, or a registered device without a child name, falls through to
			// step 12 on page 3 to ask for the names.
			hideProgress();			
			AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
			if (!(settings.getPadreNombre().equals(""))) {
				final DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
				final String deviceId = deviceManager.requestInitDevice(SplashPhoneKid.this);
				if (deviceId.equals("")) {
					if (!settings.getInicioPhoneKid()) {
						if (!flow.mainLaunched) {
							setPage(5);
						}
						proceedToMain();
						return;
					}
					else {
						setPage(6);
						hideControls();
						showPinError();
						return;
					}
				}
				else {
					updateButtons();
					deviceManager.selectDevice(deviceId);
					if (!settings.getHijoRegisteredDone(deviceId)) {
			    		showLoadingDialog(true);
						return;
					}
					else {
				    	if (!settings.getHijoNombre(deviceId).equals("")) {
				    		if (!settings.getInicioPhoneKid()) {
								setPage(5);
								proceedToMain();
								return;
				    		}
							else {
								hideProgress();
								setPage(6);
								hideControls();
								showPinError();
								return;
							}
				    		
				    	}
				    	else {
				    		hideProgress();
				    	}
					}
				}
			}
			flow.operation = 12;
			setPage(3);
			updateButtons();				
		}
		
		/** Devices update.*/
		public void onConnectionChanged(boolean online) {
			// Ignored while paused. Going offline swaps the loading dialog for the sync wait
			// dialog. Coming back online hides that dialog and, during a network wait, reattaches
			// and retries proceedToMain; unlike networkListener, this leaves waitNetwork set.
			if (flow.resumed) {
				if (!online) {
		    		loadingHelper.hideWait(true);
		    		syncWaitHelper.show();
				}
				else {
					syncWaitHelper.hide(true);
		    		if (flow.waitNetwork) {
		    			attachSyncListener();
		    			proceedToMain();
					}
				}
			}
		}
	};
	
	private Dialog pinDialog = null;
	private Dialog pinConfirmDialog = null;

	ConnectionListener networkListener = new ConnectionListener() {
		
		// NetworkMonitor callback. Online clears a pending network wait once, shows loading,
		// attaches the sync listener and retries proceedToMain. Offline shows the sync wait
		// dialog, which appears only while resumed.
		public void onConnectionChanged(boolean online) {
			try {
				if (online) {
					hideSyncProgress();
		    		if (flow.waitNetwork) {
		    			flow.waitNetwork = false;
		    			showLoadingDialog(false);
		    			attachSyncListener();
		    			proceedToMain();
					}
				}
				else {
					showSyncWait();
				}
			}
			catch (Exception ignore) {
			}
		}
	};
	
	private Runnable exitRunnable = new Runnable() {
		// Deactivates the session and re-checks every 100 ms until SessionStore reports it
		// inactive, then finishes, so the activity never closes while the session still reports
		// active.
		public void run() {
			try {
				if (SessionStore.isActive()) {
					SessionStore.deactivate();
					uiHandler.postDelayed(exitRunnable, 100);
				}
				else {
					finish();
				}
			}
			catch (Exception ignore) {
			}
		}
	};

	/**
	 * Resumes the wizard from onResume when no network wait is pending; any exception is
	 * swallowed.
	 */
	private void continueFlow() {
		try {
			// Any typed value means a registration is in progress. Steps 0 and 2 only refresh the
			// buttons, step 5 discards both PIN entries so PIN entry starts over, step 6 shows
			// page 7 without controls, and any other step is left unchanged.
			if (!childName.equals("") || !parentName.equals("") || !scanSerial.equals("") || !accountMail.equals("")
				|| !pinEnter.equals("") || !pinReenter.equals("")) {
					switch (flow.operation) {
						case 2:
						case 0:
							break;
						case 5:
							pinEnter = "";
							pinReenter = "";
							break;
						case 6:							
							setPage(7);
							hideControls();
							return;
						default:
							return;
					}
			}
			else {
				// Once a sync manager has been attached, login was already handled; only an active
				// session is forwarded to onConnected again.
				if (syncSession != null) {
					if (SessionStore.isActive()) {
		    			onConnected();
					}
					return;
				}
				// An active session with no stored device is ended. With devices and
				// getInicioPhoneKid unset, it goes on to main, but when attachSyncListener had to
				// create the manager, proceedToMain is left to the sync listener. With the flag
				// set, step 10 routes to the PIN page below.
				if (SessionStore.isActive()) {
					flow.authDone = true;
					final DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
					if (deviceManager.isEmpty()) {
						SessionStore.deactivate();
					}
					else {
						if (!AppSettings.getInstance(SplashPhoneKid.this).getInicioPhoneKid()) {	
							if (!attachSyncListener()) {
								proceedToMain();
							}
						}
						else {
							flow.operation = 10;
						}
					}
				}
				// Maps the step to its page. For -1 and 0 it hides the controls and restarts the
				// poll after 2 s or 5 s, removing any queued run first so only one poll chain
				// exists.
				switch (flow.operation) {
					case -1:
						hideControls();
						uiHandler.removeCallbacks(pollRunnable);
						uiHandler.postDelayed(pollRunnable, 2000);
						return;
					case 0:
						setPage(0);
						hideControls();
						uiHandler.removeCallbacks(pollRunnable);
						uiHandler.postDelayed(pollRunnable, 5000);
						return;
					case 1:
						setPage(1);
						break;
					case 2:
						setPage(2);
						break;
					case 5:
						setPage(4);
						break;
					case 6:
						showSyncScreen();
						break;
					case 10:
						setPage(6);
						hideControls();
						showPinError();
						return;
					default:
						return;			
				}
			}
			updateButtons();
		} catch (Exception ignore) {
		}
	}

	private void requestCameraPermission() {
		// Marks step 3, then opens the scanner directly below Lollipop or when the camera is
		// already granted; otherwise it asks, and a grant at step 3 opens the scanner from
		// onRequestPermissionsResult.
		try {
			flow.operation = 3;
			updateButtons();
			final int permissionState = ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || permissionState == PackageManager.PERMISSION_GRANTED) {
				launchScanner();
			} else {
				ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA},
				10001);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Resets both PIN entries and shows PIN page 4; with step 5 set by beginPinSetup, next opens
	 * the PIN dialog once the page reports its bottom.
	 */
	private void clearPinEntry() {
		pinEnter = "";
		pinReenter = "";
		setPage(4);
		updateButtons();
	}

	private void showSyncScreen() {
		setPage(7);
		hideControls();
	}

	/**
	 * Moves to page 1 and step 1. permissionsNextVisible is reset only on an actual page change,
	 * and while it is false next stays hidden.
	 */
	private void showFirstStep() {
		try {
			if (pager.getCurrentItem() != 1) {
				setPage(1);
				flow.permissionsNextVisible = false;
			}
			flow.operation = 1;
			updateButtons();
		} catch (Exception e) {
			Log.d("Genio", Log.getStackTraceString(e));
		}
	}

	/**
	 * Last step after the device registers: shows page 5, then starts a session with the account
	 * and PIN when an existing sync manager was found that is not in a suppressed state. The PIN
	 * is stored in every case.
	 */
	private void finishRegistration() {
		AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
		setPage(5);
		hideControls();
		hideProgress();
		updateButtons();			
		if (!attachSyncListener()) {
			if (!SyncManager.getIfReady(this).isSuppressedState()) {
				SessionStore.start(this, accountMail, DurationOptions.build(accountMail, pinEnter));
			}
		}
		settings.setPin(pinEnter);
	}

	/**
	 * Same pattern as showFirstStep for the QR step on page 2; it is reached only when
	 * requestAllPermissions finds every permission granted.
	 */
	private void showSecondStep() {
		try {
			if (pager.getCurrentItem() != 2) {
				setPage(2);
				flow.qrNextVisible = false;
			}
			flow.operation = 2;
			updateButtons();
		} catch (Exception e) {
			Log.d("Genio", Log.getStackTraceString(e));
		}
	}

	private void openPinDialog() {
		showCreatePin();
	}

	/**
	 * updateButtons runs here only through the page-change callback, so staying on page 0 leaves
	 * the buttons as they were.
	 */
	private void goToStartStep() {
		flow.operation = 0;
		setPage(0);
	}

	private void openRecoveryDialog() {
		showRecoveryDialog(true);
	}

	/**
	 * Requests one missing permission at a time, in the fixed order storage, camera, contacts,
	 * phone call, phone state, fine location. Each grant at step 1 calls this again, so the chain
	 * advances until everything is granted and the QR step opens. A denial stops the chain with
	 * the pending flag cleared, and next retries from the first missing permission.
	 */
	private void requestAllPermissions() {
		try {
			if (flow.permissionPending) {
				return;
			}
			flow.permissionPending = true;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1100);
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						10001);
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CONTACTS},
						1001);
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CALL_PHONE},
						998);
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						1002);
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1003);
			} else {
				flow.permissionPending = false;
				showSecondStep();
			}
		} catch (Exception e) {
			Log.d("Genio", Log.getStackTraceString(e));
		}
	}

	/**
	 * Step 12 on page 3 asks for the parent name first. Once that is set, a registered device
	 * without a child name gets the child name dialog, an unregistered or already named device
	 * gets nothing more, and no device goes to proceedToMain.
	 */
	private void handleUsernameStep() {
		final AppSettings settings = AppSettings.getInstance(this);
		flow.operation = 12;
		setPage(3);
		if (settings.getPadreNombre().equals("")) {
			showUsernameDialog();
			return;
		}
		final DeviceManager deviceManager = new DeviceManager(this);
		final String deviceId = deviceManager.requestInitDevice(this);
		if (!deviceId.equals("")) {
			deviceManager.selectDevice(deviceId);
			if (settings.getHijoRegisteredDone(deviceId)) {
				if (settings.getHijoNombre(deviceId).equals("")) {
					showChildNameDialog();
					return;
				}
				return;
			}
			return;
		}
		proceedToMain();
	}

	private void handlePinReady() {
	}

	/**
	 * Leaves the QR page for the account picker; startAccountPicker sets its own step.
	 */
	private void continueQrStep() {
		updateButtons();
		startAccountPicker();
	}

	private void exitFlow() {
		// With an active session, deactivation starts and exitRunnable waits for it before
		// finishing; otherwise the activity finishes at once.
		if (SessionStore.isActive()) {
			SessionStore.deactivate();
			uiHandler.post(exitRunnable);
		}
		else {
			finish();
		}
	}

	private void dismissPinConfirmDialog() {
		try {
	        // Dismisses and forgets the dialog; onPause calls this and the next helper so no PIN
	        // dialog outlives a paused window.
	        if (pinConfirmDialog != null) {
	        	pinConfirmDialog.dismiss();
	        	pinConfirmDialog = null;
	        }
		}
		catch (Exception ignore) {
		}
	}
	
	private void dismissPinDialog() {
		try {
	        if (pinDialog != null) {
	        	pinDialog.dismiss();
	        	pinDialog = null;
	        }
		}
		catch (Exception ignore) {
		}
	}

	/**Method to hide access controls.*/
	final void hideControls() {
		// doneButton is left as it is; only the dots, next and skip are hidden.
		try {
			indicatorLayout.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
		}
		catch (Exception ignore) {
		}
	}
	
	/**Method to remove progress wait.*/
	final void hideProgress() {
		try {
    		this.loadingHelper.hideWait(true);
		}
		catch (Exception ignore) {
		}
	}
	
	private void hideSyncProgress() {
		try {
    		syncWaitHelper.hide(true);
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * Step 5: starts a session for the account and PIN under the loading dialog. Success stores
	 * both and registers the device through startSyncFlow. An error first registers a new user
	 * through startDeviceSync, whose success returns here.
	 */
	private void startAccountSync() {
		flow.operation = 5;
		showLoadingDialog(true);
		final AppSettings settings = AppSettings.getInstance(this);
		SessionStore.startWithCallback(this, accountMail, DurationOptions.build(accountMail, pinEnter), new SyncCallback() {
			public boolean onError() {
				startDeviceSync();
				return false;
			}

			public void onSuccess() {
				hideControls();
				settings.setAccountName(accountMail);
				settings.setPin(pinEnter);
				startSyncFlow();
			}
		});
	}

	private void startSyncFlow() {
		showLoadingDialog(true);
		// Runs a sync, then registers the scanned code. A taken or expired code moves to step 7 on
		// page 8, where onPause exits the flow. Quota and success both finish the registration at
		// step 9. Invalid input only hides progress. An unknown error moves to step 7 and ends the
		// sync run.
		SyncRunner.run(this, new SyncCallback() {
			public boolean onError() {
				SplashPhoneKid.this.hideProgress();
				return false;
			}

			public void onSuccess() {
				ParentCloud.registerDevice(SplashPhoneKid.this, scanSerial, new ParentCloud.RegisterCallback() {
					public void onCodeTaken() {
						hideProgress();
						flow.operation = 7;
						setPage(8);
						updateButtons();
					}

					public void onCodeExpired() {
						hideProgress();
						flow.operation = 7;
						setPage(8);
						updateButtons();
					}

					public void onInvalidInput() {
						hideProgress();
					}

					public void onQuotaReached() {
						flow.operation = 9;
						hideProgress();
						finishRegistration();
					}

					public void onRegistered() {
						flow.operation = 9;
						hideProgress();
						finishRegistration();
					}

					public void onUnknownError() {
						hideProgress();
						flow.operation = 7;
						updateButtons();
						SyncRunner.finish(SplashPhoneKid.this);
					}
				});
			}
		});
	}

	private void showChildNameDialog() {
		// The child name dialog opens only after a successful sync run, after closing the parent
		// name dialog. A non-empty name is saved for DeviceManager.SELECTED and moves to step 9 on
		// page 5; an empty name or cancel only closes it.
		SyncRunner.run(SplashPhoneKid.this, new SyncCallback() {
			public boolean onError() {
				return false;
			}

			public void onSuccess() {
				dismissOtherDialogs(childNameDialog);
				// The field stays non-null while the dialog is open, so a second call during that
				// time does nothing.
				if (childNameDialog == null) {
					childNameDialog = new Dialog(SplashPhoneKid.this);
				    childNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				    childNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    childNameDialog.setCancelable(true);
				    childNameDialog.setContentView(R.layout.dialogo_username);
		            ((TextView)childNameDialog.findViewById(R.id.txtTitulo)).setText(R.string.usernamehijo);
		            ((TextView)childNameDialog.findViewById(R.id.txtMsg)).setVisibility(View.GONE);
		            final EditText nameField = childNameDialog.findViewById(R.id.nuevoRegistro);
		            Button ok = childNameDialog.findViewById(R.id.btnOk);
			        ok.setText(SplashPhoneKid.this.getString(R.string.guardar));
			        ok.setOnClickListener(new OnClickListener() {
			            public void onClick(View v) {
			            	try {
				            	if (childNameDialog != null) {
				            		childNameDialog.dismiss();
					        	}
					        	childNameDialog = null;
					        	if (nameField.getText().length() > 0) {
					        		childName = nameField.getText().toString();
									ActivationSettings.save(DeviceManager.SELECTED, childName, null);
					        	    flow.operation = 9;
					        	    setPage(5);
					        	}
			            	}
				        	catch(Exception e) {
				        		if (childNameDialog != null) {
				        			try {
				        				childNameDialog.dismiss();
				        			} 
				        			catch (Exception e1) {
									}
				        		}
				        		childNameDialog = null;
				        	}
			            }
			        });
			        Button cancel = childNameDialog.findViewById(R.id.btnCancel);
			        cancel.setText(SplashPhoneKid.this.getString(R.string.cancelar));
			        cancel.setOnClickListener(new OnClickListener() {
			            public void onClick(View v) {
			            	try {
				            	if (childNameDialog != null) {
				            		childNameDialog.dismiss();
					        	}
					        	childNameDialog = null;
			            	}
				        	catch(Exception e) {
				        		childNameDialog = null;
				        	}
			            }
			        });
			        childNameDialog.show();
				}
			}
		});
	}

	public static void hideKeyboard(Activity activity) {
        // Hides the soft keyboard through the decor view's window token, which works even when no
        // view has focus, then sets the window to keep it hidden.
        InputMethodManager inputManager =
                (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getWindow().getDecorView();

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getApplicationWindowToken(),
                    0);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Closes and forgets whichever of the two name dialogs is not the argument; passing null
     * closes both.
     */
    private void dismissOtherDialogs(Dialog except) {
    	try {
    		if (childNameDialog != except) {
    			if (childNameDialog != null) {
    				childNameDialog.dismiss();
    			}
    			childNameDialog = null;
    		}
    		if (usernameDialog != except) {
    			if (usernameDialog != null) {
    				usernameDialog.dismiss();
    			}
        		usernameDialog = null;
    		}
    	}
    	catch(Exception ignore) {
    		
    	}
	}
    
    @SuppressWarnings("deprecation")
	private void showUsernameDialog() {
		try {
			dismissOtherDialogs(usernameDialog);
			if (usernameDialog == null) {
				usernameDialog = new Dialog(SplashPhoneKid.this);
				usernameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				usernameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				usernameDialog.setCancelable(true);
				usernameDialog.setContentView(R.layout.dialogo_username);			    
	            ((TextView)usernameDialog.findViewById(R.id.txtTitulo)).setText(R.string.username);
	            ((TextView)usernameDialog.findViewById(R.id.txtMsg)).setVisibility(View.GONE);
		        String username = AppSettings.getInstance(SplashPhoneKid.this).getPadreNombre();
			    final EditText nameField = usernameDialog.findViewById(R.id.nuevoRegistro);
			    nameField.setText(username);
		        Button ok = usernameDialog.findViewById(R.id.btnOk);
		        ok.setText(SplashPhoneKid.this.getString(R.string.guardar));
		        ok.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {
		            	try {
		            		if (usernameDialog != null) {
		            			usernameDialog.dismiss();
				        	}
		            		usernameDialog = null;
				        	if (nameField.getText().length() > 0) {
				        		parentName = nameField.getText().toString();
				        		DeviceSync.saveParentName(SplashPhoneKid.this, parentName, null);
				        	}
				        }
			        	catch(Exception e) {
			        		
			        	}
		            }
		        });
		        Button cancel = usernameDialog.findViewById(R.id.btnCancel);
		        cancel.setText(SplashPhoneKid.this.getString(R.string.cancelar));
		        cancel.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {
		            	try {
			            	if (usernameDialog != null) {
			            		usernameDialog.dismiss();
				        	}
		            	}
			        	catch(Exception e) {
			        		
			        	}
		            	usernameDialog = null;	
		            }
		        });
			    usernameDialog.show();
			}
		}
		catch(Exception e) {
			usernameDialog = null;
		}
	}

	/**
	 * Receives the page's bottom state and writes it into the flag owned by the current step (8
	 * and 11 share one). Buttons are refreshed only when the value changes, and steps without a
	 * flag are ignored.
	 */
	private void updateStepFlag(boolean value) {
		try {
			switch (flow.operation) {
				case 1:
					if (flow.permissionsNextVisible == value) {
						return;
					}
					flow.permissionsNextVisible = value;
					break;
				case 2:
					if (flow.qrNextVisible == value) {
						return;
					}
					flow.qrNextVisible = value;
					break;
				case 5:
					if (flow.pinNextVisible == value) {
						return;
					}
					flow.pinNextVisible = value;
					break;
				case 9:
					if (flow.pinReady == value) {
						return;
					}
					flow.pinReady = value;
					break;
				case 8:
				case 11:
					if (flow.sosNextVisible == value) {
						return;
					}
					flow.sosNextVisible = value;
					break;
				case 12:
					if (flow.usernameNextVisible == value) {
						return;
					}
					flow.usernameNextVisible = value;
					break;
				default:
					return;
			}
			updateButtons();
		} 
		catch (Exception ignore) {
		}
	}
	
	private void pickGoogleAccount() {
		try {
	        // Opens the chooser limited to Google accounts and always prompts; the result comes
	        // back as request 11. When no activity can handle the intent, the activity finishes.
	        Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
	                new String[]{"com.google"}, true, null, null, null, null);
	        startActivityForResult(googlePicker, 11);
		} catch (ActivityNotFoundException e) {
			finish();
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		// Reads back what onSaveInstanceState wrote; a missing step becomes 0 rather than the
		// field's -1. It runs from onCreate and again from onRestoreInstanceState.
		if (savedInstanceState != null) {
	    	childName = savedInstanceState.getString("childName", "");
	    	parentName = savedInstanceState.getString("parentName", "");
	    	scanSerial = savedInstanceState.getString("scanSerial", "");
	    	accountMail = savedInstanceState.getString("accountMail", "");
	    	pinEnter = savedInstanceState.getString("pinEnter", "");
	    	pinReenter = savedInstanceState.getString("pinReenter", "");
	    	flow.waitNetwork = savedInstanceState.getBoolean("waitnetwork", false);
	    	flow.authDone = savedInstanceState.getBoolean("authdone", false);
	    	flow.operation = savedInstanceState.getInt("operation", 0);
	    }
	}

	/**Method to show  a progress wait.*/
	private void showLoadingDialog(boolean force) {
		try {	    	
			// The sync wait is hidden first so the two dialogs never overlap. The loading dialog
			// then shows only when resumed or forced.
			hideSyncProgress();
	    	if (flow.resumed || force) {
	    		loadingHelper.showWait();
	    	}
		}
		catch (Exception ignore) {
		}
	}

	/**Method to show access controls.*/
	final void updateButtons() {
		try {
			// Sets paging, next, dots and skip per step. Cases that break fall through to showing
			// skip. Cases that return leave skip as it was, except -1, which hides it, and 8 and
			// 11, which show it and toggle the mail-send control of pager item 7 (shown for 11,
			// hidden for 8). Only step 1 enables paging, and then only to the left.
			switch (flow.operation) {
				case -1:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					nextButton.setVisibility(View.GONE);
					indicatorLayout.setVisibility(View.GONE);
					skipButton.setVisibility(View.GONE);
					return;
				case 0:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					nextButton.setVisibility(View.VISIBLE);
					indicatorLayout.setVisibility(View.VISIBLE);
					break;
				case 1:
					pager.setPagingEnabled(CustomViewPager.FLAG_PAGING_TO_LEFT_ENABLED);
					if (flow.permissionsNextVisible) {
						nextButton.setVisibility(View.VISIBLE);
					}
					else {
						nextButton.setVisibility(View.GONE);
					}
					indicatorLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					if (flow.qrNextVisible) {
						nextButton.setVisibility(View.VISIBLE);
					}
					else {
						nextButton.setVisibility(View.GONE);
					}
					indicatorLayout.setVisibility(View.VISIBLE);
					break;
				case 3:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					nextButton.setVisibility(View.GONE);
					return;
				case 4:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					nextButton.setVisibility(View.GONE);
					return;
				case 5:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					if (flow.pinNextVisible) {
						nextButton.setVisibility(View.VISIBLE);
					}
					else {
						nextButton.setVisibility(View.GONE);
					}
					indicatorLayout.setVisibility(View.VISIBLE);
					break;
				case 7:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					nextButton.setVisibility(View.GONE);
					indicatorLayout.setVisibility(View.GONE);
					break;
				case 9:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					if (flow.pinReady) {
					}
					nextButton.setVisibility(View.GONE);
					indicatorLayout.setVisibility(View.VISIBLE);
					break;
				case 11:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					if (flow.sosNextVisible) {
						nextButton.setVisibility(View.VISIBLE);
					}
					else {
						nextButton.setVisibility(View.GONE);
					}
					indicatorLayout.setVisibility(View.GONE);
					skipButton.setVisibility(View.VISIBLE);
					((WelcomeFragment)pagerAdapter.getItem(7)).setMailSendVisible(true);
					return;
				case 8:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					if (flow.sosNextVisible) {
						nextButton.setVisibility(View.VISIBLE);
					}
					else {
						nextButton.setVisibility(View.GONE);
					}
					indicatorLayout.setVisibility(View.GONE);
					skipButton.setVisibility(View.VISIBLE);
					((WelcomeFragment)pagerAdapter.getItem(7)).setMailSendVisible(false);
					return;	
				case 12:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					if (flow.usernameNextVisible) {
						nextButton.setVisibility(View.VISIBLE);
					}
					else {
						nextButton.setVisibility(View.GONE);
					}
					indicatorLayout.setVisibility(View.GONE);
					break;
				default:
					pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
					return;
			}
			skipButton.setVisibility(View.VISIBLE);
		} 
		catch (Exception ignore) {
		}
	}

	private void beginPinSetup() {
		// After a valid QR scan: an active session skips PIN creation and registers the device at
		// once; otherwise the PIN page opens at step 5.
		if (SessionStore.isActive()) {
			flow.operation = 5;
			startSyncFlow();
		}
		else {
			flow.operation = 5;
			clearPinEntry();
		}
	}

	/**Method to initiate the transition to another page.*/
	final void setPage(final int page) {
		// The change is posted, so callers finish updating state first. A page equal to the
		// current one is dropped, so no page-change callback fires for it.
		if (page != pager.getCurrentItem()) {
			uiHandler.post(new Runnable() {
				public void run() {
					pager.setCurrentItem(page, true);
				}
			});
		}
	}
	
	/**Method to show an error message of application access.*/
	private void showPinError() {
		// Re-enables the btnStart button and queryLayout that initEnterPin disabled and hides the
		// spinner; each view is skipped if absent. pinAttemptsLeft picks the warning: 2 and 1 show
		// their own message, and any other value hides it.
		try {
			dismissOtherDialogs(null);
			
			final LinearLayout queryLayout = findViewById(R.id.queryLayout);
			ProgressBar bar = findViewById(R.id.indeterminateBar);
			Button button = findViewById(R.id.btnStart);
			if (button != null) {
				button.setEnabled(true);
			}
			if (queryLayout != null) {
				queryLayout.setEnabled(true);
			}
			if (bar != null) {
				bar.setVisibility(View.GONE);
			}
			final TextView textViewMsg = findViewById(R.id.txtError);	
			if (textViewMsg != null) {
				switch (pinAttemptsLeft) {
				case 2:
					textViewMsg.setText(getString(R.string.pinintento2));
					textViewMsg.setVisibility(View.VISIBLE);
					break;
				case 1:
					textViewMsg.setText(getString(R.string.pinintento3));
					textViewMsg.setVisibility(View.VISIBLE);
					break;
				default:
					textViewMsg.setVisibility(View.GONE);
					break;
				}
			}
		}
		catch(Exception ignore) {
		}
	}

	private void updateIndicator(int page) {
		// Page-change callback. Landing on pages 0 to 2 pulls the step along and resets that
		// step's bottom flag when the step changes, but page 0 leaves -1 alone.
		try {
			switch (page) {
				case 0:
					if (flow.operation != -1) {
						flow.operation = 0;
					}
					break;
				case 1:
					if (flow.operation != 1) {
						flow.operation = 1;
						flow.permissionsNextVisible = false;
					}
					break;
				case 2:
					if (flow.operation != 2) {
						flow.operation = 2;
						flow.qrNextVisible = false;
					}
					break;
			}
			// Recolours the six dots for pages below 7: the current dot is accent on page 0 and
			// white elsewhere, and the rest are light blue. Page 6 has no dot, so all six show as
			// inactive.
			if (page < 7) {
				for (int i = 0; i < 6; i++) {
					ImageView circle = (ImageView) indicatorLayout.getChildAt(i);
					circle.setColorFilter(i == page ? 
					(i < 1 ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.white))
					: getResources().getColor(R.color.light_blue_200));
				}
			}
			updateButtons();
		} 
		catch (Exception ignore) {
		}
	}

	private void showSyncWait() {
		// Replaces the loading dialog with the sync wait dialog, shown only while resumed.
		try {
			hideProgress();
			if (flow.resumed) {
				syncWaitHelper.show();
			}
		}
		catch(Exception ignore) {
		}
	}

	/**
	 * Reuses a ready sync manager or creates one, then registers syncStateListener on it. It
	 * returns true only when a manager had to be created, and several callers then skip their own
	 * proceedToMain. An exception leaves the result false.
	 */
	private boolean attachSyncListener() {
		boolean result = false;
		try {
			syncSession = SyncManager.getIfReady(SplashPhoneKid.this);
			if (syncSession == null) {
				syncSession = new SyncManager(SplashPhoneKid.this);
				result = true;
			}
			syncSession.addListener(syncStateListener);
		}
		catch (Exception ignore) {
		}
		return result;
	}

	private void proceedToMain() {
		// A stored but unregistered device only shows the loading dialog (unless a name dialog is
		// open) and waits, and a registered device does nothing more here. With no device, a
		// missing parent name switches to step 12 on page 3; otherwise Main2Activity starts once
		// and this activity finishes.
		try {
			final AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
			DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
			final String deviceId = deviceManager.requestInitDevice(SplashPhoneKid.this);
			if (!deviceId.equals("")) {
				updateButtons();
				deviceManager.selectDevice(deviceId);
				if (!settings.getHijoRegisteredDone(deviceId)) {
					if (childNameDialog == null && usernameDialog == null) {
						showLoadingDialog(true);
					}
				}
			}
			else {
				if (settings.getPadreNombre().equals("")) {
					if (flow.operation != 12) {
						flow.operation = 12;
						setPage(3);
						updateButtons();
					}
				}
				else {
					if (!flow.mainLaunched) {
						flow.mainLaunched = true;
						SyncManager.setSuppressed(false);
						attachSyncListener();
						Intent intent = new Intent(this, Main2Activity.class);
						// NEW_TASK together with CLEAR_TASK clears the existing task, so back from
						// the main screen does not return to this wizard.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
				        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						finish();
					}
				}
			}
		}
		catch (Exception ignore) {
		}
	}

	private void onPageDragStart() {
	}

	private void resumeCurrentStep() {
		// A right swipe repeats the next button's action for the current step, but only once that
		// step's bottom flag is set; step 0 needs no flag.
		switch (flow.operation) {
			case 0:
				showFirstStep();
				break;
			case 1:
				if (flow.permissionsNextVisible) {
					requestAllPermissions();
				}
				break;
			case 2:
				if (flow.qrNextVisible) {
					continueQrStep();
				}
				break;
			case 5:
				if (flow.pinNextVisible) {
					openPinDialog();
				}
				break;
			case 8:
				if (flow.sosNextVisible) {
					openRecoveryDialog();
				}
				break;
			case 9:
				if (flow.pinReady) {
					handlePinReady();
				}
				break;
			case 11:
				if (flow.sosNextVisible) {
					goToStartStep();
				}
				break;
			case 12:
				if (flow.usernameNextVisible) {
					handleUsernameStep();
				}
				break;
			default:
				break;
		}
	}
	
	private void startDeviceSync() {
		// Registers a new user with the account, PIN and scanned code after a sync run. Success
		// retries the session through startAccountSync. Quota goes to step 8 on page 7, where next
		// asks for the recovery mail. Taken or expired codes go to step 7 on page 8. An unknown
		// error ends the sync run without changing the step.
		SyncRunner.run(this, new SyncCallback() {
			public boolean onError() {
				hideProgress();
				return false;
			}

			public void onSuccess() {
				ParentCloud.registerUser(SplashPhoneKid.this, accountMail, pinEnter, scanSerial, new ParentCloud.RegisterCallback() {
					public void onCodeTaken() {
						hideProgress();
						flow.operation = 7;
						setPage(8);
						updateButtons();
					}

					public void onCodeExpired() {
						hideProgress();
						flow.operation = 7;
						setPage(8);
						updateButtons();
					}

					public void onInvalidInput() {
						hideProgress();
					}

					public void onQuotaReached() {
						hideProgress();
						flow.operation = 8;
						setPage(7);
						updateButtons();
					}

					public void onRegistered() {
						startAccountSync();
					}

					public void onUnknownError() {
						hideProgress();
						updateButtons();
						SyncRunner.finish(SplashPhoneKid.this);
					}
				});
			}
		});
	}
	
	public void startAccountPicker() {
		// With an active session, the stored account is reused and the camera requested at step 3;
		// otherwise step 4 opens the Google chooser, whose result leads on to the scanner.
		if (SessionStore.isActive()) {
			flow.operation = 3;
			updateButtons();
			AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
			accountMail = settings.getAccountName();
			requestCameraPermission();
		}
		else {
			flow.operation = 4;
			updateButtons();
			pickGoogleAccount();
		}
	}
	
	public String getPathFromUri(Uri contentUri) {	    
		// Resolves a media content URI to a file path from the DATA column of the first row;
		// managedQuery ties the cursor to this activity's lifecycle.
		Cursor cursor = this.managedQuery(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	public void sendRecoveryMail(String mail, boolean queryNotify) {
		// queryNotify selects the branch in MailSendResultListener: true moves to step 11, false
		// shows a toast and returns to page 6.
		showLoadingDialog(true);
		SyncRunner.run(this, new MailSendCallback(this, mail, queryNotify));
	}
	
	/**Shows a dialog that asks for the account mail to recover the PIN.*/
	@SuppressWarnings("deprecation")
	public void showRecoveryDialog(boolean queryNotify) {
		hideProgress();
		final AppSettings settings = AppSettings.getInstance(this);
		final Dialog mailDialog = new Dialog(this);
		mailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mailDialog.setCancelable(true);
		mailDialog.setContentView(R.layout.dialogo_sos);
		((TextView)mailDialog.findViewById(R.id.txtTitulo)).setVisibility(View.GONE);
		((TextView)mailDialog.findViewById(R.id.txtMsg)).setText(R.string.enviomail);
		final EditText mailField = mailDialog.findViewById(R.id.edCorreo);
		Button ok = mailDialog.findViewById(R.id.btnOk);
		ok.setText(getString(R.string.enviar));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The typed address must equal the stored account name, ignoring case and
					// surrounding spaces; if no account name is stored, it falls back to the
					// active session's account and then to the account picked in this run. A match
					// sends the mail, and a mismatch replaces the dialog with an error notice.
					String accountName = settings.getAccountName().trim();
					if (accountName.equals("")) {
						if (SessionStore.isActive()) {
							accountName = SessionStore.getAccount();
						}
						else {
							accountName = accountMail;
						}
					}
					
		        	if (mailField.getText().toString().trim().equalsIgnoreCase(accountName)) {
		        		mailDialog.dismiss();
		        		sendRecoveryMail(accountName, queryNotify);
		        	}
		        	else {
		        		mailDialog.dismiss();
		        		final Dialog errorDialog = new Dialog(SplashPhoneKid.this);
		                errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		                errorDialog.setCancelable(true);
		                errorDialog.setContentView(R.layout.dialogo_sos);
		                ((TextView)errorDialog.findViewById(R.id.txtTitulo)).setText(R.string.error);
		                ((TextView)errorDialog.findViewById(R.id.txtMsg)).setText(R.string.errormail);
		                ((EditText)errorDialog.findViewById(R.id.edCorreo)).setVisibility(View.GONE);
		                Button errorOk = errorDialog.findViewById(R.id.btnOk);
		                errorOk.setText(getString(R.string.ok));
		                errorOk.setOnClickListener(new OnClickListener() {
		                    public void onClick(View v) {
		                    	try {
				                    errorDialog.dismiss();
		                    	}
		                    	catch(Exception ignore) {
		                    		
		                    	}
		                    }
		                });
		                Button cancel = errorDialog.findViewById(R.id.btnCancel);
		                cancel.setVisibility(View.GONE);
		            	errorDialog.show();
		        	}
		        }
	        	catch(Exception e) {
	        		
	        	}
			}
		});
		Button cancel = mailDialog.findViewById(R.id.btnCancel);
		cancel.setText(getString(R.string.cancelar));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mailDialog.dismiss();
				}
				catch(Exception ignore) {
            		
				}
			}
		});
		mailDialog.show();
	}

	@Override
	public void onDisconnected() {
		// Login failed or no session. With no stored device, it clears the stored account and PIN
		// and sets getInicioPhoneKid. With devices, it stops polling and spends one attempt: from
		// 4, three failures show page 6, and the fourth finishes the activity.
		flow.authDone = true;
		final DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
		final AppSettings settings = AppSettings.getInstance(this);
		settings.getAccountName();
		if (deviceManager.isEmpty()) {
			settings.setAccountName("");
			settings.setPin("");
			settings.setInicioPhoneKid(true);
			hideProgress();
		}
		else {
			uiHandler.removeCallbacks(pollRunnable);
			hideProgress();
			if (--pinAttemptsLeft <= 0) {
				finish();
			}
			else {
				setPage(6);
				hideControls();
				showPinError();
			}
		}
	}

	public void initEnterPin(View view) {
		// PIN page button. It disables the button and layout, reads the trimmed PIN and the stored
		// account (or the first Google account on the device when none is stored), and starts a
		// session. The outcome arrives in onConnected or onDisconnected, where showPinError
		// re-enables the controls; a thrown exception re-enables them here instead.
		if (pinSubmitting) {
			return;
		}
		pinSubmitting = true;
		try {
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// getCurrentFocus can be null; this inner try keeps that from stopping the login.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			catch (Exception ignore) {
				
			}
			
			final AppSettings settings = AppSettings.getInstance(this);

			Button button = (Button)view;
			LinearLayout layout = findViewById(R.id.queryLayout);
			ProgressBar bar = findViewById(R.id.indeterminateBar);	
			
			try {
				if (button != null) {
					button.setEnabled(false);
				}
				layout.setEnabled(false);
				showLoadingDialog(false);
				TextInputEditText pinField = findViewById(R.id.nuevoRegistro);			
				pinEnter = pinField.getText().toString().trim();
				accountMail = settings.getAccountName();
				if (accountMail.equals("")) {
					accountMail = getGoogleAccountName();
				}
				SessionStore.start(this, accountMail, DurationOptions.build(accountMail, pinEnter));   
			}
			catch(Exception e) {
				Log.d("Genio",Log.getStackTraceString(e));
				if (button != null) {
					button.setEnabled(true);
				}
				layout.setEnabled(true);
				bar.setVisibility(View.GONE);
				hideProgress();
			}
			
		}
		finally {
			pinSubmitting = false;
		}	
	}
	
	@Override
	public void onConnected() {
		hideProgress();
		final AppSettings settings = AppSettings.getInstance(this);
		DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
		if (deviceManager.isEmpty()) {
			updateButtons();
		}
		else {
			if (!pinEnter.equals("")) {
	    		showLoadingDialog(false);
	    		if (!attachSyncListener()) {
	    			proceedToMain();
	    		}
				settings.setPin(pinEnter);
				settings.setInicioPhoneKid(false);
			}
			else {
				dismissOtherDialogs(null);
				
				if (!settings.getInicioPhoneKid()) {
					
					SyncRunner.run(this, new SyncCallback() {
						public boolean onError() {
							// An error sets waitNetwork, so the network listeners and onResume
							// retry proceedToMain when the connection returns.
							flow.waitNetwork = true;
							showSyncWait();
							flow.authDone = true;
							return false;
						}

						public void onSuccess() {
							flow.waitNetwork = false;
							showLoadingDialog(false);
							if (!attachSyncListener()) {
								proceedToMain();
							}
							flow.authDone = true;
						}
					});
					return;
				}
				else {
					setPage(6);
					hideControls();
					showPinError();
				}
			}
		}
		flow.authDone = true;
	}

	@Override
	public void onBackPressedWhileWaiting() {
		
	}

	/**Method to process results from another activity.*/
	@SuppressWarnings("deprecation")
	@Override   
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		hideProgress();
		updateButtons();

		try {
			switch (requestCode) {
				// Account chooser result: the chosen name becomes the account, and the scanner
				// opens directly below Lollipop or once the camera is granted, asking for it if
				// needed. A cancel returns to step 2 and refreshes the buttons.
				case 11:
					if (resultCode == RESULT_OK) {
	                	accountMail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	                	final int permissionState = ContextCompat.checkSelfPermission(this,
	    	                    Manifest.permission.CAMERA);
	                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	                		launchScanner();
	                		return;
	                	}
	                	else if (permissionState != PackageManager.PERMISSION_GRANTED) {
	                		ActivityCompat.requestPermissions(this,
		    	                    new String[]{Manifest.permission.CAMERA},
		    	                    10001);
	                		return;
	                	}
	                	else {
		                	runOnUiThread(new Runnable() {
								public void run() {
									launchScanner();
								}
							});
		                	return;
	                	}
				    }
					else if (resultCode == RESULT_CANCELED) {	            	
						flow.operation = 2;
						break;
					}
					return;
				// Scanner result: a valid token is rearranged into scanSerial and starts PIN
				// setup, and an invalid one reopens the scanner at once. No code or a cancel
				// returns to step 2.
				case 1010:
					flow.scanning = false;
					if (resultCode == RESULT_OK) {
						String codeqr = data.getStringExtra("codeqr");
						if (codeqr != null) {
							if (DurationOptions.isValidToken(this, codeqr)) {
								scanSerial = DurationOptions.rearrangeString(codeqr);
								beginPinSetup();
								return;
							}
				        	launchScanner();
				        	return;
						}
						flow.operation = 2;
					}
					else {
						flow.operation = 2;
					}
					break;
				// Camera avatar results store the captured file path and save a 128 by 128
				// thumbnail of the rotated image; 1102 also advances one page.
				case 1101:
					if (resultCode == RESULT_OK) {
						cameraPhotoPath = cameraFile.getAbsolutePath();
						final AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
						settings.setAvatarHijo(cameraPhotoPath);
						Bitmap myBitmap = ImageUtils.rotateIfNeeded(BitmapFactory.decodeFile(AppSettings.getInstance(getApplicationContext()).getAvatarHijo()));
						ImageUtils.saveThumbnail(ImageUtils.compress(myBitmap), myBitmap.getWidth(), myBitmap.getHeight(), 128, 128);
						Log.d("CAM", cameraPhotoPath);
					}
					return;
				case 1102:
					if (resultCode == RESULT_OK) {
						cameraPhotoPath = cameraFile.getAbsolutePath();
						final AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
						settings.setAvatarPadre(cameraPhotoPath);
						Bitmap myBitmap = ImageUtils.rotateIfNeeded(BitmapFactory.decodeFile(AppSettings.getInstance(getApplicationContext()).getAvatarPadre()));
						ImageUtils.saveThumbnail(ImageUtils.compress(myBitmap), myBitmap.getWidth(), myBitmap.getHeight(), 128, 128);
						Log.d("CAM", cameraPhotoPath);
						setPage(pager.getCurrentItem() + 1);
						break;
					}
					return;
				// Gallery avatar results do the same from the picked image's resolved path; 1112
				// also advances one page.
				case 1111:
					if (resultCode == RESULT_OK) {
						selectedUri = data.getData();
						lastGalleryPath = getPathFromUri(selectedUri);
						final AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
						settings.setAvatarHijo(lastGalleryPath);
						Bitmap myBitmap = ImageUtils.rotateIfNeeded(BitmapFactory.decodeFile(AppSettings.getInstance(getApplicationContext()).getAvatarHijo()));
						ImageUtils.saveThumbnail(ImageUtils.compress(myBitmap), myBitmap.getWidth(), myBitmap.getHeight(), 128, 128);
						Log.d("GAL", lastGalleryPath);
					}
					return;
				case 1112:
					if (resultCode == RESULT_OK) {
						selectedUri = data.getData();
						lastGalleryPath = getPathFromUri(selectedUri);
						final AppSettings settings = AppSettings.getInstance(SplashPhoneKid.this);
						settings.setAvatarPadre(lastGalleryPath);
						Bitmap myBitmap = ImageUtils.rotateIfNeeded(BitmapFactory.decodeFile(AppSettings.getInstance(getApplicationContext()).getAvatarPadre()));
						ImageUtils.saveThumbnail(ImageUtils.compress(myBitmap), myBitmap.getWidth(), myBitmap.getHeight(), 128, 128);
						Log.d("GAL", lastGalleryPath);
						setPage(pager.getCurrentItem() + 1);
						break;
					}
					return;
				default:
					return;
			}
			// Reached only by cases that break, after they changed the step or page.
			updateButtons();
		}
		catch (Exception e) {
			Log.d("Genio", e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// A network wait lets a single press exit at once; otherwise the first counted press only
		// shows the toast.
		if (!flow.waitNetwork) {
	        if (backPressCount == 0) {
	        	++backPressCount;
	        	Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
	    		return;
	        }
		}
		super.onBackPressed();
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        childName = "";
        parentName = "";
        scanSerial = "";
        accountMail = "";
        pinEnter = "";
        pinReenter = "";
        
        setContentView(R.layout.activity_splash_phone_kid);
        restoreState(savedInstanceState);
        
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		
		final RelativeLayout buttonLayout = findViewById(R.id.button_layout);
	    pager = findViewById(R.id.pager);
	    // The adapter's bottom callback feeds updateStepFlag, which decides whether next shows for
	    // the current step.
	    pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager(), new BottomListener() {
			public void onBottomChanged(boolean atBottom) {
				updateStepFlag(atBottom);
			}
		});
	    pager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);	   
	    pager.setAdapter(pagerAdapter);

	    // Both wait dialogs exist from here on. Calls made earlier fail inside the try blocks of
	    // their helpers.
	    loadingHelper = new WaitDialog(this, this);
		syncWaitHelper = new WaitDialog2(this, this);
	    
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this,
	                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
			        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
			        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	    
		skipButton = findViewById(R.id.skip);
		skipButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				exitFlow();
			}
		});
		
		nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(nextClickListener);
		doneButton = findViewById(R.id.done);
		doneButton.setOnClickListener(doneClickListener);
		// A right swipe repeats the current step's action, and a left swipe does nothing.
		pager.setListener(new PageSwipeListener() {
			public void onSwipeLeft() {
				onPageDragStart();
			}
			public void onSwipeRight() {
				resumeCurrentStep();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Drops the pager background while scrolling from page 5 towards 6 and restores it
				// elsewhere. backgroundDimmed limits each colour change to one call.
				if (position == 5 && positionOffset > 0) {
					if (backgroundDimmed) {
						pager.setBackgroundColor(0);
						backgroundDimmed = false;
					}
				}
				else {
					if (!backgroundDimmed) {
						pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
						backgroundDimmed = true;
					}
				}
			}
			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
		});

		// Network and session listeners are registered last, after the views and dialogs they
		// touch exist; onDestroy removes them again.
		NetworkMonitor.addListener(networkListener);
		NetworkMonitor.register(this);

		setupIndicators();

		SessionStore.init(this);
		SessionStore.addListener(this, this);
		showLoadingDialog(false);
    }
    
	@Override
	protected void onDestroy() {
		// Detaches the listeners and closes the child name dialog. If no device exists by then,
		// getInicioPhoneKid is set.
		super.onDestroy();
		try {
			pager.setListener(null);
		}
		catch(Exception ignore) {
			
		}
		try {
			NetworkMonitor.removeListener(networkListener);
		}
		catch (Exception ignore) {
		}
		SessionStore.removeListener(this);
		if (syncSession != null) {
			syncSession.removeListener(syncStateListener);
		}
		if (pager != null) {
			pager.clearOnPageChangeListeners();
		}
		try {
			if (childNameDialog != null) {
        		childNameDialog.dismiss();
        	}
		}
        catch(Exception ignore) {
        	
        }
		
		final DeviceManager deviceManager = new DeviceManager(SplashPhoneKid.this);
		if (deviceManager.isEmpty()) {
			AppSettings.getInstance(SplashPhoneKid.this).setInicioPhoneKid(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the poll and hides both wait dialogs and both PIN dialogs. At step 7, set after a
		// taken, expired or failed registration, leaving the screen exits the flow.
		flow.resumed = false;
		try {
			uiHandler.removeCallbacks(pollRunnable);
			hideProgress();
			hideSyncProgress();
			dismissPinDialog();
			dismissPinConfirmDialog();
			if (flow.operation == 7) {
				exitFlow();
			}
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * Step 1 continues the permission chain after a grant. At steps 3 and 4 the camera was asked
	 * for: a grant opens the scanner, a denial returns to step 2 as a cancelled scan does. At any
	 * other step the pending flag is just cleared.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
           String permissions[], int[] grantResults) {
		try {
			// The flag is cleared first so requestAllPermissions can run again whatever the
			// outcome; a denial at step 1 leaves the step unchanged.
			flow.permissionPending = false;
			switch (flow.operation) {
				case 1:
			        if (grantResults.length > 0
			                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        	requestAllPermissions();
			        }
					break;
				case 3:
				case 4:
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						launchScanner();
					}
					else {
						flow.operation = 2;
						updateButtons();
					}
					break;
			}
		}
		catch(Exception ignore) {
			
		}
    }
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Marks the activity resumed so dialogs may show, then resolves a pending network wait or
		// resumes the wizard through continueFlow.
		flow.resumed = true;
		try {
			if (!resumeNetworkWait()) {
				continueFlow();
			}
		}
		catch (Exception ignore) {
		}
	}

	private boolean resumeNetworkWait() {
		// Returns true whenever a network wait was pending, whether it was resolved online
		// (proceed to main) or is still waiting (sync wait shown), so continueFlow is skipped in
		// both cases.
		boolean result = false;
		try {
			if (flow.waitNetwork) {
				if (NetworkMonitor.isOnline(SplashPhoneKid.this)) {
					flow.waitNetwork = false;
		   			attachSyncListener();
		   			proceedToMain();
				}
				else {
					showSyncWait();
				}
				result = true;
			}
		}
		catch (Exception ignore) {
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the typed values and the three flow fields that restoreState reads. The bottom
		// flags are not saved, so a restored step starts with next hidden.
		outState.putString("childName", childName);
		outState.putString("parentName", parentName);
		outState.putString("scanSerial", scanSerial);
		outState.putString("accountMail", accountMail);
		outState.putString("pinEnter", pinEnter);
		outState.putString("pinReenter", pinReenter);
		outState.putBoolean("waitnetwork", flow.waitNetwork);
		outState.putBoolean("authdone", flow.authDone);
		outState.putInt("operation", flow.operation);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Controls stay hidden until continueFlow or a step change calls updateButtons.
		hideControls();
	}

	@Override
    protected void onStop() {
		super.onStop();
    }

	public void recoverPin(View view) {
        // Layout click handler; false makes a successful mail show a toast and return to page 6
        // instead of moving to step 11.
        showRecoveryDialog(false);
	}

	public void retryQr(View view) {
		// Layout click handler that returns to the QR step on page 2.
		try {
			flow.operation = 2;
			setPage(2);
			updateButtons();
		} catch (Exception ignore) {
		}
	}

	public void salir(View view) {
		finish();
	}

	public void launchScanner() {
		// Opens the QR scanner once; flow.scanning stays set until result 1010 arrives, so
		// repeated grants or retries do not stack scanners.
		if (!flow.scanning) {
			flow.scanning = true;
			flow.operation = 3;
			startActivityForResult(new Intent(this, CaptureActivity.class), 1010);
		}
	} 

	/**
	 * Second PIN entry. It must be 4 characters and match the first PIN after trimming. A match
	 * stores it and starts the account sync. A mismatch raises pinErrorCount and reopens the first
	 * entry with the error shown. A cancel clears the first PIN, so the next button starts over.
	 */
	public void showCreatePinConfirm() {
		try {
	        dismissPinConfirmDialog();
	        pinConfirmDialog = new Dialog(this);
	        pinConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        pinConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // Not cancelable by back or an outside touch, so only its two buttons close it.
	        pinConfirmDialog.setCancelable(false);
	        pinConfirmDialog.setContentView(R.layout.dialogo_crearpin);
	        ((TextView)pinConfirmDialog.findViewById(R.id.txtTitulo)).setText(R.string.menspinrep);
	        ((TextView)pinConfirmDialog.findViewById(R.id.txtMsg)).setVisibility(View.GONE);
	        final TextInputEditText pinField = pinConfirmDialog.findViewById(R.id.nuevoRegistro);
	        final TextView errorView = pinConfirmDialog.findViewById(R.id.txtError);
	        if (pinErrorCount > 0) {
	        	errorView.setText(getString(R.string.pinerror2));
		    	errorView.setVisibility(View.VISIBLE);
	        }
	        Button ok = pinConfirmDialog.findViewById(R.id.btnOk);
	        ok.setText(getString(R.string.guardar));
	        ok.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	try {
	            		final String prueba = pinField.getText().toString();
	            		pinConfirmDialog.dismiss();
	            		pinConfirmDialog = null;
	            		// Length is checked on the raw text, while the match compares trimmed text
	            		// and ignores case.
	            		if (prueba.length() == 4 && prueba.trim().equalsIgnoreCase(pinEnter.trim())) {
	            			pinReenter = pinField.getText().toString();
	            			SplashPhoneKid.hideKeyboard(SplashPhoneKid.this);
	        				startAccountSync();
	            		}
	            		else {
	            			pinErrorCount++;
			            	pinEnter = "";
			            	showCreatePin();
	            		}
		            }
		        	catch(Exception e) {
		        		pinEnter = "";
		        	}
	            }
	        });
	        Button cancel = pinConfirmDialog.findViewById(R.id.btnCancel);
	        cancel.setText(getString(R.string.cancelar));
	        cancel.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	try {
	            		pinConfirmDialog.dismiss();
	            		pinConfirmDialog = null;
	            		pinEnter = "";
		            }
		        	catch(Exception e) {
		        		pinEnter = "";
		        	}
	            }
	        });
	        pinConfirmDialog.show();
		}
		catch(Exception ignore) {
			
		}
	}
	
	/**
	 * First PIN entry. It clears any previous PIN, accepts exactly 4 characters and hands over to
	 * the confirmation dialog. Other lengths raise pinErrorCount and reopen this dialog with the
	 * error shown. Cancel only clears the PIN, and a failure to build the dialog finishes the
	 * activity.
	 */
	public void showCreatePin() {
		try {
			hideProgress();
			updateButtons();
	        dismissPinDialog();
	        pinEnter = "";
	        pinDialog = new Dialog(this);
	        pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        pinDialog.setCancelable(false);
	        pinDialog.setContentView(R.layout.dialogo_crearpin);
	        ((TextView)pinDialog.findViewById(R.id.txtTitulo)).setText(R.string.menspin);
	        ((TextView)pinDialog.findViewById(R.id.txtMsg)).setVisibility(View.GONE);
	        final TextInputEditText pinField = pinDialog.findViewById(R.id.nuevoRegistro);
	        final TextView errorView = pinDialog.findViewById(R.id.txtError);
	        if (pinErrorCount > 0) {
	        	errorView.setText(getString(R.string.pinerror2));
		    	errorView.setVisibility(View.VISIBLE);
	        }
	        Button ok = pinDialog.findViewById(R.id.btnOk);
	        ok.setText(getString(R.string.guardar));
	        ok.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
            		final String prueba = pinField.getText().toString();
            		pinDialog.dismiss();
            		pinDialog = null;
	            	try {
            			if (prueba.length() == 4) {
            				pinEnter = pinField.getText().toString();
                			showCreatePinConfirm();
            			}
            			else {
            				pinErrorCount++;
            				showCreatePin();
            			}
		            }
		        	catch(Exception e) {
		        		pinEnter = "";
		        	}
	            }
	        });
	        Button cancel = pinDialog.findViewById(R.id.btnCancel);
	        cancel.setText(getString(R.string.cancelar));
	        cancel.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	try {
	            		pinDialog.dismiss();
	            		pinDialog = null;
	            		pinEnter = "";
		            }
		        	catch(Exception e) {
		        		
		        	}
	            }
	        });
	        pinDialog.show();
		}
		catch(Exception e) {
			finish();
		}
	}
	
	/**
	 * Returns the first Google account name on the device, or null when there is none.
	 */
	public String getGoogleAccountName() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        List<String> emailAddressList = new LinkedList<String>();
        for (Account account : accounts) {
         emailAddressList.add(account.name);
        }
        if (emailAddressList.isEmpty()) {
         return null;
        }
        return emailAddressList.get(0);
    }

}
