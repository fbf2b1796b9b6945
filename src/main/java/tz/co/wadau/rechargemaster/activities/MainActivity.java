package tz.co.wadau.rechargemaster.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import tz.co.wadau.rechargemaster.utils.AdManager;

/**
 * The launcher: notes the SIM's country, loads the first ad and opens the scan screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Lower-case ISO code of the SIM's country, such as "tz".
     */
    public static String OPERATOR_COUNTRY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        OPERATOR_COUNTRY = telephonyManager.getSimCountryIso().toLowerCase(Locale.ROOT);
        AdManager.createAd(this);
        startActivity(new Intent(this, ScanVoucherActivity.class));
        finish();
    }
}
