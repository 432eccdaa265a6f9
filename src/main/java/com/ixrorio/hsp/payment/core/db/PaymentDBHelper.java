/*
 * Creates the SQLite file hsp_payment.db with two tables built from one column list: one for the
 * client status and one for the retry targets. In both tables a row is keyed by client_tx_no and
 * tx_id together.
 */
package com.ixrorio.hsp.payment.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The payment database: the status of each purchase, and the purchases to retry. PaymentDBManager
 * reads the columns by position, in this order.
 */
public class PaymentDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "hsp_payment.db";
    private static final int DB_VERSION = 1;
    /**
     * current_time is quoted because CURRENT_TIME is an SQLite keyword and would not parse as a
     * plain column name.
     */
    private static final String COLUMNS = "(client_tx_no INTEGER, event_no INTEGER, tx_id INTEGER, request_time INTEGER,"
            + " \"current_time\" INTEGER, member_no INTEGER, game_no INTEGER, product_id TEXT, store_id TEXT, status TEXT,"
            + " code INTEGER, detail TEXT, data TEXT, receipt TEXT, retry INTEGER, op TEXT, reserved TEXT,"
            + " PRIMARY KEY (client_tx_no, tx_id))";

    public PaymentDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_client_status " + COLUMNS);
        db.execSQL("CREATE TABLE tbl_client_status_retry_target " + COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
