// Stand-in for the MM purchase SDK's listener, which is not rebuilt here.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener
{
	public void onInitFinish(int code);
	public void onBeforeDownload();
	public void onAfterDownload();
	public void onBeforeApply();
	public void onAfterApply();
	public void onUnsubscribeFinish(int returnCode);
	public void onQueryFinish(int returnCode, HashMap returnObject);
	public void onBillingFinish(int returnCode, HashMap returnObject);
}
