package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.widget.Toast;

/**
 * Class linking another app in the given market.
 */
public class Market243804 {

	/**
	 * Launch an intent that will open the app in the given market, or open the given URL via intent otherwise.
	 * @param context The context from which to launch.
	 */
	public void runIntent(Context context) {

		String sublink = context.getApplicationContext().getResources().getString(R.string.Market243804_sublink);
		// Stores are checked in order Amazon, alternate, then Play. On Play, "details?" and
		// "developer?" sublinks fall back to the web store's apps path, "dev?" ones to that path
		// over https, and any other to the store root.
		if(MarketHelper.isAmazon()) {

			// Amazon store: turn into amazon ID and go
			String amazonId = MarketHelper.toAmazonId(sublink);
			// An empty Amazon ID opens nothing and only shows a toast.
			if(amazonId.length() > 0) {
				MarketHelper.openLink(
						context,
						"amzn://apps/" + amazonId,
						"http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketHelper.isAlternateStore()) {

			// Alternate market URL
			String action = MarketHelper.toStoreId(context, sublink);
			// A null or empty store link is skipped silently, with no toast.
			if(action != null && !action.equals("")) {
				MarketHelper.openLink(context, action, action);
			}
		} else {

			// Default play store
			MarketHelper.openLink(
					context,
					"market://" + sublink,
					sublink.startsWith("details?") || sublink.startsWith("developer?") ?
							"http://play.google.com/store/apps/" + sublink :
							(sublink.startsWith("dev?") ?
									"https://play.google.com/store/apps/" + sublink :
									"http://play.google.com/store/" + sublink));
		}
	}
}
