/*
 * Robolectric tests that drive MainActivity through its web view and the native bridge object the
 * page sees. The @Before method builds the activity and keeps its web view and camera manager,
 * which every test then uses. Tests call the bridge as page JavaScript would and advance the main
 * looper by hand, so delayed work such as turning the torch off runs at exact, chosen times.
 */
package com.lorletec.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private CameraManager cameras;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0";
        // The fake web view package must be in place before setup() creates the activity and, with
        // it, the web view.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        cameras = activity.getSystemService(CameraManager.class);
    }

    @Implements(WebView.class)
    public static class ShadowDebuggedWebView extends ShadowWebView {
        /**
         * This is a Boolean rather than a boolean, so null means the activity never called
         * setWebContentsDebuggingEnabled. That lets the test tell an explicit false apart from no
         * call at all.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggedWebView.class)
    public void startServesTheStartPageAndRegistersTheNativeObject() throws Exception {
        // The test build is not debuggable, so no inspector may attach to its web view.
        assertEquals(Boolean.FALSE, ShadowDebuggedWebView.debugging);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // This minimal request is a main-frame GET for the root URL, which is enough for the
        // activity's web view client to serve the start page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The intercepted response body is read as text, so the assertion message shows the whole
        // page if it lacks a head tag.
        String page = new String(shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, request).getData().readAllBytes());
        assertTrue(page, page.contains("<head>"));
        assertTrue(shadowOf(webView).getJavascriptInterface("LorletecNative") instanceof MainActivity.LorletecNativeBridge);
    }

    /**
     * Registers a camera with the given flash availability and lens facing, then turns its torch
     * off so later torch assertions start from a known state.
     */
    private void addCamera(String id, boolean hasFlash, int facing) throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
        cameras.setTorchMode(id, false);
    }

    /**
     * Calls flash on the registered interface and then idles the main looper, so work the bridge
     * posts runs now. Delayed tasks still wait for idleFor.
     */
    private void pageFlashes(int durationMs) {
        ((MainActivity.LorletecNativeBridge) shadowOf(webView).getJavascriptInterface("LorletecNative")).flash(durationMs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flashLightsTheBackTorchForTheClampedTime() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", true, CameraCharacteristics.LENS_FACING_BACK);
        pageFlashes(500);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Here 500 ms was asked for, yet the torch is still on at 159 ms and off at 160 ms, so the
        // activity cuts the flash to 160 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(159));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashLightsNothingWithoutPermissionOrABackCameraWithFlash() throws Exception {
        addCamera("0", true, CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", false, CameraCharacteristics.LENS_FACING_BACK);
        // Without the camera permission, the first flash only requests CAMERA. After the
        // permission is granted, neither camera qualifies, because "0" faces front and "1" has no
        // flash.
        pageFlashes(100);
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pageFlashes(100);
        assertFalse(shadowOf(cameras).getTorchMode("0") || shadowOf(cameras).getTorchMode("1"));
    }

    /**
     * Checks that the activity forwarded back to the page through window.lorletecHandleBack(),
     * then feeds pageAnswer in as that script's result.
     */
    private void pressBack(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.lorletecHandleBack()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageThenHintsAndExitsOnTheSecondPress() {
        // The answer "true" means the page handled back, so no toast appears. The first "false"
        // shows a hint but keeps the activity open, and the next unhandled answer, "null",
        // finishes it.
        pressBack("true");
        assertNull(ShadowToast.getLatestToast());
        pressBack("false");
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
        pressBack("null");
        assertTrue(activity.isFinishing());
    }
}
