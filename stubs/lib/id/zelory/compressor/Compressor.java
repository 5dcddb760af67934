// Stand-in for id.zelory.compressor.Compressor 1.0.x (its Builder API; only 2.x and 3.x are served, without
// it): decodes an image file, scales it to fit within the maximum width and height keeping its aspect
// ratio (turned upright by its EXIF orientation), and re-encodes it as JPEG at the given quality.
// compressToFile writes into the app's cache dir (images/<same name>). No checked exceptions: on failure
// compressToBitmap gives null and compressToFile the original file.
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Compressor {

    private static final String TAG = "Compressor";

    private final Context context;
    private float maxWidth = 612.0f;
    private float maxHeight = 816.0f;
    private int quality = 80;

    private Compressor(Context context) {
        this.context = context;
    }

    public Bitmap compressToBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "not an image: " + file);
            return null;
        }
        int rotation = exifRotation(file);
        boolean turned = rotation == 90 || rotation == 270;
        float fitWidth = turned ? maxHeight : maxWidth;
        float fitHeight = turned ? maxWidth : maxHeight;
        float scale = Math.min(1f, Math.min(fitWidth / width, fitHeight / height));
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));

        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (width / (options.inSampleSize * 2) >= targetWidth && height / (options.inSampleSize * 2) >= targetHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decode(file, options);
        if (decoded == null) {
            Log.w(TAG, "cannot decode: " + file);
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(targetWidth / (float) decoded.getWidth(), targetHeight / (float) decoded.getHeight());
        matrix.postRotate(rotation);
        Bitmap scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    public File compressToFile(File file) {
        Bitmap bitmap = compressToBitmap(file);
        if (bitmap == null) {
            return file;
        }
        File dir = new File(context.getCacheDir(), "images");
        File out = new File(dir, file.getName());
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            FileOutputStream os = new FileOutputStream(out);
            try {
                // The format is fixed to JPEG and the output always goes to the cache directory's
                // images folder, because this Builder has no setters for either; the library's
                // 1.0.x Builder also offers setCompressFormat and setDestinationDirectoryPath, so
                // a caller could choose, for example, WEBP or another folder.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            } finally {
                os.close();
            }
            return out;
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + out, e);
            return file;
        } finally {
            bitmap.recycle();
        }
    }

    /** Like BitmapFactory.decodeFile, through a stream of our own (null when unreadable). */
    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static int exifRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static class Builder {
        private final Compressor compressor;

        public Builder(Context context) {
            compressor = new Compressor(context);
        }

        public Builder setMaxWidth(float maxWidth) {
            compressor.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            compressor.maxHeight = maxHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            compressor.quality = quality;
            return this;
        }

        public Compressor build() {
            return compressor;
        }
    }
}
