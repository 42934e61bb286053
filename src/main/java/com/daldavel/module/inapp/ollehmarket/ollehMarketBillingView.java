/*
 * Runs one in-app billing request in an activity and records how it ended. onCreate reads a title,
 * an app id and a state from the launching intent. It then starts a purchase for state 0, starts a
 * usable-item list query for state 1, and closes for any other state. The listener callbacks turn
 * each result or error code into a result label, write it through setDB, and finish the activity.
 * setDB fills the rest of the row from the same intent.
 */
package com.daldavel.module.inapp.ollehmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;
import com.kt.olleh.inapp.net.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ollehMarketBillingView extends KTInAppActivity {
	
	/**
	 * Values of the intent's "state" extra; any other value, including the -1 default when the
	 * extra is absent, makes onCreate finish at once.
	 */
	private final static int BUY_ITEM = 0;
	private final static int RESTORE_ITEM = 1;
	
	/**
	 * Static reference to the running instance, which the listener and setDB use for the Toast and
	 * the application context.
	 */
	private static Activity introAct = null;	
	Intent intent;
	/**
	 * Parallel lists filled by OnResultAPI, where index i in each list holds one field of the same
	 * record.
	 */
	ArrayList<String> GiftFlag;
	ArrayList<String> DiID;
	ArrayList<String> DiTitle;
	ArrayList<String> Price;
	
	String mPID;
	int mState;
	String mAppID;
	String mTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		introAct = this;
		intent = getIntent();
		
		// The listener is passed to init before either request below is issued.
		init(mInAppListener);
		
		mTitle = intent.getStringExtra("title");
		mAppID = intent.getStringExtra("appid");
		mState = intent.getIntExtra("state", -1);

		setTitle(mTitle);

		switch (mState) {
		case BUY_ITEM:
			mPID = intent.getStringExtra("pid");
			purchase(mAppID, mPID);
			break;
		case RESTORE_ITEM:
			getDIUsableList(mAppID);
			break;
		default:
			finish();
			break;
		}
	}
	
	OnInAppListener mInAppListener = new OnInAppListener() {

		@Override
		public void OnError(String errorCode, String msg) {
			DefaultBilling.LogI("ollehMarketBillingView - onError - " + errorCode + ", "
					+ msg);
			// For error B011 the activity stays open and shows msg as a toast, unless msg equals
			// the exact text below; for that text the error is recorded and the activity finishes.
			if ("B011".compareTo(errorCode) == 0) {
				if ("보안번호가 틀렸습니다. 다시 입력해 주십시오(오류횟수:5이상)".compareTo(msg) != 0) {
					Toast.makeText(introAct, msg, Toast.LENGTH_SHORT)
							.show();
					return;
				} else {
					setDB("onError", null, errorCode, msg);
					finish();
				}
			}
			
			// Result labels by code: B004 is recorded as onRestore, I001 and I002 as
			// onPurchaseCancel, and any other code as onError, after which the activity closes.
			if ("B004".compareTo(errorCode) == 0) {
				setDB("onRestore", null, errorCode, msg);
			} else if ("I001".compareTo(errorCode) == 0
					|| "I002".compareTo(errorCode) == 0) {
				setDB("onPurchaseCancel", null, errorCode, msg);
			} else {
				setDB("onError", null, errorCode, msg);
			}
			
			finish();
		}

		@Override
		public void OnResultPurchase(String tr_id, String app_id, String di_id) {
			DefaultBilling.LogI("ollehMarketBillingView - onResultPurchase");
			// di_id replaces the intent's pid in the stored row, and tr_id goes in as the
			// transaction id.
			setDB("onResultPurchase", tr_id, null, "결제가 성공적으로 처리되었습니다.", di_id);
			
			finish();
		}

		@Override
		public void OnResultOLDAPI(String code, String message) {
		}
		
		@Override
		public void OnResultFileURL(String code, String url)
		{			
		}

		@SuppressWarnings("unchecked")
		@Override
		public void OnResultAPI(String api, Response data) {
			// For any other api name nothing is kept, but the activity still finishes below.
			if (api.equalsIgnoreCase("getUseDilist")) {
				ResDIListExpand mResList = (ResDIListExpand) data;
				Vector<ResDIListExpandRecord> mResDIList = mResList
						.getRecord();

				// An empty record vector still leaves the four lists created, only empty.
				int ResDIListSize = mResDIList.size();

				GiftFlag = new ArrayList<String>();
				DiID = new ArrayList<String>();
				DiTitle = new ArrayList<String>();
				Price = new ArrayList<String>();
				if (ResDIListSize > 0) {
					for (int i = 0; i < ResDIListSize; i++) {
						GiftFlag.add(mResDIList.get(i).getGiftFlag()
								.toString());
						DiID.add(mResDIList.get(i).getDiID().toString());
						DiTitle.add(mResDIList.get(i).getDiTitle()
								.toString());
						Price.add(mResDIList.get(i).getPrice()
								.toString());
					}
				}
			}
			
			finish();
		}

	};
	
	/**
	 * Short form with no product id, so the five-argument version falls back to the intent's pid.
	 */
	private void setDB(String result, String trid, String code, String msg) {
		setDB(result, trid, code, msg, null);
	}
	
	/**
	 * Raises the shared isCBSuccess flag, then writes one row keyed by a hash of the current time
	 * in milliseconds, with the local time as yyyy-MM-dd HH:mm:ss text. Quantity, uid and
	 * addtionalInfo come from the launching intent, and the database is closed straight after this
	 * single write.
	 */
	private void setDB(String result, String trid, String code, String msg, String pid) {
		ollehMarketBilling.isCBSuccess = true;
		
		Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datelocal = formatter.format(today);

		BillingDatabase db = new BillingDatabase(introAct.getApplicationContext());
		db.updatePurchase(DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())), pid!=null? pid:intent.getStringExtra("pid"),
				intent.getStringExtra("quantity"), intent.getStringExtra("uid"), trid, result, code, msg, datelocal, null, intent.getStringExtra("addtionalInfo"));
		db.close();
	}
}
