/*
 * Checks getShortCode against the seeded rows: the country must match exactly, and the operator
 * name must appear in the carrier name, ignoring case.
 */
package tz.co.wadau.rechargemaster.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void findsTheCodeOfTheCountrysOperatorInTheCarrierName() {
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        // "Safaricom Kenya" contains "safaricom", so extra words in the carrier name still match.
        assertEquals("141", db.getShortCode("Safaricom Kenya", "ke", "1234567890"));
        assertEquals("130", db.getShortCode("AIRTEL KE", "ke", "1234567890"));
        // "airtel" in ng gives 126, not Kenya's 130, so the country picks between rows for the
        // same operator.
        assertEquals("126", db.getShortCode("airtel", "ng", "1234567890"));
        assertNull(db.getShortCode("Vodacom", "ke", "1234567890"));
        // MTN is seeded only for ng, so tz gives null.
        assertNull(db.getShortCode("MTN", "tz", "1234567890"));
    }
}
