/*
 * Keeps user avatars in three places: a memory map of drawables keyed by user id, PNG files at
 * avatar/{id}.png under external storage, and preference stamps keyed by that relative path, where
 * 0 marks a copy not confirmed fresh. Downloads run one at a time through pendingAvatars:
 * queueDownload posts queueRunner only when the list is empty, processQueue works on its head, and
 * finishCurrent drops the head and starts the next. A finished download stores the remote update
 * time as the stamp and notifies AvatarListeners one second later. initContext must run before
 * prefs is read, and the public loaders call it first.
 */
package com.pelrelio.familychat.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.pelrelio.sync.SyncManager;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.UploadTask;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * @description Uploads, deletes and downloads user avatars in Firebase Storage and
 * manages the local filesystem cache for avatar images.
 */
public class AvatarCache {
	private static Context appContext = null;
	/**
	 * Guards pendingAvatars; the head stays in the list while it is processed, so a non-empty list
	 * means a run is already under way.
	 */
	private static Object lock = new Object();
	
	private static ArrayList<String> pendingAvatars = new ArrayList<String>();
	private static FileDownloadTask currentDownload = null;
	private static boolean downloading = false;
	private static Vector<AvatarListener> listeners = new Vector<AvatarListener>();
	static SharedPreferences prefs;
	/**
	 * Synchronized because AvatarLoader fills it on the SyncManager worker while other callers
	 * read it through loadAvatarDrawable and isCachedFresh.
	 */
	static Map<String, Drawable> drawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	
	private static String cacheDir = null;
	
	public static Runnable queueRunner = new Runnable() {
		@Override
		public void run() {
			processQueue();
		}
	};
	
	public interface AvatarListener {
		public void onAvatarLoaded(String localPath);
	}
	
	/**
	 * Returns the in-memory drawable at once, or null when there is none; a missing entry or
	 * reload posts an AvatarLoader to the worker, whose result arrives later through the cache and
	 * the listeners. With reload the old drawable is still returned meanwhile, and if SyncManager
	 * is not ready nothing is posted.
	 */
	public static Drawable loadAvatarDrawable(Context c, String userId, boolean reload) {
		initContext(c);
		
		if (!drawableCache.containsKey(userId) || reload) {
			SyncManager sm = SyncManager.getIfReady(c);
			if (sm != null) {
				sm.postToWorker(new AvatarLoader(userId, c, sm, reload));
			}
			if (!drawableCache.containsKey(userId)) {
				return null;
			}
		}
		
		return drawableCache.get(userId);
	}
	
	public static void initContext(Context c) {
		if(appContext == null) {
			appContext = c.getApplicationContext();
		}
		
		if(prefs == null) {
			prefs = appContext.getSharedPreferences("storagechat", Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Duplicates are rejected only while a run is active; with an empty list the path is added and
	 * queueRunner is posted, since no running queue would otherwise pick it up.
	 */
	public static void queueDownload(final Context con, final String localPath) {
		initContext(con);
		
		SyncManager sm = SyncManager.getIfReady(con);
		if(sm == null)
			return;
		sm.startWorker();
		
		synchronized (lock) {
			if (pendingAvatars.size() > 0) {
				if (pendingAvatars.indexOf(localPath) >= 0) return;
				pendingAvatars.add(localPath);
				return;
			}
			
			pendingAvatars.add(localPath);
			sm.postToWorker(queueRunner);
		}
	}
	
	public static void saveAvatarBitmap(Context c, String userId, Bitmap bm) {
		initContext(c);
			
		// A user already in memory is left untouched, so this never replaces an existing avatar in
		// memory or on disk.
		if (drawableCache.containsKey(userId)) {return;}
			
		String filepath = avatarPath(userId);
		String prefKey = relativePath(filepath);
		File fout = new File(filepath);
		
		try {
			fout.getParentFile().mkdirs();
			fout.createNewFile();
			FileOutputStream ostream = new FileOutputStream(fout);
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 100, ostream);
				ostream.flush();
			} finally {
				ostream.close();
			}
			
			// Stamp 0 marks the saved copy as not confirmed against the server, so a later
			// AvatarLoader run still queues a download.
			prefs.edit().putLong(prefKey, 0).apply();
			BitmapDrawable drawable =
					new BitmapDrawable(c.getApplicationContext().getResources(), bm);
			drawableCache.put(userId, drawable);
		} catch (IOException e) {
		}
	}

	public static void addListener(AvatarListener l) {
		try {
			synchronized(listeners) {
				if (!listeners.contains(l)) {
					listeners.addElement(l);
				}
			}
		} catch (Exception e) {
		}
	}
	
	public static void uploadAvatar(final String userId, Bitmap bm, final ChatCallback callback) {
		final String remotePath = "avatar/" + userId + ".png";
		try {
			FirebaseStorage storage = FirebaseStorage.getInstance("gs://chat-bucket.example");
			StorageReference storageRef = storage.getReference();
			final StorageReference ref = storageRef.child(remotePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			final byte[] data = baos.toByteArray();
			// Both the metadata success and failure branches upload the same bytes, so a missing
			// remote file is still created; the metadata request only orders the upload after it.
			ref.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
				@Override
				public void onSuccess(StorageMetadata storageMetadata) {
					try {
						UploadTask upload = ref.putBytes(data);
						
						upload.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								callback.onFailure();
							}
						});
						
						upload.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
								// Zeroing the stamp and dropping the drawable makes the next
								// loadAvatarDrawable load again instead of showing the old
								// picture.
								invalidateAvatar(userId);
								drawableCache.remove(userId);
								callback.onSuccess();
							}
						});
						
