/*
 * Stores payment client-status records in SQLite and reads them back, using two tables with the
 * same layout: a main status table and a retry-target table. The public methods are thin wrappers
 * that fix the table name and hand off to private workers that take the table name as a parameter.
 * Each worker makes sure the shared helper exists, opens a writable database, runs its statement
 * and closes the database in a finally block. A SQLite error is logged and comes back as false,
 * null or an empty list. Every method is static synchronized on the class, so calls are serialized
 * and nested calls re-enter the same lock.
 */
package com.ixrorio.hsp.payment.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment DB Manager
 * 
 */
public class PaymentDBManager {
	private static final String TAG = "PaymentDBManager";
	/**
	 * Created on the first call to createDBHelper and then shared by every operation, so the
	 * Context passed to that first call is the one the helper keeps.
	 */
	private static PaymentDBHelper mDBHelper = null;
	
	/**
	 * Writes a new row to the main table; the result is true if a row was inserted or if the
	 * constraint path treated the row as already present.
	 */
	public synchronized static boolean insertClientStatus(Context context, ClientStatusData clientStatusData) {
		return insertClientStatusByTableName(context, clientStatusData, "tbl_client_status");  
	}
	
	/**
	 * Deletes main-table rows for the transaction; a null status deletes them whatever their
	 * status is.
	 */
	public synchronized static boolean deleteClientStatus(Context context, long txId, String status) {  
		return deleteClientStatusByTableName(context, txId, status, "tbl_client_status");  
	}
	
	/**
	 * Empties the main table and returns true only if at least one row was removed.
	 */
	public synchronized static boolean deleteAllClientStatus(Context context) {  
		return deleteAllClientStatusByTableName(context, "tbl_client_status");  
	}
	
	/**
	 * Updates the row that matches both the header's tx_id and its member_no.
	 */
	public synchronized static boolean updateClientStatus(Context context, ClientStatusData clientStatusData) {  
		return updateClientStatusByTableName(context, clientStatusData, "tbl_client_status");  
	}
	
	/**
	 * Increments the stored retry counter by one; status, when not null, must also match for the
	 * row to change.
	 */
	public synchronized static boolean updateClientStatusRetryCount(Context context, long txId, long memberNo, String status) {  
		return updateClientStatusRetryCountByTableName(context, txId, memberNo, status, "tbl_client_status");  
	}
	
	/**
	 * Returns the first main-table row with this tx_id, or null if there is none or the query
	 * fails.
	 */
	public synchronized static ClientStatusData selectClientStatus(Context context, long txId) {  
		return selectClientStatusByTableName(context, txId, "tbl_client_status");  
	}
	
	/**
	 * Finds a main-table row by the request id stored in its reserved column.
	 */
	public synchronized static ClientStatusData selectClientStatusForAmazon(Context context, String requestId) {  
		return selectClientStatusByTableNameForAmazon(context, requestId, "tbl_client_status");  
	}
	
	/**
	 * Lists main-table rows; a memberNo of zero or less, or a null or empty status array, drops
	 * that filter.
	 */
	public synchronized static List<ClientStatusData> selectClientStatusList(Context context, long memberNo, String[] status) {  
		return selectClientStatusListByTableName(context, memberNo, status, "tbl_client_status");  
	}
	
	/**
	 * Acts as an upsert keyed on tx_id: a lookup picks update or insert. The update also matches
	 * member_no, so an existing row with another member number is left unchanged and the call
	 * returns false without inserting.
	 */
	public synchronized static boolean insertRetryTarget(Context context, ClientStatusData clientStatusData) {
		PaymentHeader header = clientStatusData.getHeader();
		// This lookup opens and closes its own database handle before the update or insert opens
		// another; the class lock keeps other calls out in between.
		ClientStatusData selectedData = selectClientStatusByTableName(context, header.getTxId(), "tbl_client_status_retry_target");
		if (selectedData != null) {
			return updateClientStatusByTableName(context, clientStatusData, "tbl_client_status_retry_target");  
		} else {
			return insertClientStatusByTableName(context, clientStatusData, "tbl_client_status_retry_target");  
		}
	}
	
	/**
	 * Same as deleteClientStatus, but on the retry-target table.
	 */
	public synchronized static boolean deleteRetryTarget(Context context, long txId, String status) {  
		return deleteClientStatusByTableName(context, txId, status, "tbl_client_status_retry_target");
	}
	
