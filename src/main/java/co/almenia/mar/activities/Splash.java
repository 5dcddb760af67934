package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import co.almenia.mar.R;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.Utils;

/**
 * Launcher screen. Asks once for the permissions the app needs (PermissionUtils.requestAllPermissions
 * casts its argument to this class), then opens MainActivity when a token is stored, LoginActivity
 * otherwise, and finishes. A refused permission does not stop the app: each feature asks again
 * when it needs it.
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // On a re-creation the request is already pending and its answer still arrives in
        // onRequestPermissionsResult.
        if (savedInstanceState == null) {
            if (hasAllPermissions()) {
                openNextScreen();
            } else {
                PermissionUtils.requestAllPermissions(this);
            }
        }
    }

    private boolean hasAllPermissions() {
        return PermissionUtils.checkCameraPermission(this, false)
                && PermissionUtils.checkStoragePermission(this, false)
                && PermissionUtils.checkContactsPermission(this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.REQUEST_ALL) {
            openNextScreen();
        }
    }

    private void openNextScreen() {
        Intent intent;
        if (Utils.isLoggedIn(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
