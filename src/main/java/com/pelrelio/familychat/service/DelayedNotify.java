/*
 * Tells avatar listeners about a freshly cached path, then queues a download when the load was
 * forced.
 */
package com.pelrelio.familychat.service;

class DelayedNotify implements Runnable {
	final AvatarLoader loader;
	final String path;

	DelayedNotify(AvatarLoader loader, String path) {
		this.loader = loader;
		this.path = path;
	}

	@Override
	public void run() {
		AvatarCache.notifyListeners(path);
		if (loader.force) {
			AvatarCache.queueDownload(loader.context, path);
		}
	}
}