						upload.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								callback.onFailure();
							}
						});
						
					} catch(Exception e) {
						callback.onFailure();
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
					try {
						UploadTask upload = ref.putBytes(data);
					
						upload.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								callback.onFailure();
							}
						});
						
						upload.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
								invalidateAvatar(userId);
								drawableCache.remove(userId);
								callback.onSuccess();
							}
						});
						upload.addOnCanceledListener(new OnCanceledListener() {
							@Override
							public void onCanceled() {
								callback.onFailure();
							}
						});
					} catch(Exception e) {
						callback.onFailure();
					}
				}
			});
			
		} catch (Exception e) {
			callback.onFailure();
		}
	}
	
	public static void deleteAvatar(final String userId, final ChatCallback callback) {
		final String remotePath = "avatar/" + userId + ".png";
		
		try {
			FirebaseStorage storage = FirebaseStorage.getInstance("gs://chat-bucket.example");
			StorageReference storageRef = storage.getReference();
			final StorageReference reference = storageRef.child(remotePath);
		
			reference.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void v) {
					// Only the stamp and the memory entry are cleared; the local PNG stays, so
					// isDefaultAvatar keeps returning false while that file exists.
					invalidateAvatar(userId);
					drawableCache.remove(userId);
					callback.onSuccess();
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
					callback.onFailure();
				}
			});
		} catch(Exception e) {
			callback.onFailure();
		}
	}
	
	public static void removeListener(AvatarListener l) {
		try {
			synchronized (listeners) {
				listeners.remove(l);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * lastMod is the remote update time found by processQueue; it becomes the stamp under
	 * remotePath, which equals the prefKey AvatarLoader reads. Every outcome ends in finishCurrent
	 * so the queue advances.
	 */
	private static void downloadFile(final String remotePath, final String localPath, final long lastMod) {
		try {
			if(!downloading) {
				File parentDir = new File(localPath).getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				File localFile = new File(localPath);
		        FirebaseStorage storage = FirebaseStorage.getInstance("gs://chat-bucket.example");
		        StorageReference storageRef = storage.getReference();
		        StorageReference avatarRef = storageRef.getRoot().child(remotePath);
		        currentDownload = avatarRef.getFile(localFile);
				currentDownload.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
		            @Override
		            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
		            	try {
		            		prefs.edit().putLong(remotePath, lastMod).apply();
		            		SyncManager sm = SyncManager.getIfReady(appContext);
		            		if(sm != null) {
		        				// The stamp is written before listeners hear the local path a
		        				// second later on the SyncManager task thread, so an AvatarLoader
		        				// run started by that notification finds a non-zero stamp and
		        				// decodes the file.
		        				sm.postTask(new Runnable() {
									@Override
									public void run() {
										notifyListeners(localPath);
									}
		        				}, 1000);
		            		}		            		
		            	} catch (Exception e) {
		            	}    	
		            	finishCurrent();
		            }
		        });
				
				currentDownload.addOnFailureListener(new OnFailureListener() {
		            @Override
		            public void onFailure(Exception exception) {
		            	finishCurrent();   
		            }
				});
			} else {
				finishCurrent();
			}
		} catch (Exception e) {
			finishCurrent();
			Log.d("FBImages", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * True only when a drawable is in memory and the stamp is non-zero; a file on disk alone does
	 * not count.
	 */
	public static boolean isCachedFresh(Context c, String userId) {
		initContext(c);
		boolean cached = drawableCache.containsKey(userId);
		if (cached) {
			String filepath = avatarPath(userId);
			String prefKey = relativePath(filepath);
			long lastModLocal = prefs.getLong(prefKey, 0);
			if (lastModLocal != 0) return true;
		}
		return false;
	}
	
	/**
	 * Runs under the listeners lock; an exception from one listener ends the loop, so listeners
	 * after it are not called for that path.
	 */
	static void notifyListeners(String localPath) {
		try {
			synchronized (listeners) {
				Enumeration<AvatarListener> enumeration = listeners.elements();
				while (enumeration.hasMoreElements()) {
					AvatarListener l = enumeration.nextElement();
					l.onAvatarLoaded(localPath);
				}
			}
		} catch (Exception e) {
		}
	}

	/** true while no avatar picture of this user is on this device */
	public static boolean isDefaultAvatar(Context c, String userId) {
		return getAvatarFile(userId) == null;
	}

	public static File getAvatarFile(String userId) {
		try {
			File f = new File(avatarPath(userId));
			if (f.exists()) return f;
		} catch(Exception e) {
		}
		return null;
	}
	
	/**
	 * Example: with cache directory /sdcard/ and userId u1 this returns /sdcard/avatar/u1.png.
	 */
	public static String avatarPath(String userId) {
		String s = cacheDirectory();
		if (!s.endsWith("/")) s += "/";
		s += "avatar";
		if (!s.endsWith("/")) s += "/";
		s += userId + ".png";
		return s;
	}
	
	private static String cacheDirectory() {
		// Computed once and kept with a trailing slash so relativePath can strip it as a prefix.
		if (cacheDir == null) {
			cacheDir = "" + Environment.getExternalStorageDirectory();
			if (!cacheDir.endsWith("/")) cacheDir += "/";
		}
		return cacheDir;
	}
	
	/**
	 * With cache directory /sdcard/, /sdcard/avatar/u1.png becomes avatar/u1.png, which is both
	 * the storage path uploadAvatar writes and the preference key; paths outside the directory
	 * come back unchanged.
	 */
	static String relativePath(String filename) {
		String cDir = cacheDirectory();
		if (filename.startsWith(cDir)) {
			return filename.substring(cDir.length());
		}
		return filename;
	}
	
	/**
	 * Removes the finished head, then either processes the next entry directly on the current
	 * thread or clears the list; if SyncManager is not ready the head is kept.
	 */
	private static void finishCurrent() {
		try {
			SyncManager sm = SyncManager.getIfReady(appContext);
			if(sm == null) return;
			
			synchronized(lock) {
				pendingAvatars.remove(0);
				if(pendingAvatars.size() > 0 && !downloading)
					processQueue();
				else
					pendingAvatars.clear();
			}
		} catch(Exception ex) {

		}
	}
	
	/**
	 * Uses prefs without calling initContext, so it only has effect after another entry point has
	 * initialised it; any failure is swallowed.
	 */
	public static void invalidateAvatar(String userId) {
		try {
			String filepath = avatarPath(userId);
			String prefKey = relativePath(filepath);
			prefs.edit().putLong(prefKey, 0).apply();
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Reads the head under the lock but does the network work outside it; an empty list makes get
	 * throw, leaving localPath null and sending control to finishCurrent.
	 */
	private static void processQueue() {
		try {
			String localPath = null;
			synchronized(lock) {
				try {
					localPath = pendingAvatars.get(0);
				} catch (Exception e) {
				}
			}
			
			if(localPath != null && !downloading) {
				final String lp = localPath;
				final String remotePath = relativePath(localPath);
				FirebaseStorage storage = FirebaseStorage.getInstance("gs://chat-bucket.example");
				StorageReference storageRef = storage.getReference();
				StorageReference picRef = storageRef.getRoot().child(remotePath);
				picRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
					@Override
					public void onSuccess(StorageMetadata metadata) {
						File f = new File(lp);
						try {
							String tDir = f.getParent();
							File fp = new File(tDir);
							if (!fp.exists()) fp.mkdirs();
						} catch(Exception e) {
						}
						
						long lastMod = metadata.getUpdatedTimeMillis();
						// A matching stamp with the file present means the local copy is current,
						// so the download is skipped and the queue moves on.
						if (lastMod == prefs.getLong(remotePath, 0) && f.exists()) {
							AvatarCache.finishCurrent();
							return;
						}
						AvatarCache.downloadFile(remotePath, lp, lastMod);
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						AvatarCache.finishCurrent();
					}
				});
			} else {
				finishCurrent();
			}
		} catch(Exception ex) {
			finishCurrent();
		}
	}
}
