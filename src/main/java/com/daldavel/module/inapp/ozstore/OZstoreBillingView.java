/*
 * Runs a billing purchase through the library superclass and records the outcome of each callback
 * as a purchase row. onCreate reads the state and app id from the intent and starts the library
 * with a settings object that carries the listener. For state 0 it opens the purchase dialog,
 * state 1 only stores the pid, state 2 does nothing, and any other state finishes. The listener
 * callbacks write rows through setDB, and most of them finish the activity. setDB sets isCB, which
 * lguIABonDlgClick checks so that it writes a fallback error row only when no outcome has been
 * recorded yet.
 */
package com.daldavel.module.inapp.ozstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.daldavel.module.inapp.DefaultBilling;
import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OZstoreBillingView extends LguIAPLib {

	private final static int BUY_ITEM = 0;
	private final static int RESTORE_ITEM = 1;
	/**
	 * Values of the "state" extra; a missing extra reads as -1, which finishes the activity.
	 */
	private final static int USE_ITEM = 2;

	private static Activity introAct = null;
	Intent intent;

	int mState = -1;
	private String mAppID = "";
	private String mPID = "";
	/**
	 * Passed to the library unchanged: no server IP, port "0", and no URI or extra data for the
	 * purchase dialog.
	 */
	private String mBpIP = null;
	private String mBpPort = "0";
	private String mBpUri = null;
	private String mBpData = null;
	private boolean serverType = true; // 운영
	/**
	 * Set by setDB; lets lguIABonDlgClick tell whether a result row has already been written.
	 */
	private boolean isCB = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		introAct = this;
		intent = getIntent();

		mState = intent.getIntExtra("state", -1);
		mAppID = intent.getStringExtra("appid");

		// 서버 setting
		DefaultBilling.LogI("OZstoreBillingView - serverType : " + serverType);
		// The same setting object, which holds mClientListener, is also passed to the purchase
		// dialog call.
		IAPLibSetting setting = new IAPLibSetting(introAct, mAppID, mBpIP, mBpPort, serverType, mClientListener);
		LguIAPLibInit(setting);

		switch (mState) {
		case BUY_ITEM:
			mPID = intent.getStringExtra("pid");

			// 결제요청 호출
			lguIABpopPurchaseDlg(introAct, mAppID, mPID, mBpUri, mBpData, setting);
			break;

		case RESTORE_ITEM:
			mPID = intent.getStringExtra("pid");
			break;

		case USE_ITEM:
			break;

		default:
			finish();
			break;
		}

		// Set No Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	OnClientListener mClientListener = new OnClientListener() {

		@Override
		public void lguIABonDlgPurchaseCancel() {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonDlgPurchaseCancel");

			// 결제취소
			setDB("onPurchaseCancel", null, null);

			introAct.finish();
		}

		@Override
		public void lguIABonError(int value, int code) {
			DefaultBilling.LogI("OZstoreBillingView - onError - value : " + value + " code : " + code);
			// Value 1 with code 15 is stored as onRestore, and every other pair as onError, with
			// value and code placed in the two error columns.
			if(value == 1 && code  == 15){
				setDB("onRestore", String.valueOf(value), String.valueOf(code));
			}else{
				setDB("onError", String.valueOf(value), String.valueOf(code));
			}
		    //결제오류시 종료 (아래 코드는 화면 유지)
            if (value == 1) {
	            // Only value 1 can finish the activity here. Codes 2, 3, 6, 7, 8, 11, 12, 16 and
	            // 34 keep the screen up, and any other code closes it. For example, value 1 with
	            // code 15 records onRestore and finishes, value 1 with code 3 records onError and
	            // stays open, and value 2 records a row but never finishes.
	            switch (code) {
	            	case 2:
                	case 3:
                	case 6:
                	case 7:
                	case 8:
                	case 11:
                	case 12:
                	case 16:
                	case 34:
		            	break;
                	default: 
		            	introAct.finish();
		            	break;
	            }
            }
		}

		@Override
		public void lguIABonItemAuthInfo(ProductItemInfo productItem) {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonItemAuthInfo");
			introAct.finish();
		}

		@Override
		public void lguIABonItemPurchaseComplete(String UKEY, String TXID) {
			// Records onResultPurchase with UKEY and TXID, but does not finish the activity
			// itself.
			DefaultBilling.LogI("OZstoreBillingView - lguIABonItemPurchaseComplete");

			// 결제완료
			setDB("onResultPurchase", null, null, UKEY, TXID);
		}

		@Override
		public boolean lguIABonItemQueryComplete() {
			// Always reports true to the library.
			return true;
		}

		@Override
		public void lguIABonItemUseQuery(UseItemInfo useItem) {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonItemUseQuery");
			introAct.finish();
		}

		@Override
		public void lguIABonWholeQuery(
				List<ProductItemInfo> productList) {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonWholeQuery");
			introAct.finish();
		}

		@Override
		public void lguIABonDlgClick() {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonDlgClick");

			// Writes an error row with value "1" and code "-99" only if no callback has recorded
			// anything yet, so a dialog closed after a recorded result adds no second row.
			if (!isCB) {
				setDB("onError", "1", "-99");
			}
			
			introAct.finish();
		}
		
		@Override
		public void lguIABonBuyVerifyComplete(String UKEY, String TXID) {
		    introAct.finish();
		}
	};

	/**
	 * Short form with no ukey or txid.
	 */
	private void setDB(String result, String value, String code) {
		setDB(result, value, code, null, null);
	}

	/**
	 * Sets both the local isCB and the shared OZstoreBilling.isCBSuccess flag, then writes one row
	 * keyed by a hash of the current time in milliseconds. The pid, quantity, uid and
	 * addtionalInfo come from the intent, and the transaction id and received data are null. Value
	 * and code fill the error code and message columns, and the time is stored as yyyy-MM-dd
	 * HH:mm:ss text.
	 */
	private void setDB(String result, String value, String code,
			String ukey, String txid) {
		isCB = true;
		OZstoreBilling.isCBSuccess = true;

		Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datelocal = formatter.format(today);

		BillingDatabase db = new BillingDatabase(introAct.getApplicationContext());
		db.updatePurchase(DefaultBilling.makeHash(String.valueOf(System
				.currentTimeMillis())), intent.getStringExtra("pid"),
				intent.getStringExtra("quantity"),
				intent.getStringExtra("uid"), null, result, value, code,
				datelocal, null, intent.getStringExtra("addtionalInfo"), ukey, txid);
		db.close();
	}
}
