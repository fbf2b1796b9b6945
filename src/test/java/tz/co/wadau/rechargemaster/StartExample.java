/*
 * Registers one active SIM with the carrier "Vodacom", then follows the app from its launch
 * intent. For each step it builds the started activity, grants and replays any permission that
 * activity asked for, runs pending main-looper tasks, and prints the class name and the visible
 * texts. It then moves on to the next activity started, and stops when there is none.
 */
package tz.co.wadau.rechargemaster;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;

/** The host's part on a phone with one SIM: starts each screen and prints the texts it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Vodacom").setSimSlotIndex(0).buildSubscriptionInfo());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Only the last request is seen, so each screen is assumed to ask at most once.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) {
                // Activities queued before the grant are discarded, so the walk follows only what
                // starts after the permission is handled.
                shadowOf(app).clearNextStartedActivities();
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PERMISSION_GRANTED);
                // The result is delivered by hand, with every permission granted, so the activity
                // goes on as it would after a real grant.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            // Runs tasks posted to the main looper, so their effects and any activities they start
            // show up before printing.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            show(activity.getWindow().getDecorView());
            // Pops the oldest started intent; null when none is queued, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private void show(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof SurfaceView) {
            // No real surface is ever created here, so surfaceCreated is fired by hand on every
            // registered callback; on the scanner this starts the camera source.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
