/*
 * Robolectric tests of the voucher screen. open() sets up the SIMs and the phone permissions and
 * launches the screen with two voucher strings; each test then taps views or menu items and checks
 * the clipboard, toasts, started intents, the ad and the preferences. next() polls for started
 * activities, and assertDialled checks one call intent. The tests share static state,
 * MainActivity.OPERATOR_COUNTRY and AdManager's ad, and set it where it matters.
 */
package tz.co.wadau.rechargemaster.activities;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tz.co.wadau.rechargemaster.R;
import tz.co.wadau.rechargemaster.utils.AdManager;

@RunWith(RobolectricTestRunner.class)
public class ShowVoucherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The permissions the screen must request, in this order, since assertArrayEquals compares by
     * position.
     */
    private final String[] phone = {CALL_PHONE, READ_PHONE_STATE};

    /**
     * With granted false the permissions stay ungranted, so the screen has to ask. The carriers
     * become subscriptions in order, with ids from 1 and slots from 0: ("Vodacom", "Airtel") gives
     * Vodacom id 1 in slot 0 and Airtel id 2 in slot 1. No carriers means no SIM.
     */
    private ShowVoucherActivity open(boolean granted, String... carriers) {
        if (granted) {
            shadowOf(app).grantPermissions(phone);
        }
        List<SubscriptionInfo> sims = new ArrayList<>();
        for (int i = 0; i < carriers.length; i++) {
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1).setCarrierName(carriers[i]).setSimSlotIndex(i).buildSubscriptionInfo());
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        // The first code keeps its spaces, as the scanner passes them.
        Intent intent = new Intent(app, ShowVoucherActivity.class).putStringArrayListExtra("tz.co.wadau.rechargemaster.VOUCHER_CODES",
                new ArrayList<>(Arrays.asList("1234 5678 9012", "98765432101")));
        // setup() drives the activity through create, start and resume before the test touches it.
        return Robolectric.buildActivity(ShowVoucherActivity.class, intent).setup().get();
    }

    /**
     * Makes up to 400 passes, sleeping 20 ms between them, about 8 s of real time. Each pass idles
     * the main looper and checks for a started activity; sleeping lets work on other threads post
     * to the looper. Returns null if nothing starts, which dialsNothingWithoutASim relies on.
     */
    private Intent next() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Pops the next started intent and expects a call to the exact URI, with # encoded as %23, on
     * the given slot; the -1 default makes a missing simSlot extra fail.
     */
    private void assertDialled(String uri, int slot) throws InterruptedException {
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getData().toString());
        assertEquals(slot, call.getIntExtra("simSlot", -1));
    }

    @Test
    public void showsCopiesAndSharesTheEditedNumbers() throws Exception {
        ShowVoucherActivity activity = open(true, "Vodacom");
        ViewGroup fields = activity.findViewById(R.id.layout_voucher_numbers);
        // One edit field per voucher string, in the order of the extra.
        assertEquals(2, fields.getChildCount());
        // The field shows the raw string; the first field is then overwritten with "111" so copy
        // and share are seen to use the edited text, not the extra.
        assertEquals("98765432101", ((EditText) fields.getChildAt(1)).getText().toString());
        ((EditText) fields.getChildAt(0)).setText("111");

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The field texts are joined with a newline.
        assertEquals("111\n98765432101", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "some.messenger";
        sharer.activityInfo.name = "some.messenger.Share";
        // Registers an app for plain-text ACTION_SEND, so such an intent resolves to something.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes out as a chooser wrapping the SEND intent, which carries the same joined
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("111\n98765432101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void picksTheFirstSimThenTheOneTapped() {
        ShowVoucherActivity activity = open(true, "Vodacom", "Airtel");
        RadioButton first = activity.findViewById(R.id.first_sim), second = activity.findViewById(R.id.second_sim);
        // On opening, the first SIM is checked without a tap and a toast names its carrier.
        assertTrue(first.isShown() && first.isChecked() && second.isShown());
        assertEquals("Vodacom", first.getText().toString());
        assertEquals("Vodacom selected", ShadowToast.getTextOfLatestToast());

        // A tap moves the check to the second SIM and the toast names the new carrier.
        second.performClick();
        assertTrue(second.isChecked());
        assertFalse(first.isChecked());
        assertEquals("Airtel selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargesInTanzaniaWithoutAnAd() throws Exception {
        // Clears AdManager's private ad field by reflection, so the path without an ad runs.
        Field ad = AdManager.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        ad.set(null, null);
        // With "tz", the *104* code is expected whatever the carrier; the database has no rows for
        // tz. "1234 5678 9012" loses its spaces and is dialled as *104*123456789012# on slot 0.
        MainActivity.OPERATOR_COUNTRY = "tz";
        open(true, "Vodacom").findViewById(R.id.fab_accept_voucher).performClick();

        // The success screen starts first, then one call per voucher, in the order of the extra.
        assertEquals(USSDSuccessActivity.class.getName(), next().getComponent().getClassName());
        assertDialled("tel:*104*123456789012%23", 0);
        assertDialled("tel:*104*98765432101%23", 0);
    }

    @Test
    public void rechargesWithTheDatabaseCodeAfterTheAd() throws Exception {
        MainActivity.OPERATOR_COUNTRY = "ke";
        // Loads an ad before the screen opens and keeps a reference to it for the check below.
        AdManager.createAd(app);
        InterstitialAd shown = AdManager.getAd();
        ShowVoucherActivity activity = open(true, "Airtel", "Safaricom");
        activity.findViewById(R.id.second_sim).performClick();
        activity.findViewById(R.id.fab_accept_voucher).performClick();
        // Nothing starts right after the click, because the ad is shown first.
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals(USSDSuccessActivity.class.getName(), next().getComponent().getClassName());
        // After the ad, AdManager holds a different ad, so a new one was loaded.
        assertNotSame(shown, AdManager.getAd());
        // Slot 1 because the second SIM was tapped: "Safaricom" matches Kenya's row, giving 141.
        assertDialled("tel:*141*123456789012%23", 1);
        assertDialled("tel:*141*98765432101%23", 1);
    }

    @Test
    public void dialsNothingWithoutASim() throws Exception {
        // With no carriers there is no SIM to check, so accepting starts nothing for the whole
        // wait in next() and shows a toast instead.
        open(true).findViewById(R.id.fab_accept_voucher).performClick();
        assertNull(next());
        assertEquals("select SIM card", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForThePhoneAndShowsTheSimsOnceGranted() {
        ShowVoucherActivity activity = open(false, "Vodacom");
        assertArrayEquals(phone, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The SIM button stays hidden until the permissions are granted.
        assertFalse(activity.findViewById(R.id.first_sim).isShown());

        shadowOf(app).grantPermissions(phone);
        // Robolectric doesn't answer the request, so the grant is recorded and the result
        // delivered by hand; the SIM button then shows.
        activity.onRequestPermissionsResult(3, phone, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(activity.findViewById(R.id.first_sim).isShown());
    }

    @Test
    public void asksAfterTheRationaleAndClosesWhenThePhoneIsRefused() {
        // With a rationale due for CALL_PHONE, a dialog comes first and its positive button leads
        // to the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        ShowVoucherActivity activity = open(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(phone, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Refusing both permissions brings a second dialog, whose positive button closes the
        // screen.
        activity.onRequestPermissionsResult(3, phone, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Looks for the tour overlay among the decor view's children; null when none was added.
     */
    private TapTargetView tour(ShowVoucherActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TapTargetView) {
                return (TapTargetView) child;
            }
        }
        return null;
    }

    @Test
    public void toursOnTheFirstVisitOnly() {
        TapTargetView tour = tour(open(true, "Vodacom"));
        // Advances the main looper by 2 s so any delayed tour steps run before the key is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Sends a tracked back-key release to the tour to dismiss it.
        tour.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true makes the assertion fail if the flag was never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefs_show_voucher_feature_discovery", true));
        // A second visit finds the flag false and adds no tour.
        assertNull(tour(open(true, "Vodacom")));
    }
}
