/*
 * Keeps one Taximeter per booking transaction id in memory and mirrors them to the "taximeter"
 * table as serialized blobs. start loads every stored row into the map, and stop writes every
 * entry back, replacing rows that conflict. getTaximeter creates missing taximeters, preferring
 * the company rate over preference prices. A load after getTaximeter overwrites fresh instances
 * that have the same id with the stored ones.
 */
package zalsaLix.driver.taximeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import zalsaLix.ApiRequest.Objects.CompanyRate;
import zalsaLix.driver.database.DatabaseHelper;
import zalsaLix.driverbooker.util.SerializationUtil;

public class TaximeterHolder {

    private Map<Integer, Taximeter> taximeters = new HashMap<Integer, Taximeter>();

    public void start(Context context) {
        loadTaximeters(context);
    }

    public void stop(Context context) {
        persistTaximeters(context);
    }

    public Taximeter getTaximeter(int bookingTransactionId, CompanyRate companyRate, Context context) {
        Taximeter taximeter;
        // A newly created taximeter lives only in the map until the next stop() writes it.
        if (taximeters.containsKey(bookingTransactionId)) {
            taximeter = taximeters.get(bookingTransactionId);
        } else {
            if (companyRate != null) {
                taximeter = new Taximeter(companyRate);
            } else {
                taximeter = new Taximeter(context);
            }
            taximeters.put(bookingTransactionId, taximeter);
        }
        return taximeter;
    }

    /**
     * Deletes both the row and the map entry, so a later stop does not write it back, and stops the
     * taximeter's timers. Synchronized because the server's reply and the hub's update of one
     * drop-off may both remove it at once, and each closes the database.
     */
    public synchronized void removeTaximeter(int bookingTransactionId, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // The id is passed as a bound argument, converted to its decimal string.
        db.delete("taximeter", "booking_transaction_id = ?", new String[]{String.valueOf(bookingTransactionId)});
        db.close();

        Taximeter taximeter = taximeters.remove(bookingTransactionId);
        if (taximeter != null) {
            taximeter.stopTimers();
        }
    }

    private void loadTaximeters(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("select booking_transaction_id, taximeter_image from taximeter", null);
        while (c.moveToNext()) {
            // put replaces any map entry that already has the same id.
            taximeters.put(c.getInt(0), SerializationUtil.<Taximeter>deserialize(c.getBlob(1), Taximeter.class));
        }
        c.close();
        db.close();
    }

    private void persistTaximeters(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        for (Map.Entry<Integer, Taximeter> entry : taximeters.entrySet()) {
            ContentValues cv = new ContentValues();
            cv.put("booking_transaction_id", entry.getKey());
            cv.put("taximeter_image", SerializationUtil.serialize(entry.getValue()));
            // CONFLICT_REPLACE makes an existing conflicting row give way. Ids deleted through
            // removeTaximeter are no longer in the map, so they are not written back.
            db.insertWithOnConflict("taximeter", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.close();
    }
}
