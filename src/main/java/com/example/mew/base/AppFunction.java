/*
 * Loads an image file into a Bitmap and turns it by its EXIF orientation tag. Both methods first
 * read only the file's bounds, then decode the full image. They map the orientation tag to 90, 180
 * or 270 degrees and build a rotation matrix around the bitmap's centre. setPicModify also caps
 * the output size, while setPic keeps the original dimensions; in both methods the matrix is
 * applied only to landscape images.
 */
package com.example.mew.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class AppFunction {

    public static Bitmap setPicModify(String picPath) {
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the flag is
        // cleared before the real decode.
        bitmapFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, bitmapFactoryOptions);
        int photoW = bitmapFactoryOptions.outWidth;
        int photoH = bitmapFactoryOptions.outHeight;

        bitmapFactoryOptions.inJustDecodeBounds = false;
        bitmapFactoryOptions.inPurgeable = true;

        // A failed decode leaves bitmap null, which is returned as it is.
        Bitmap bitmap = BitmapFactory.decodeFile(picPath, bitmapFactoryOptions);
        if (bitmap == null) return null;
        Log.i("height", "" + photoH);
        Log.i("weight", "" + photoW);
        try {
            ExifInterface exif = new ExifInterface(picPath);
            String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            int rotationAngle = 0;
            // A missing orientation tag counts as normal, leaving the angle at 0.
            int orientation = rotation != null ? Integer.parseInt(rotation) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            Matrix matrix = new Matrix();
            // The pivot uses the decoded size, taken before any scaling below.
            matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            // Images within 1024 by 700 keep their size. Larger ones are first scaled to 1024 by
            // 700; then landscape ones are rotated, squares become 700 by 700 and portraits 700 by
            // 1024. For example, a 3000 by 4000 portrait ends at 700 by 1024, unrotated.
            if (photoW <= 1024 && photoH <= 700) {
                bitmap = Bitmap.createScaledBitmap(bitmap, photoW, photoH, true);
                if (photoW > photoH) {
                    // Only this landscape branch passes the matrix, so portrait and square images
                    // here are not turned.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, photoW, photoH, matrix, true);
                } else if (photoW == photoH) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, photoW, photoH, true);
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, photoW, photoH, true);
                }
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, 1024, 700, true);
                if (photoW > photoH) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, 1024, 700, matrix, true);
                } else if (photoW == photoH) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 700, 700, true);
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 700, 1024, true);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * Same steps as setPicModify, but the bitmap keeps its decoded width and height, so large
     * files are not reduced.
     */
    public static Bitmap setPic(String picPath) {
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, bitmapFactoryOptions);
        int photoW = bitmapFactoryOptions.outWidth;
        int photoH = bitmapFactoryOptions.outHeight;

        bitmapFactoryOptions.inJustDecodeBounds = false;
        bitmapFactoryOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(picPath, bitmapFactoryOptions);
        // A file that can't be decoded returns null before EXIF is read.
        if (bitmap == null) return null;
        Log.i("heiught", "" + photoH);
        Log.i("weight", "" + photoW);
        try {
            ExifInterface exif = new ExifInterface(picPath);
            String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            int rotationAngle = 0;
            int orientation = rotation != null ? Integer.parseInt(rotation) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            bitmap = Bitmap.createScaledBitmap(bitmap, photoW, photoH, true);
            if (photoW > photoH) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, photoW, photoH, matrix, true);
            } else if (photoW == photoH) {
                bitmap = Bitmap.createScaledBitmap(bitmap, photoW, photoH, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, photoW, photoH, true);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
