/*
 * Shows the scanned voucher codes as editable number fields, lets the user pick a SIM, and dials
 * one USSD top-up request per voucher. onCreate builds one tagged EditText per code and wires the
 * accept button and the SIM radio group. It then either fills the SIM buttons from the active
 * subscriptions or asks for phone permissions first. Accept reads the field texts back through the
 * tag, and recharge shows an interstitial if one is available. Once the ad is dismissed, or at
 * once when there is none, it opens the success screen and starts topup, which dials each code on
 * a background thread. The carrier name and slot index set by the radio group listener are the
 * state that recharge and topup read.
 */
package tz.co.wadau.rechargemaster.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import tz.co.wadau.rechargemaster.R;
import tz.co.wadau.rechargemaster.data.DbHelper;
import tz.co.wadau.rechargemaster.ui.PresetRadioGroup;
import tz.co.wadau.rechargemaster.ui.PresetValueButton;
import tz.co.wadau.rechargemaster.utils.AdManager;

/**
 * displays the scanned voucher code
 */
public class ShowVoucherActivity extends AppCompatActivity {

    public final String TAG = ShowVoucherActivity.class.getSimpleName();
    /**
     * Preference key whose stored value defaults to true, and is set to false once the tap-target
     * tour finishes or is canceled, so the tour is shown only on first use.
     */
    private final String SHOW_ACCEPT_VOUCHER_FEATURE_DISCOVERY = "prefs_show_voucher_feature_discovery";
    private Toolbar mToolbar;
    private PresetValueButton firstSim, secondSim;
    private LinearLayout layoutVoucherNumbers;
    /**
     * Both stay null until the SIM radio group listener fires; recharge and topup treat a null
     * operator name as "no SIM chosen". The slot index is kept as a string and parsed with
     * Integer.valueOf when dialing.
     */
    private String selectedOperatorName, selectedSimSlotIndex;
    PresetRadioGroup simRadioGroup;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the phone permission
     * request made by requestPhonePermission.
     */
    private static final int RC_HANDLE_PHONE_PERM = 3;
    private TapTargetSequence sequence;
    private FloatingActionButton acceptVoucher;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_voucher);

        // Keeps the soft keyboard hidden at launch even though the screen opens on editable
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // to get the views ids in the layout
        mToolbar = findViewById(R.id.toolbar_show_voucher_number);
        firstSim = findViewById(R.id.first_sim);
        secondSim = findViewById(R.id.second_sim);
        acceptVoucher = findViewById(R.id.fab_accept_voucher);
        layoutVoucherNumbers = findViewById(R.id.layout_voucher_numbers);
        // Kept so the anonymous listeners and the background dialing thread can reach this
        // activity as a Context.
        mContext = this;

        // sets the toolbar for this activity with the options menu.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // get the scanned voucher code from the intent
        ArrayList<String> voucherNums = getIntent().getStringArrayListExtra("tz.co.wadau.rechargemaster.VOUCHER_CODES");
        Log.d(TAG, "Detected vouchers " + voucherNums.toString());

        // Density is truncated to an int, so 1.5 becomes 1 and the 16 margin below is 16px, while
        // 3.0 gives 48px.
        int density = (int) getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(16 * density, 0, 16 * density, 0);


        // One field per scanned code, added in the order of the intent list;
        // getAcceptedVoucherNumbers later reads them back in the same order.
        for (String voucherNum : voucherNums) {

            EditText et = new EditText(this);
            // This tag marks voucher fields among the layout's children; every caller of
            // getAcceptedVoucherNumbers passes the same string, so both must change together.
            et.setTag("voucherNo");
            et.setBackgroundColor(Color.WHITE);
            et.setTextSize(24);
            et.setGravity(Gravity.CENTER_HORIZONTAL);
            et.setTextColor(getResources().getColor(R.color.colorTextHeadline));
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The text stays editable, so whatever the user corrects here is what gets copied,
            // shared or dialed.
            et.setText(voucherNum);
            layoutVoucherNumbers.addView(et, params);
        }


        // handle click action on the accept button
        acceptVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the fields at click time so any edits made after scanning are included.
                ArrayList<String> acceptedVoucherNumbers = getAcceptedVoucherNumbers(layoutVoucherNumbers, "voucherNo");
                Log.d(TAG, "Accepted no " + acceptedVoucherNumbers.toString());
                recharge(acceptedVoucherNumbers);
            }
        });

        // set the listener to handle the activity on a sim card selected
        simRadioGroup = findViewById(R.id.preset_time_radio_group);
        simRadioGroup.setOnCheckedChangeListener(new PresetRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View group, View view, boolean isChecked, int position) {
                // The cast relies on every checked view reported by this group being a
                // PresetValueButton.
                PresetValueButton button = (PresetValueButton) view;
                selectedOperatorName = button.getCarrierName();
                selectedSimSlotIndex = button.getSimSlotIndex();
                Toast.makeText(mContext, selectedOperatorName + " selected", Toast.LENGTH_SHORT).show();

            }
        });

        // check for phone permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            setOperatorLines();
            showScannedNumberFeatureDiscovery();
        } else {
            requestPhonePermission();
        }
    }

    /**
     * inflates the ui elements present in the toolbar
     *
     * @param menu the menu to be inflated
     * @return super onCreateOptionsMenu(menu) true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The show_voucher menu holds the copy and share items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.show_voucher, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * manages clicks on the menu items. Share and copy voucher numbers
     *
     * @param menuItem the item clicked
     * @return super.onOptionsItemSelected(menuItem) true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_copy) {
            copyVoucherNumber();
        } else if (id == R.id.action_share) {
            shareVoucherNumber();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Get USSD operator code and recharge the phone
     *
     * @param voucherNums list of accepted voucher numbers
     */
    public void recharge(final ArrayList<String> voucherNums) {
        // Rechecked at dial time because the permission can be revoked after onCreate.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission();
        } else if (selectedOperatorName == null) {
            Toast.makeText(this, R.string.select_sim_card, Toast.LENGTH_SHORT).show();
        } else {
            // Passed to topup as its loop bound.
            final int numVouchers = voucherNums.size();

            // show the ad first, then start the success screen and send the USSD codes
            InterstitialAd ad = AdManager.getAd();
            // A null result means no interstitial is available, and the flow continues without
            // one.
            if (ad != null) {
                ad.show(this);
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // create a new ad after one has shown
                        AdManager.createAd(ShowVoucherActivity.this);
                        startActivity(new Intent(mContext, USSDSuccessActivity.class));
                        topup(voucherNums, numVouchers);
                    }
                });

            } else {
                // With no ad, the same two steps run at once.
                startActivity(new Intent(this, USSDSuccessActivity.class));
                topup(voucherNums, numVouchers);

            }
        }
    }

    /**
     * copy voucher number to the clipboard
     */
    public void copyVoucherNumber() {
        ArrayList<String> acceptedVoucherNumbers = getAcceptedVoucherNumbers(layoutVoucherNumbers, "voucherNo");
        // One code per line, e.g. ["123","456"] becomes "123\n456".
        String joinedVoucherNumber = TextUtils.join("\n", acceptedVoucherNumbers);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Voucher Number", joinedVoucherNumber);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * shares voucher number using other apps
     */
    public void shareVoucherNumber() {
        ArrayList<String> acceptedVoucherNumbers = getAcceptedVoucherNumbers(layoutVoucherNumbers, "voucherNo");
        String joinedVoucherNumber = TextUtils.join("\n", acceptedVoucherNumbers);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, joinedVoucherNumber);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share_voucher_number));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is started only when some app can handle a plain-text send; otherwise
        // nothing happens.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
        }
    }

    /**
     * handles the request for call permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass unchanged.
        if (requestCode != RC_HANDLE_PHONE_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked, which is CALL_PHONE given the order of the requested
        // array. setOperatorLines checks READ_PHONE_STATE itself and fills no SIM buttons if that
        // one was denied.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Phone permission granted");
            setOperatorLines();
            showScannedNumberFeatureDiscovery();
        } else {
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // A denial ends the screen once OK is tapped.
                    finish();
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.no_phone_call_permission)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }
    }


    private void requestPhonePermission() {
        Log.w(TAG, "Phone permission is not granted. Requesting permission");

        // The order matters: grantResults[0] in the callback refers to CALL_PHONE.
        final String[] permissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

        // The system dialog is requested at once when no rationale is due for CALL_PHONE, else
        // once the rationale is acknowledged.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_PHONE_PERM);
            return;
        }

        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(R.string.no_phone_call_permission)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The request is only sent from OK; dismissing the rationale dialog any
                        // other way leaves the permissions unrequested.
                        ActivityCompat.requestPermissions(ShowVoucherActivity.this, permissions, RC_HANDLE_PHONE_PERM);
                    }
                })
                .show();
    }

    /**
     * set initial sim card information on available cards on the user device
     */
    public void setOperatorLines() {
        // check for properties if available
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> subscriptions = SubscriptionManager.from(getApplicationContext()).getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                try {
                    // An empty list makes get(0) throw, which the catch below absorbs, leaving
                    // both buttons untouched.
                    SubscriptionInfo firstSubscription = subscriptions.get(0);
                    firstSim.setVisibility(View.VISIBLE);
                    firstSim.setCarrierName(firstSubscription.getCarrierName().toString());
                    firstSim.setSimSlotIndex(String.valueOf(firstSubscription.getSimSlotIndex()));
                    // The first SIM is pre-checked as the default choice.
                    firstSim.setChecked(true);

                    // At most two subscriptions are shown; any further ones are ignored.
                    if (subscriptions.size() > 1) {
                        SubscriptionInfo secondSubscription = subscriptions.get(1);
                        secondSim.setVisibility(View.VISIBLE);
                        secondSim.setCarrierName(secondSubscription.getCarrierName().toString());
                        secondSim.setSimSlotIndex(String.valueOf(secondSubscription.getSimSlotIndex()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * show the feature discovery for the various features i.e share, copy and accept voucher number.
     */
    private void showScannedNumberFeatureDiscovery() {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true makes the tour run on first launch.
        boolean showFeatureDiscovery = sharedPreferences.getBoolean(SHOW_ACCEPT_VOUCHER_FEATURE_DISCOVERY, true);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        if (showFeatureDiscovery) {
            // Re-inflates the menu on mToolbar so the share item is present when the sequence
            // targets R.id.action_share.
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(R.menu.show_voucher);
            // Two steps in order: the accept button, then the share menu item.
            sequence = new TapTargetSequence(this).targets(TapTarget.forView(findViewById(R.id.fab_accept_voucher), getString(R.string.accept_voucher_number), getString(R.string.tap_this_button_to_accept)).tintTarget(false).titleTextColorInt(Color.BLACK).outerCircleColor(R.color.colorPrimary), TapTarget.forToolbarMenuItem(mToolbar, R.id.action_share, getString(R.string.share_voucher), getString(R.string.click_this_button_to_share_voucher)).tintTarget(false).titleTextColorInt(Color.BLACK).outerCircleColor(R.color.colorPrimary)).listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                    // Finishing and canceling both store false, so the tour does not reappear
                    // either way.
                    editor.putBoolean(SHOW_ACCEPT_VOUCHER_FEATURE_DISCOVERY, false);
                    editor.apply();
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                    editor.putBoolean(SHOW_ACCEPT_VOUCHER_FEATURE_DISCOVERY, false);
                    editor.apply();
                }
            });
            sequence.start();
        }
    }

    /**
     * retrieve all accepted voucher numbers as accepted by the user.
     *
     * @param parent LinearLayout where the views are found at
     * @param tag    tag to be checked for in all views
     * @return the voucher numbers
     */
    private static ArrayList<String> getAcceptedVoucherNumbers(ViewGroup parent, String tag) {

        // Values are collected in child order, matching the order the fields were added.
        ArrayList<String> arrayList = new ArrayList<>();
        int children = parent.getChildCount();
        for (int i = 0; i < children; i++) {

            // loop through all the children and add value to the list if children are accepted.
            View v = parent.getChildAt(i);
            Object tagOfTextView = v.getTag();
            // Children with no tag or a different tag are skipped; tagged children are assumed to
            // be EditText.
            if (tagOfTextView != null && tagOfTextView.equals(tag)) {
                EditText et = (EditText) v;
                // An emptied field still contributes an empty string.
                arrayList.add(et.getText().toString());
            }


        }
        return arrayList;
    }

    /**
     * Dials each voucher on a new thread so the pauses between calls do not block the UI thread.
     */
    public void topup(final ArrayList<String> voucherNums, final int numVouchers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked again because topup can be called directly; the toast is posted to the
                // UI thread because the check runs on the worker thread.
                if (selectedOperatorName == null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.select_sim_card, Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {
                    try {

                        DbHelper dbHelper = DbHelper.getInstance(mContext);
                        for (int i = 0; i < numVouchers; i++) {
                            String voucherNum = voucherNums.get(i);
                            // For country "tz" the prefix is always 104; otherwise the short code
                            // comes from the database by operator, country and voucher. Whitespace
                            // is stripped and "#" is URI-encoded to %23, so "1234 5678" in "tz"
                            // becomes "*104*12345678%23", dialed as *104*12345678#.
                            String topUpCode = "*" + ((TextUtils.equals(MainActivity.OPERATOR_COUNTRY, "tz")) ? "104" : dbHelper.getShortCode(selectedOperatorName, MainActivity.OPERATOR_COUNTRY, voucherNum)) + "*" + voucherNum.replaceAll("\\s", "") + Uri.encode("#");
                            Log.d(TAG, "ussd: " + topUpCode);
                            Intent ussd = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + topUpCode));

                            ussd.putExtra("com.android.phone.force.slot", true);
                            ussd.putExtra("Cdma_Supp", true);
                            // different devices read the sim slot from different extra keys
                            ussd.putExtra("simSlot", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("extra_asus_dial_use_dualsim", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("com.android.phone.extra.slot", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("slot", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("sim_slot", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("subscription", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("Subscription", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("phone", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("com.android.phone.DialingMode", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("simslot", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("slot_id", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("simId", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("simnum", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("phone_type", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("slotId", Integer.valueOf(selectedSimSlotIndex));
                            ussd.putExtra("slotIdx", Integer.valueOf(selectedSimSlotIndex));
                            // Each voucher places its own ACTION_CALL in turn.
                            startActivity(ussd);
                            // A 5 second pause follows every dial, including the last, so three
                            // vouchers spend 15 seconds sleeping.
                            Thread.sleep(5000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

}
