/*
 * Chooses an in-app billing target number from the MARKET_TARGET argument and reports whether that
 * target has purchase data left on the device to restore. The constructor resolves the target once
 * and keeps any resolution error in its own C2SModuleError, which getTarget later copies to the
 * caller. isExistRestoreData uses the target as a 1-based index into a table. Each entry is either
 * a class name, loaded by reflection and queried through getPurchaseData, or a properties file
 * name read from the activity's files directory. Both paths read the activity from
 * C2SModule.weakActivity.
 */
package com.daldavel.module.helper;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.constant.C2SModuleArgKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;

public class C2SModuleInappHelper {

	// Indexed by (inapp target - 1)
	private final String[] inappTargetFiles =
		{
			null,
			"com.daldavel.module.inapp.tstore.BillingDatabase",
			"com.daldavel.module.inapp.ollehmarket.BillingDatabase",
			"com.daldavel.module.inapp.ozstore.BillingDatabase",
			"ThirdPartyBilling.properties",
			"com.daldavel.module.inapp.qiip.BillingDatabase",
			"HamiBilling.properties",
			"LebiBilling.properties",
			"com.daldavel.module.inapp.plasma.BillingDatabase",
			"com.daldavel.module.inapp.amazon.BillingDatabase",
			"com.daldavel.module.inapp.kddi.BillingDatabase",
			"com.daldavel.module.inapp.mm.BillingDatabase",
			"com.daldavel.module.inapp.mbiz.BillingDatabase",
			null,
			"com.daldavel.module.inapp.googleplay.BillingDatabase"
		};
	
	/**
	 * -1 when the market name was not recognized. Otherwise it is the value chosen by
	 * initializeTarget or the last one passed to setInappTarget.
	 */
	private int inappTarget;
	/**
	 * Holds the error from initialization, if any. This instance is never replaced and is only
	 * read by getTarget.
	 */
	private final C2SModuleError error;

	public C2SModuleInappHelper(C2SModuleArgument arg) {
		error = new C2SModuleError();
		inappTarget = initializeTarget(arg, error);
	}

	/**
	 * Overrides the constructor's choice without validating it or touching the stored error.
	 * isExistRestoreData indexes the table with target - 1, so for that lookup any value other
	 * than -1 has to lie between 1 and 15.
	 */
	public void setInappTarget(int target) {
		inappTarget = target;
	}

	public boolean isExistRestoreData() {
		if (inappTarget == -1) {
			return false;
		}
		
		String targetFile = inappTargetFiles[inappTarget - 1];
		if (targetFile == null) {
			return false;
		}

		if (targetFile.endsWith(".BillingDatabase")) {
			try {
				// The class needs a public constructor taking a Context. The activity held by the
				// weak reference is passed in, which is null if that reference has been cleared.
				Class<?> cls = Class.forName(targetFile);
				Constructor<?> constructor = cls.getConstructor(Context.class);
				Object billingDatabase = constructor.newInstance(new Object[] { C2SModule.weakActivity.get() });
				// getPurchaseData returns one row per stored purchase, so any row counts as
				// restore data. close is invoked before that result is checked.
				Method method = cls.getMethod("getPurchaseData", new Class[] { });
				String [][] purchaseData = (String[][]) method.invoke(billingDatabase, new Object[] { });
				method = cls.getMethod("close", new Class[] { });
				method.invoke(billingDatabase, new Object[] { });
				if (purchaseData != null && purchaseData.length > 0) {
					return true;
				}
			} catch (Exception e) {
				// Any reflection or database failure is printed and ends in the final false.
				e.printStackTrace();
			}
		}
		else if (targetFile.endsWith(".properties")) {
			// The properties file sits in the activity's internal files directory under the table
			// entry's name, e.g. LebiBilling.properties for target 8.
			File file = new File(C2SModule.weakActivity.get().getFilesDir().getPath() + "/" + targetFile);
			Properties props = new Properties();
			FileInputStream fis = null;
			if (!file.exists()) {
				return false;
			}
			try {
				fis = new FileInputStream(file);
				props.load(fis);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// A failure while closing is ignored, because the properties have already been
				// loaded into memory.
				try { if (fis != null) fis.close(); } catch (IOException e) { }
			}
			// Only a non-empty billingNum entry counts as restore data; a file without it yields
			// false.
			if (!TextUtils.isEmpty(props.getProperty("billingNum", null))) {
				return true;
			}
		}

		return false;
	}

	public int getTarget(C2SModuleError error) {

		// Copies whatever message and code initialization left in the stored error into the
		// caller's object, then returns the current target.
		error.setError(this.error.getMessage(), this.error.getCode());
		return inappTarget;
	}

	/**
	 * A missing MARKET_TARGET key keeps the default 15. A present key is matched exactly, and a
	 * null or unrecognized value sets -1 and a FailInitialization error. Example: "kddi" gives 11,
	 * which isExistRestoreData turns into index 10, the kddi class.
	 */
	private int initializeTarget(C2SModuleArgument arg, C2SModuleError error) {
		// Googleplay is the default target
		int inappTarget = 15;
		if (arg.containsKey(C2SModuleArgKey.MARKET_TARGET)) {
			String value = arg.getString(C2SModuleArgKey.MARKET_TARGET);
			if (TextUtils.equals(value, C2SModuleArgKey.AMAZON)) {
				inappTarget = 10;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.GOOGLEPLAY)) {
				inappTarget = 15;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.KDDI)) {
				inappTarget = 11;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.LEBI)) {
				inappTarget = 8;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.MBIZ)) {
				inappTarget = 13;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.MM)) {
				inappTarget = 12;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.OLLEHMARKET)) {
				inappTarget = 3;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.OZSTORE)) {
				inappTarget = 4;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.SAMSUNGAPPS)) {
				inappTarget = 9;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.THIRDPARTYBILLING)) {
				inappTarget = 5;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.TSTORE)) {
				inappTarget = 2;
			}
			else if (TextUtils.equals(value, C2SModuleArgKey.GOOGLEPLAY_LEBI)) {
				inappTarget = 99;
			} 
			else {
				inappTarget = -1;
				error.setError("inapp target count is 0",
						C2SModuleError.Code.FailInitialization);
			}
		}
		return inappTarget;
	}
}