	public synchronized static boolean deleteAllRetryTarget(Context context) {  
		return deleteAllClientStatusByTableName(context, "tbl_client_status_retry_target");
	}
	
	/**
	 * Same counter increment as updateClientStatusRetryCount, but on the retry-target table.
	 */
	public synchronized static boolean updateRetryTargetRetryCount(Context context, long txId, long memberNo, String status) {  
		return updateClientStatusRetryCountByTableName(context, txId, memberNo, status, "tbl_client_status_retry_target");  
	}
	
	/**
	 * Same filtering rules as selectClientStatusList, but on the retry-target table.
	 */
	public synchronized static List<ClientStatusData> selectRetryTargetList(Context context, long memberNo, String[] status) {  
		return selectClientStatusListByTableName(context, memberNo, status, "tbl_client_status_retry_target");  
	}
	
	/**
	 * Copies every header and body field into one row, which makes it the only writer of the
	 * identity columns. The select methods later read those columns back by position.
	 */
	private synchronized static boolean insertClientStatusByTableName(Context context, ClientStatusData clientStatusData, String tableName) {
		SQLiteDatabase db = null;
		boolean retvalue = false;
		
		try {
			// The helper must exist before the database can be opened, so each worker calls this
			// first.
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("client_tx_no", clientStatusData.getHeader().getClientTxNo());
			values.put("event_no", clientStatusData.getHeader().getEventNo());
			values.put("tx_id", clientStatusData.getHeader().getTxId());
			values.put("request_time", clientStatusData.getHeader().getRequestTime());
			// Stores the time of this write, separate from request_time, which comes from the
			// header.
			values.put("current_time ", System.currentTimeMillis()); 
			values.put("member_no", clientStatusData.getHeader().getMemberNo());
			values.put("game_no", clientStatusData.getHeader().getGameNo());
			values.put("product_id", clientStatusData.getHeader().getProductId());
			values.put("store_id", clientStatusData.getHeader().getStoreId());
			values.put("status", clientStatusData.getHeader().getStatus());
			values.put("code", clientStatusData.getHeader().getCode());
			values.put("detail", clientStatusData.getDetailMessage());
			values.put("data", clientStatusData.getData());
			values.put("receipt", clientStatusData.getReceipt());
			values.put("retry", clientStatusData.getRetry());
			values.put("op", clientStatusData.getHeader().getPhoneOperator());
			values.put("reserved", clientStatusData.getReserved());
			long rc = db.insert(tableName, "", values);
			// SQLiteDatabase.insert reports failure as -1 rather than throwing, so any other
			// return value means a row id was assigned.
			if (rc != -1) {
				Log.d(TAG, "PaymentDB - insertClientStatus - txId:" + clientStatusData.getHeader().getTxId() + ", status:" + clientStatusData.getHeader().getStatus() + ", code:" +clientStatusData.getHeader().getCode());
				retvalue = true; 
			}
		} catch (SQLiteConstraintException e) {
			Log.d(TAG, "PaymentDB - insertClientStatus already exists");
			retvalue = true;
		} catch (SQLiteException e) {
			Log.e(TAG, "insertClientStatus exception", e);
		} finally {
			// Closed after every operation; the next call gets the database again through the
			// shared helper.
			closeDB(db);
		}
		
		return retvalue;
	}
	
	/**
	 * Returns true only when at least one row was deleted, so deleting a missing transaction gives
	 * false.
	 */
	private synchronized static boolean deleteClientStatusByTableName(Context context, long txId, String status, String tableName) {
		SQLiteDatabase db = null;
		boolean retvalue = false;
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			// With txId 42 and status null, the condition becomes tx_id= '42'; a status value is
			// escaped and quoted by sqlEscapeString before it is appended.
			StringBuffer stringCondition = new StringBuffer();
			stringCondition.append("tx_id");
			stringCondition.append("= '");
			stringCondition.append(txId); 
			stringCondition.append("' ");
			
			if (status != null) {
				stringCondition.append(" AND ");
				stringCondition.append("status");
				stringCondition.append("= ");
				stringCondition.append(DatabaseUtils.sqlEscapeString(status));
				stringCondition.append(" ");
			}
			
			int rc = db.delete(tableName, stringCondition.toString(), null);
			if (rc > 0) { 
				Log.d(TAG, "PaymentDB - deleteClientStatus - txId:" + txId + ", status:" + status + ", count:" +  rc);
				retvalue = true; 
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "deleteClientStatus exception", e);
		} finally {
			closeDB(db);
		}
		
