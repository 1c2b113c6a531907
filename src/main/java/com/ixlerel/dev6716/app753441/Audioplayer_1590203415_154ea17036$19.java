package com.ixlerel.dev6716.app753441;

import android.widget.Toast;

final class Audioplayer_1590203415_154ea17036$19 implements Runnable
{
	final Audioplayer_1590203415_154ea17036 outer;
	
	Audioplayer_1590203415_154ea17036$19(Audioplayer_1590203415_154ea17036 activity)
		{ super(); outer = activity; }
	
	@Override
	public final void run()
		{
		// The pending dialog 3 is closed, and only a toast is shown instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(
			outer, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
		}
	}
