/*
 * Worker-thread task behind loadAvatarDrawable: a user whose PNG exists with a non-zero stamp is
 * decoded into AvatarCache's memory map and a DelayedNotify is posted a second later; otherwise a
 * download of that path is queued.
 */
package com.pelrelio.familychat.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.pelrelio.sync.SyncManager;

import java.io.File;

final class AvatarLoader implements Runnable {
	final String userId;
	final Context context;
	final SyncManager sync;
	final boolean force;

	AvatarLoader(String userId, Context context, SyncManager sync,
			boolean force) {
		this.userId = userId;
		this.context = context;
		this.sync = sync;
		this.force = force;
	}

	@Override
	public void run() {
		String filepath = AvatarCache.avatarPath(userId);
		String prefKey = AvatarCache.relativePath(filepath);
		File localFile = AvatarCache.getAvatarFile(userId);

		long lastModLocal = AvatarCache.prefs.getLong(prefKey, 0);
		boolean isCachedFresh = localFile != null && lastModLocal != 0;

		if (isCachedFresh) {
			try {
				Bitmap bm = BitmapFactory
						.decodeFile(localFile.getAbsolutePath());
				if (bm != null) {
					BitmapDrawable drawable = new BitmapDrawable(context
							.getApplicationContext().getResources(), bm);
					AvatarCache.drawableCache.put(userId, drawable);
					sync.postTask(new DelayedNotify(this, filepath), 1000);
				}
			} catch (Exception e) {
				// A decode exception zeroes the stamp so the next load downloads again; a null
				// bitmap leaves everything unchanged.
				AvatarCache.invalidateAvatar(userId);
			}
		} else if (force || lastModLocal == 0 || localFile == null) {
			AvatarCache.queueDownload(context, filepath);
		}
	}
}
