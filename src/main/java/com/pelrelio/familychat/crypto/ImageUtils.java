package com.pelrelio.familychat.crypto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the avatars: the upload pipeline (rotateIfNeeded, compress, saveThumbnail)
 * and the round images shown in the toolbar, the profile and the parent lists.
 */
public class ImageUtils {

    /**
     * A landscape picture is turned a quarter to portrait, as a camera that did not apply its
     * orientation delivers it; a null bitmap stays null.
     */
    public static Bitmap rotateIfNeeded(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= bitmap.getHeight()) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** the bitmap re-encoded as a JPEG of quality 80 and decoded back */
    public static Bitmap compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] data = out.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        return decoded != null ? decoded : bitmap;
    }

    /**
     * The thumbnail of a width x height picture: scaled down to fit inside maxWidth x maxHeight,
     * keeping its aspect; a smaller picture keeps its size.
     */
    public static Bitmap saveThumbnail(Bitmap bitmap, int width, int height, int maxWidth, int maxHeight) {
        float ratio = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        int w = Math.max(1, Math.round(width * ratio));
        int h = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** the bitmap cut to the circle of its smaller side, ringed with borderWidth px of borderColor */
    public static Bitmap toCircleBitmap(Context context, Bitmap bitmap, int borderColor, int borderWidth) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return out;
    }

    /** the bitmap cut to a circle, with no border */
    public static Bitmap toRounded(Context context, Bitmap bitmap) {
        return toCircleBitmap(context, bitmap, 0, 0);
    }
}
