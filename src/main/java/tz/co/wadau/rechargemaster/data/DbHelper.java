/*
 * Singleton SQLite helper holding USSD recharge short codes. When the database file is first
 * created, it makes the short_codes table and seeds six rows for Kenyan and Nigerian operators.
 * getShortCode picks a code by exact country and by the operator's name appearing anywhere in the
 * carrier name, ignoring case.
 */
package tz.co.wadau.rechargemaster.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the USSD recharge short codes of the operators, by country.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "recharge_master.db";
    /**
     * onCreate runs only when the file doesn't exist and onUpgrade does nothing, so changes to the
     * seed rows reach only fresh installs.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Built from the application context so it doesn't hold an activity; getInstance is
     * synchronized so two threads can't create two helpers.
     */
    private static DbHelper sInstance;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE short_codes (operator TEXT NOT NULL, country TEXT NOT NULL, code TEXT NOT NULL)");
        String[][] rows = {{"Safaricom", "ke", "141"}, {"Airtel", "ke", "130"}, {"MTN", "ng", "555"},
                {"Glo", "ng", "123"}, {"Airtel", "ng", "126"}, {"9mobile", "ng", "222"}};
        for (String[] row : rows) {
            // The values are bound as arguments rather than spliced into the SQL text.
            db.execSQL("INSERT INTO short_codes (operator, country, code) VALUES (?, ?, ?)", row);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the short code of the country's operator whose name the carrier name contains,
     * ignoring case, or null when there is none
     */
    public String getShortCode(String operatorName, String country, String voucherNum) {
        // instr(...) > 0 means the lowered operator name occurs inside the lowered carrier name:
        // "AIRTEL KE" becomes "airtel ke", which contains "airtel", giving Kenya's 130. With no
        // ORDER BY, SQL sets no order among several matching rows.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT code FROM short_codes WHERE country = ? AND instr(lower(?), lower(operator)) > 0",
                new String[]{country, operatorName});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The cursor is closed in finally, so it is closed even if reading the row throws.
            cursor.close();
        }
    }
}
