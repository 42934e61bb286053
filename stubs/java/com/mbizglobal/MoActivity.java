// Stand-in for the MBiz e-money purchase screen, which is not rebuilt here: it sells a pack of
// e-money when a test sets paid and is left by the user otherwise, then closes.
package com.mbizglobal;

import android.app.Activity;
import android.os.Bundle;

public class MoActivity extends Activity
{
	/** Whether the user pays; otherwise the screen is left without buying. */
	public static boolean paid = false;
	/** The e-money units in one pack. */
	public static final float PACK_UNITS = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (paid && MoActivityInf.current != null)
			MoActivityInf.current.bought(PACK_UNITS);
		finish();
	}
}
