package co.almenia.mar.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import co.almenia.mar.activities.Splash;
import co.almenia.mar.baseclass.BaseActivity;

public class PermissionUtils {
    public static final int REQUEST_WRITE_EXT_STORAGE = 107;
    public static final int REQUEST_READ_CONTACT = 106;
    public static final int REQUEST_CAMERA = 108;
    public static final int REQUEST_READ_SMS = 109;
    public static final int REQUEST_CAMERA_STORAGE_BOTH = 110;
    /**
     * Each request code must be unique so onRequestPermissionsResult can tell which request
     * answered.
     */
    public static final int REQUEST_ALL = 111;

    /**
     * Check for Storage Permission from the android device
     * optionally ask for a permission
     *
     * @param activity               Activity making the request
     * @param needToAskForPermission boolean value is need to be checked
     * @return result of the permission is granted or denied
     */
    public static boolean checkStoragePermission(Context activity, boolean needToAskForPermission) {
        // With a null context, returns false without asking.
        boolean hasPermission = false;
        if (activity == null) {
            return false;
        }
        hasPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // The returned value is the state before any request. The user's answer arrives later in
        // onRequestPermissionsResult with REQUEST_WRITE_EXT_STORAGE.
        if (needToAskForPermission) {
            if (!hasPermission) {
                // The cast requires an AppCompatActivity only when asking. With
                // needToAskForPermission false, any Context works; otherwise a ClassCastException
                // is thrown.
                ActivityCompat.requestPermissions(((AppCompatActivity) activity),
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXT_STORAGE);
            }
        }
        return hasPermission;
    }

    /**
     * Check for contacts read Permission from the android device
     * optionally ask for a permission if denied
     *
     * @param activity               Activity making the request
     * @param needToAskForPermission boolean value is need to be checked
     * @return result of the permission is granted or denied
     */
    public static boolean checkContactsPermission(Context activity, boolean
            needToAskForPermission) {
        boolean hasPermission = false;
        if (activity == null) {
            return false;
        }
        hasPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (needToAskForPermission) {
            if (!hasPermission) {
                // Same rules as checkStoragePermission: AppCompatActivity needed only when asking,
                // and the result comes back with REQUEST_READ_CONTACT.
                ActivityCompat.requestPermissions(((AppCompatActivity) activity),
                        new String[]{Manifest
                                .permission.READ_CONTACTS}, REQUEST_READ_CONTACT);
            }
        }
        return hasPermission;
    }

    /**
     * Check for camera Permission from the android device
     * optionally ask for a permission if denied
     *
     * @param activity               Activity making the request
     * @param needToAskForPermission boolean value is need to be checked
     * @return result of the permission is granted or denied
     */
    public static boolean checkCameraPermission(Context activity, boolean
            needToAskForPermission) {
        boolean hasPermission = false;
        if (activity == null) {
            return false;
        }
        hasPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (needToAskForPermission) {
            if (!hasPermission) {
                // Same rules; the result comes back with REQUEST_CAMERA.
                ActivityCompat.requestPermissions(((AppCompatActivity) activity),
                        new String[]{Manifest
                                .permission.CAMERA}, REQUEST_CAMERA);
            }
        }
        return hasPermission;
    }

    /**
     * Check for sms Permission from the android device
     * optionally ask for a permission if denied
     *
     * @param activity               Activity making the request
     * @param needToAskForPermission boolean value is need to be checked
     * @return result of the permission is granted or denied
     */
    public static boolean checkSMSPermission(Context activity, boolean needToAskForPermission) {
        boolean hasPermission = false;
        if (activity == null) {
            return false;
        }
        hasPermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .READ_SMS) == PackageManager.PERMISSION_GRANTED;
        if (needToAskForPermission) {
            if (!hasPermission) {
                // Same rules; the result comes back with REQUEST_READ_SMS.
                ActivityCompat.requestPermissions(((AppCompatActivity) activity),
                        new String[]{Manifest
                                .permission.READ_SMS}, REQUEST_READ_SMS);
            }
        }
        return hasPermission;
    }

    /**
     * Request for both Storage Camera Permissions
     *
     * @param activity Activity making the request
     */
    public static void requestStorageCameraPermissions(Context activity) {
        // The caller must be a BaseActivity. Both permissions are answered together under
        // REQUEST_CAMERA_STORAGE_BOTH.
        ActivityCompat.requestPermissions(((BaseActivity) activity),
                new String[]{Manifest
                        .permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_CAMERA_STORAGE_BOTH);
    }

    /**
     * Request for All App's required Permissions
     *
     * @param activity Activity making the request
     */
    public static void requestAllPermissions(Context activity) {
        // The caller must be the Splash activity. READ_SMS is not part of this batch and needs its
        // own request.
        ActivityCompat.requestPermissions(((Splash) activity),
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission
                                .WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS
                }, REQUEST_ALL);
    }
}
