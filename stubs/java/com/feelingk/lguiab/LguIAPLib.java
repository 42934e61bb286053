// Stand-in for the U+ store in-app library, which is not rebuilt here: the activity its billing
// screen extends. Its catalog is empty unless a test fills it; an item not in the catalog is an
// error (value 1, code 9), the purchase dialog is canceled by the user unless a test sets paid, and
// a paid purchase completes with a new UKEY and TXID, then the completion dialog is closed.
package com.feelingk.lguiab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LguIAPLib extends Activity
{
	/** The ids of the items the store sells. */
	public static final Set<String> catalog = new HashSet<String>();
	/** Whether the user pays; otherwise the purchase dialog is canceled. */
	public static boolean paid = false;

	public interface OnClientListener
	{
		public void lguIABonDlgPurchaseCancel();
		public void lguIABonError(int value, int code);
		public void lguIABonItemAuthInfo(ProductItemInfo productItem);
		public void lguIABonItemPurchaseComplete(String UKEY, String TXID);
		public boolean lguIABonItemQueryComplete();
		public void lguIABonItemUseQuery(UseItemInfo useItem);
		public void lguIABonWholeQuery(List<ProductItemInfo> productList);
		public void lguIABonDlgClick();
		public void lguIABonBuyVerifyComplete(String UKEY, String TXID);
	}

	/** The stand-in needs no set-up: the settings come with each purchase. */
	protected void LguIAPLibInit(IAPLibSetting setting)
	{
	}

	protected void lguIABpopPurchaseDlg(Activity activity, String appId, final String pid, String bpUri, String bpData,
			IAPLibSetting setting)
	{
		final OnClientListener listener = setting.listener;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!catalog.contains(pid))
				{
					listener.lguIABonError(1, 9);
					return;
				}
				if (!paid)
				{
					listener.lguIABonDlgPurchaseCancel();
					return;
				}
				listener.lguIABonItemPurchaseComplete(UUID.randomUUID().toString(), UUID.randomUUID().toString());
				listener.lguIABonDlgClick();
			}
		});
	}
}
