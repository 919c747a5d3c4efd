/*
 * Hosts a Capacitor web app and adds two native behaviors: a torch flash that page script can
 * trigger, and a back-button policy. On creation it exposes a bridge object to the WebView and
 * registers a back callback. The bridge clamps the requested duration and posts to the main
 * thread, where the torch turns on after a camera permission check and a delayed post turns it
 * off. A back press first asks the page to handle it; otherwise a second press within 1600 ms
 * closes the activity.
 */
package com.lorletec.tuner;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final int CAMERA_PERMISSION_REQUEST = 2122;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote debugging of the web contents is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (getBridge() != null && getBridge().getWebView() != null) {
            // Pages reach this object as window.LorletecNative.
            getBridge().getWebView().addJavascriptInterface(new LorletecNativeBridge(), "LorletecNative");
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleLorletecBack();
            }
        });
    }

    /**
     * Set lazily by getFlashCameraId; while it is null, every flash repeats the camera search.
     */
    private String flashCameraId = null;

    private void flashTorch(int durationMs) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This call only prompts for permission and does not flash, so the page must call
            // flash again after the user grants it.
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
            return;
        }

        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return;
        }

        try {
            String cameraId = getFlashCameraId(cameraManager);
            if (cameraId == null) {
                return;
            }

            cameraManager.setTorchMode(cameraId, true);
            // The torch is switched off by a post on the main handler after durationMs, and errors
            // when switching it off are ignored.
            mainHandler.postDelayed(() -> {
                try {
                    cameraManager.setTorchMode(cameraId, false);
                } catch (CameraAccessException ignored) {
                }
            }, durationMs);
        } catch (CameraAccessException | SecurityException ignored) {
        }
    }

    private String getFlashCameraId(CameraManager cameraManager) throws CameraAccessException {
        if (flashCameraId != null) return flashCameraId;
        for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A flash camera whose facing is not reported is accepted, as well as a back camera.
            if (Boolean.TRUE.equals(hasFlash)
                    && (lensFacing == null || lensFacing == CameraCharacteristics.LENS_FACING_BACK)) {
                flashCameraId = cameraId;
                return cameraId;
            }
        }
        return null;
    }

    private void handleLorletecBack() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            maybeExit();
            return;
        }

        getBridge().getWebView().evaluateJavascript(
            "(function(){return window.lorletecHandleBack ? window.lorletecHandleBack() : false;})()",
            value -> {
                // The callback gets the JSON-encoded result, so only a boolean true from the page
                // arrives as "true" and cancels the exit.
                if ("true".equals(value)) return;
                maybeExit();
            }
        );
    }

    private void maybeExit() {
        long now = System.currentTimeMillis();
        // Example: a press at 0 ms shows the toast, and a press at 1500 ms finishes; a press at
        // 2000 ms would show the toast again and restart the window.
        if (now - lastBackPressAt < 1600) {
            finish();
            return;
        }
        lastBackPressAt = now;
        Toast.makeText(this, "再按一次退出 Fret.OS", Toast.LENGTH_SHORT).show();
    }

    public class LorletecNativeBridge {
        @JavascriptInterface
        public void flash(int durationMs) {
            // JavascriptInterface calls arrive off the main thread. Clamp example: 500 becomes
            // 160, and 5 becomes 24.
            mainHandler.post(() -> flashTorch(Math.max(24, Math.min(durationMs, 160))));
        }
    }
}
