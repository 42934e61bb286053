// Stand-in for the MBiz e-money SDK's game interface, which is not rebuilt here: the game hands it
// what to run when e-money is bought, and reads how much was bought.
package com.mbizglobal;

import android.app.Activity;

public class MoActivityInf
{
	static MoActivityInf current = null;

	private final String gameCode;
	private Runnable updateGameThread = null;
	private float eMoneyUnit = 0;
	private float credit = 0;
	private long time = 0;

	public MoActivityInf(Activity activity)
	{
		gameCode = activity.getPackageName();
		current = this;
	}

	public void setUpdateGameThread(Runnable runnable)
	{
		updateGameThread = runnable;
	}

	public float getEMoneyUnit()
	{
		return eMoneyUnit;
	}

	public boolean isUnlockSuccess() { return time != 0; }
	public float getCurrentCredit() { return credit; }
	public String getCurrentUnitString() { return "e-money"; }
	public String getGameCode() { return gameCode; }
	public String getGameMode() { return "online"; }
	public long GetTime() { return time; }

	void bought(float units)
	{
		eMoneyUnit = units;
		credit += units;
		time = System.currentTimeMillis();
		if (updateGameThread != null)
			updateGameThread.run();
	}
}
