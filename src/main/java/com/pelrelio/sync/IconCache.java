package com.pelrelio.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * icons of the child's apps, kept as PNG files in the app's cache; a missing one is made in the
 * background from the same app when it is installed on this device, and the listeners are told
 * its path on the main thread
 */
public class IconCache {

    public interface IconListener {
        void onIconUpdated(String name);
    }

    private static Vector<IconListener> listeners = new Vector<IconListener>();
    private static HashMap<String, Drawable> icons = new HashMap<String, Drawable>();
    private static ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext = null;

    public static void addListener(IconListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public static void removeListener(IconListener listener) {
        listeners.remove(listener);
    }

    public static String iconPath(String packageName) {
        File dir = appContext != null ? new File(appContext.getCacheDir(), "icons") : new File("icons");
        return new File(dir, packageName + ".png").getPath();
    }

    /** the icon, or null while it is made or when there is none */
    public static synchronized Drawable loadIcon(Context context, final String packageName) {
        appContext = context.getApplicationContext();
        if (icons.containsKey(packageName))
            return icons.get(packageName);
        final String path = iconPath(packageName);
        if (new File(path).exists()) {
            Drawable icon = new BitmapDrawable(appContext.getResources(), BitmapFactory.decodeFile(path));
            icons.put(packageName, icon);
            return icon;
        }
        // null marks the icon as asked for, so it is made once
        icons.put(packageName, null);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                makeIcon(packageName, path);
            }
        });
        return null;
    }

    private static void makeIcon(String packageName, final String path) {
        try {
            Drawable appIcon = appContext.getPackageManager().getApplicationIcon(packageName);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, appIcon.getIntrinsicWidth()), Math.max(1, appIcon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            appIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            appIcon.draw(new Canvas(bitmap));
            new File(path).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            synchronized (IconCache.class) {
                icons.remove(packageName);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IconListener listener : new Vector<IconListener>(listeners))
                        listener.onIconUpdated(path);
                }
            });
        } catch (Exception e) {
            // not installed here: the caller keeps its placeholder
        }
    }

    /** drops the icons waiting to be made; those asked for later are made */
    public static synchronized void cancelAll() {
        worker.shutdownNow();
        worker = Executors.newSingleThreadExecutor();
        resume();
    }

    public static synchronized void resume() {
        // icons dropped by cancelAll may be asked for again
        icons.values().removeAll(java.util.Collections.singleton(null));
    }
}
