/*
 * Sync callback for sending a PIN recovery mail: success asks ParentCloud.recoverPin to send to
 * the stored address through a MailSendResultListener wrapping this object, and error only hides
 * the activity's progress.
 */
package com.pelrelio.parent.register;

import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SyncCallback;

class MailSendCallback implements SyncCallback {
	final String mail;
	final boolean recovery;
	final SplashPhoneKid kid;

	MailSendCallback(SplashPhoneKid kid, String mail, boolean recovery) {
		this.kid = kid;
		this.mail = mail;
		this.recovery = recovery;
	}

	@Override
	public boolean onError() {
		kid.hideProgress();
		return false;
	}

	@Override
	public void onSuccess() {
		ParentCloud.recoverPin(kid, mail, new MailSendResultListener(this));
	}
}
