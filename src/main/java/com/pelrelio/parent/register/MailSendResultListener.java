/*
 * Reacts to the outcome of the recovery-mail send, reading the activity, address and recovery flag
 * from its MailSendCallback. With recovery set, success moves the activity to operation 11;
 * otherwise it shows a toast and jumps to page 6. Failure reopens the recovery dialog.
 */
package com.pelrelio.parent.register;

import android.widget.Toast;

import com.pelrelio.ontab.R;
import com.pelrelio.sync.ParentCloud;

class MailSendResultListener implements ParentCloud.SimpleCallback {
	final MailSendCallback callback;

	MailSendResultListener(MailSendCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess() {
		if (callback.recovery) {
			callback.kid.hideProgress();
			callback.kid.flow.operation = 11;
			callback.kid.updateButtons();
		}
		else {
			Toast.makeText(callback.kid, callback.kid.getString(R.string.enviomail), Toast.LENGTH_LONG).show();
			callback.kid.hideProgress();
			callback.kid.flow.operation = 0;
			callback.kid.setPage(6);
			callback.kid.hideControls();
		}
	}

	@Override
	public void onFailure() {
		callback.kid.hideProgress();
		callback.kid.showRecoveryDialog(callback.recovery);
	}
}
