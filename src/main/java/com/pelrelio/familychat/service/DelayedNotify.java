package com.pelrelio.familychat.service;

class DelayedNotify implements Runnable {
	final AvatarLoader outer;
	final String path;

	DelayedNotify(AvatarLoader outer, String path) {
		this.outer = outer;
		this.path = path;
	}

	@Override
	public void run() {
		AvatarCache.notifyListeners(path);
		if (outer.force) {
			AvatarCache.queueDownload(outer.context, path);
		}
	}
}
