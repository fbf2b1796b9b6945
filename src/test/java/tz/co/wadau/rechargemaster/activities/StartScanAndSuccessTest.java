/*
 * Robolectric tests for the launcher, the scanner and the success screen. The launcher test checks
 * that the country is lowered, an ad is loaded and the scanner is opened. scan() puts text on file
 * for the camera, grants the camera, builds the scanner and fires surfaceCreated by hand, then
 * returns the activity started, if any. The success test checks that the ad template shows and
 * that a tap reopens the scanner.
 */
package tz.co.wadau.rechargemaster.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import tz.co.wadau.rechargemaster.R;
import tz.co.wadau.rechargemaster.utils.AdManager;

@RunWith(RobolectricTestRunner.class)
public class StartScanAndSuccessTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherNotesTheCountryLoadsAnAdAndOpensTheScanner() {
        // Upper-case input checks that the launcher lowers the code to "tz".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("TZ");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("tz", MainActivity.OPERATOR_COUNTRY);
        // Non-null right after launch, because the launcher calls createAd.
        assertNotNull(AdManager.getAd());
        assertEquals(ScanVoucherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private Intent scan(String cameraText) throws Exception {
        File file = File.createTempFile("camera", ".txt");
        Files.write(file.toPath(), cameraText.getBytes());
        // The path of the temp file goes into the camera.text system property.
        System.setProperty("camera.text", file.getPath());
        // Granted before the build, so onCreate calls startCamera directly instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanVoucherActivity activity = Robolectric.buildActivity(ScanVoucherActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // No real surface exists here, so the callbacks are fired by hand, which runs
        // cameraSource.start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // The scanner calls finish() right after startActivity, so a started activity and
        // isFinishing must go together.
        assertEquals(started != null, activity.isFinishing());
        return started;
    }

    @Test
    public void scanOpensTheVoucherScreenWithTheNumbersFound() throws Exception {
        // Only two of these lines are all digits, 10 or more once spaces are removed: "1234 5678
        // 9012" (12) and "98765432101" (11). "12345" has 5 digits and the others contain letters
        // or symbols.
        Intent intent = scan("Scratch here\n1234 5678 9012\n\n*104*PIN#\n98765432101\n12345\n");
        assertEquals(ShowVoucherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("1234 5678 9012", "98765432101"),
                intent.getStringArrayListExtra("tz.co.wadau.rechargemaster.VOUCHER_CODES"));
    }

    @Test
    public void scanWithoutVouchersOpensNothing() throws Exception {
        // "12345 678" has 8 digits without its space, under the 10 needed, so nothing opens.
        assertNull(scan("Scratch here\n12345 678\n"));
    }

    @Test
    public void successScreenShowsTheAdAndScansAgain() {
        USSDSuccessActivity activity = Robolectric.buildActivity(USSDSuccessActivity.class).setup().get();
        View template = activity.findViewById(R.id.my_template);
        assertTrue(template.isShown());
        ((ViewGroup) template.getParent()).getChildAt(2).performClick();
        assertEquals(ScanVoucherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
