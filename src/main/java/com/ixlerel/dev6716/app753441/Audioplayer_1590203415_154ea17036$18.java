package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203415_154ea17036$18 implements Runnable {
	final Audioplayer_1590203415_154ea17036 outer;
	final AudioItem item;

	Audioplayer_1590203415_154ea17036$18(
		Audioplayer_1590203415_154ea17036 activity,
		AudioItem audioItem)
		{ super(); outer = activity; item = audioItem; }

	@Override
	public final void run()
		{
		// Used when no track info is available: only the title and location are shown.
		outer.removeDialog(3);
		outer.stopInfoProgress();
		outer.prepareInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.description;
		// The fields are set before the views refresh, so the dialog shows this item.
		outer.refreshInfoViews();
		outer.infoShown = true;
		outer.showDialog(2);
		}
	}