		return retvalue;
		
	}
	
	/**
	 * A null where clause deletes every row in the named table.
	 */
	private synchronized static boolean deleteAllClientStatusByTableName(Context context, String tableName) {
		SQLiteDatabase db = null;
		boolean retvalue = false;
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
				
			int rc = db.delete(tableName, null, null);
			if (rc > 0) { 
				retvalue = true; 
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "PaymentDB - deleteClientStatus exception", e);
		} finally {
			closeDB(db);
		}
		
		return retvalue;
	}
	
	/**
	 * Overwrites only status, code, detail, data, receipt and the write time; identity columns
	 * such as tx_id and client_tx_no keep their stored values.
	 */
	private synchronized static boolean updateClientStatusByTableName(Context context, ClientStatusData clientStatusData, String tableName) {
		SQLiteDatabase db = null;
		boolean retvalue = false;
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("status", clientStatusData.getHeader().getStatus());
			values.put("code", clientStatusData.getHeader().getCode());
			values.put("detail", clientStatusData.getDetailMessage());
			values.put("data", clientStatusData.getData());
			values.put("receipt", clientStatusData.getReceipt());
			values.put("detail", clientStatusData.getDetailMessage());
			values.put("current_time ", System.currentTimeMillis());
			
			// A null or empty reserved value leaves the stored reserved column as it is, so a
			// value written earlier survives updates that do not carry one.
			if (!TextUtils.isEmpty(clientStatusData.getReserved())) {
				values.put("reserved", clientStatusData.getReserved());
			}
			// Both keys are numeric and appended without quotes, for example tx_id=42 AND
			// member_no=7.
			StringBuffer where = new StringBuffer();
			where.append("tx_id").append("=").append(clientStatusData.getHeader().getTxId());
			where.append(" AND ");
			where.append("member_no").append("=").append(clientStatusData.getHeader().getMemberNo());
			// The update returns how many rows matched, so no row for this tx_id and member pair
			// gives false.
			int rc = db.update (tableName, values, where.toString(), null);
			if (rc > 0) { 
				Log.d(TAG, "PaymentDB - updateClientStatus - txId:" + clientStatusData.getHeader().getTxId() + ", status:" + clientStatusData.getHeader().getStatus() + 
						", code:" +clientStatusData.getHeader().getCode() + ", detail:" + clientStatusData.getDetailMessage() + ", data:" + clientStatusData.getData() +
						", receipt:" + clientStatusData.getReceipt() + ", count:" + rc + ", reserved:" + clientStatusData.getReserved());
				retvalue = true; 
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "PaymentDB - updateClientStatus exception", e);
		} finally {
			closeDB(db);
		}
		
		return retvalue;
	}
	
	/**
	 * Finds the main-table row by client_tx_no and member_no instead of tx_id, and writes the
	 * header's tx_id into it, so this is the way a transaction id gets attached to a row first
	 * recorded under its client number.
	 */
	public synchronized static boolean updateClientStatusByClientTxNo(Context context, ClientStatusData clientStatusData) {
		String tableName = "tbl_client_status";
		SQLiteDatabase db = null;
		boolean retvalue = false;
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("tx_id", clientStatusData.getHeader().getTxId());
			values.put("status", clientStatusData.getHeader().getStatus());
			values.put("code", clientStatusData.getHeader().getCode());
			values.put("detail", clientStatusData.getDetailMessage());
			values.put("data", clientStatusData.getData());
			values.put("receipt", clientStatusData.getReceipt());
			values.put("current_time ", System.currentTimeMillis());
			
			if (!TextUtils.isEmpty(clientStatusData.getReserved())) {
				values.put("reserved", clientStatusData.getReserved());
			}
			StringBuffer where = new StringBuffer();
			where.append("client_tx_no").append("=").append(clientStatusData.getHeader().getClientTxNo());
			where.append(" AND ");
			where.append("member_no").append("=").append(clientStatusData.getHeader().getMemberNo());
			// The result is true only if a row with this client number and member number exists.
			int rc = db.update (tableName, values, where.toString(), null);
			if (rc > 0) { 
				Log.d(TAG, "PaymentDB - updateClientStatus - clientTxNo:" + clientStatusData.getHeader().getClientTxNo() + ", status:" + clientStatusData.getHeader().getStatus() + 
						", code:" +clientStatusData.getHeader().getCode() + ", detail:" + clientStatusData.getDetailMessage() + ", data:" + clientStatusData.getData() +
						", receipt:" + clientStatusData.getReceipt() + ", count:" + rc + ", reserved:" + clientStatusData.getReserved());
				retvalue = true; 
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "PaymentDB - updateClientStatus exception", e);
		} finally {
			closeDB(db);
		}
		
		return retvalue;
	}
	
	/**
	 * Reads the current row first, because the new counter is computed from the stored value. The
	 * select filters on tx_id only, while the update also requires member_no and, if given,
	 * status; a row found by the select but failing those extra filters is left unchanged and the
	 * method returns false.
	 */
	private synchronized static boolean updateClientStatusRetryCountByTableName(Context context, long txId, long memberNo, String status, String tableName) {
		SQLiteDatabase db = null;
		boolean retvalue = false;
		
		try {
			ClientStatusData clientStatusData = selectClientStatusByTableName(context, txId, tableName);
			if (clientStatusData == null) {
				Log.e(TAG, "Not found clientStatusData");
				// Returning here still runs the finally block, where closeDB ignores the null
				// handle.
				return retvalue;
			}
			
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// For example, a stored retry of 2 is written back as 3.
			values.put("retry", clientStatusData.getRetry() + 1);
			values.put("current_time ", System.currentTimeMillis());
			
			StringBuffer stringCondition = new StringBuffer();
			stringCondition.append("tx_id");
			stringCondition.append("=");
			stringCondition.append(txId); 
			
			stringCondition.append(" AND ");
			stringCondition.append("member_no");
			stringCondition.append("=");
			stringCondition.append(memberNo); 
			
			// A null status skips this filter; otherwise the status value is escaped and quoted.
			if (status != null) {
				stringCondition.append(" AND ");
				stringCondition.append("status");
				stringCondition.append("= ");
				stringCondition.append(DatabaseUtils.sqlEscapeString(status));
				stringCondition.append(" ");
			}
			
			int rc = db.update(tableName, values, stringCondition.toString(), null);
			if (rc > 0) { 
				Log.d(TAG, "PaymentDB - updateClientStatus - txId:" + txId + ", status:" + status + ", count:" + rc);
				retvalue = true; 
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "PaymentDB - updateClientStatusRetryCount exception", e);
		} finally {
			closeDB(db);
		}
		
		return retvalue;
	}

	/**
	 * Queries all columns and reads them by index 0 to 16, so the table's column order must match
	 * the order the insert writes them: client_tx_no, event_no, tx_id and so on through reserved.
	 */
	private synchronized static ClientStatusData selectClientStatusByTableName(Context context, long txId, String tableName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		ClientStatusData clientStatusData = null;
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			StringBuffer stringCondition = new StringBuffer();
			stringCondition.append("tx_id").append(" = ").append(txId);
			cursor = db.query(tableName, null, stringCondition.toString(), null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				Log.d(TAG, "Not exists any data.");
			} else {
				int count = cursor.getCount();
				Log.d(TAG, "selected count : " + count);
				// If several rows share the tx_id, only the first one the cursor returns is used;
				// the count is only logged.
				cursor.moveToFirst();
				long clientTxNo = cursor.getLong(0);
				int eventNo =cursor.getInt(1);
				long _txId = cursor.getLong(2);
				long requestTime = cursor.getLong(3);
				long currentTime = cursor.getLong(4);
				long memberNo = cursor.getLong(5);
				int gameNo = cursor.getInt(6);
				String productId = cursor.getString(7);
				String storeId = cursor.getString(8);
				String status = cursor.getString(9);
				int code = cursor.getInt(10); 
				String detail = cursor.getString(11);
				String data = cursor.getString(12);
				String receipt = cursor.getString(13);
				int retry = cursor.getInt(14);
				String phoneOP = cursor.getString(15);
				String reserved = cursor.getString(16);
				// The source name and the empty last argument are fixed values, not stored
				// columns, so every rebuilt header carries the same values there.
				PaymentHeader header = new PaymentHeader(
						eventNo, _txId, requestTime, currentTime, 
						memberNo,  gameNo, productId, storeId, status, code,
						"PaymentAndroidClient", clientTxNo, ""); 
				header.setPhoneOperator(phoneOP);
				clientStatusData = new ClientStatusData(header, detail, data, receipt, retry);
				clientStatusData.setReserved(reserved);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "selectClientStatus exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDB(db);
		}
		
		return clientStatusData;
	}
	
	/**
	 * Logs every row of the table, then looks up the row whose reserved column holds the request id.
	 */
	private synchronized static ClientStatusData selectClientStatusByTableNameForAmazon(Context context, String requestId, String tableName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		ClientStatusData clientStatusData = null;
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			StringBuffer stringCondition = new StringBuffer();
			// String.valueOf turns a null requestId into the text null, which is then quoted and
			// compared like any other value.
			stringCondition.append("reserved").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(requestId)));
			
			// This first query has no where clause; it walks every row only to log it, using the
			// same positional column layout.
			cursor = db.query(tableName, null, null, null, null, null, null);
			String reserved = null;
			if (cursor == null || cursor.getCount() == 0) {
				Log.d(TAG, "Not exists any data.");
			} else {
				int count = cursor.getCount();
				Log.d(TAG, "selected count : " + count);
				
				cursor.moveToFirst();
				// The loop relies on moveToNext after each row and runs exactly getCount times, so
				// it never reads past the last row.
				for ( int i =0; i < count; i++) {
					long clientTxNo = cursor.getLong(0);
					int eventNo =cursor.getInt(1);
					long _txId = cursor.getLong(2);
					long requestTime = cursor.getLong(3);
					long currentTime = cursor.getLong(4);
					long memberNo = cursor.getLong(5);
					int gameNo = cursor.getInt(6);
					String productId = cursor.getString(7);
					String storeId = cursor.getString(8);
					String status = cursor.getString(9);
					int code = cursor.getInt(10); 
					String detail = cursor.getString(11);
					String data = cursor.getString(12);
					String receipt = cursor.getString(13);
					int retry = cursor.getInt(14);
					String phoneOP = cursor.getString(15);
					reserved = cursor.getString(16);
					PaymentHeader header = new PaymentHeader(
							eventNo, _txId, requestTime, currentTime, 
							memberNo,  gameNo, productId, storeId, status, code,
							"PaymentAndroidClient", clientTxNo, ""); 
					header.setPhoneOperator(phoneOP);
					clientStatusData = new ClientStatusData(header, detail, data, receipt, retry);
					clientStatusData.setReserved(reserved);
					Log.d(TAG, "============================ : "  );
					Log.d(TAG, "clientStatusData : "  + clientStatusData);
					cursor.moveToNext();
				}
			}
			
			// The logging pass is done: its cursor is closed and its last row dropped, so with no
			// match null is returned.
			if (cursor != null) {
				cursor.close();
			}
			clientStatusData = null;
			// The second query applies the reserved filter and, like the tx_id lookup, rebuilds
			// only the first matching row.
			cursor = db.query(tableName, null, stringCondition.toString(), null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				Log.d(TAG, "Not exists any data.");
			} else {
				int count = cursor.getCount();
				Log.d(TAG, "selected count : " + count);
				
				cursor.moveToFirst();
				long clientTxNo = cursor.getLong(0);
				int eventNo =cursor.getInt(1);
				long _txId = cursor.getLong(2);
				long requestTime = cursor.getLong(3);
				long currentTime = cursor.getLong(4);
				long memberNo = cursor.getLong(5);
				int gameNo = cursor.getInt(6);
				String productId = cursor.getString(7);
				String storeId = cursor.getString(8);
				String status = cursor.getString(9);
				int code = cursor.getInt(10); 
				String detail = cursor.getString(11);
				String data = cursor.getString(12);
				String receipt = cursor.getString(13);
				int retry = cursor.getInt(14);
				String phoneOP = cursor.getString(15);
				reserved = cursor.getString(16);
				PaymentHeader header = new PaymentHeader(
						eventNo, _txId, requestTime, currentTime, 
						memberNo,  gameNo, productId, storeId, status, code,
						"PaymentAndroidClient", clientTxNo, ""); 
				header.setPhoneOperator(phoneOP);
				clientStatusData = new ClientStatusData(header, detail, data, receipt, retry);
				clientStatusData.setReserved(reserved);
				
			}	
			
		} catch (SQLiteException e) {
			Log.e(TAG, "selectClientStatus exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDB(db);
		}
		
		return clientStatusData;
	}
	/**
	 * Builds the where clause from the optional filters. For memberNo 7 and statuses A and B it
	 * becomes member_no = 7 AND (status = 'A' OR status = 'B'). With neither filter it is empty,
	 * and it is passed as null so that every row is returned.
	 */
	private synchronized static List<ClientStatusData> selectClientStatusListByTableName(Context context, long memberNo, String[] status, String tableName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<ClientStatusData> clientStatusList = new ArrayList<ClientStatusData>();
		
		try {
			PaymentDBManager.createDBHelper(context);
			db = mDBHelper.getWritableDatabase();
			
			StringBuffer stringCondition = new StringBuffer();
			// Member numbers of zero or less are treated as no member filter.
			if (memberNo > 0) {
				stringCondition.append("member_no").append(" = ").append(memberNo);
			}
			if (status != null && status.length > 0) {
				if (stringCondition.length() > 0) {
					stringCondition.append(" AND ");
				}
				// status alternatives are grouped so the member filter applies to all of them
				stringCondition.append("(");
				// The first status opens the group without OR, and each later status is joined
				// with OR; a null element is compared as the text null.
				stringCondition.append("status").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(status[0])));
				for (int i = 1; i < status.length; i++) {
					stringCondition.append(" OR ");
					stringCondition.append("status").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(status[i])));
				}
				stringCondition.append(")");
			}
			String strCondition = stringCondition.toString();
			Log.d(TAG, "selectClientStatusList Condition : " + strCondition);
			// The condition is logged before this check, so an empty condition shows up in the log
			// as a blank string.
			if (strCondition.length() == 0) {
				strCondition = null;
			}
			cursor = db.query(tableName, null, strCondition, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				Log.d(TAG, "Not exists any data.");
			} else {
				int count = cursor.getCount();
				Log.d(TAG, "selected count : " + count);
				
				cursor.moveToFirst();
				
				// Each row becomes a new ClientStatusData; the list keeps cursor order, and the
				// query sets no ORDER BY.
				for ( int i =0; i < count; i++) {
					long clientTxNo = cursor.getLong(0);
					int eventNo =cursor.getInt(1);
					long _txId = cursor.getLong(2);
					long requestTime = cursor.getLong(3);
					long currentTime = cursor.getLong(4);
					long _memberNo = cursor.getLong(5);
					int gameNo = cursor.getInt(6);
					String productId = cursor.getString(7);
					String storeId = cursor.getString(8);
					String _status = cursor.getString(9);
					int code = cursor.getInt(10); 
					String detail = cursor.getString(11);
					String data = cursor.getString(12);
					String receipt = cursor.getString(13);
					int retry = cursor.getInt(14);
					String phoneOP = cursor.getString(15);
					String reserved = cursor.getString(16);
					PaymentHeader header = new PaymentHeader(
							eventNo, _txId, requestTime, currentTime, 
							_memberNo,  gameNo, productId, storeId, _status, code,
							"PaymentAndroidClient", clientTxNo, ""); 
					header.setPhoneOperator(phoneOP);
					ClientStatusData clientStatusData = new ClientStatusData(header, detail, data, receipt, retry);
					clientStatusData.setReserved(reserved);
					clientStatusList.add(clientStatusData);
					
					cursor.moveToNext();
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "selectClientStatusList exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDB(db);
		}
		
		// Always a list and never null; a failed query returns whatever rows were added before the
		// exception.
		return clientStatusList;
	}

	/**
	 * Private because every operation is static.
	 */
	private PaymentDBManager() { 
	}

	/**
	 * Public and idempotent: later calls do nothing once the helper exists, even if they pass a
	 * different Context.
	 */
	synchronized public static void createDBHelper(Context context) {
		if (mDBHelper == null) {
			mDBHelper = new PaymentDBHelper(context);
		}
	}
	
	/**
	 * Checks isOpen, so a handle that is already closed is not closed again.
	 */
	synchronized private static void closeDB(SQLiteDatabase db) {
		if (db != null && db.isOpen()) db.close();
	}
}
