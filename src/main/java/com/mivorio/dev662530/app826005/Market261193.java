/*
 * Opens the store page named by a string resource, choosing Amazon, an alternate store or Google
 * Play by IntentHelper's checks.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.widget.Toast;

public class Market261193 {

	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market261193_sublink);
		if (!IntentHelper.isAmazonMarket()) {
			if (IntentHelper.isAlternateMarket()) {
				link = IntentHelper.getAlternateMarketLink(context, link);
				if (link != null && !link.equals("")) {
					IntentHelper.openMarketLink(context, link, link);
				}
			} else {
				String prefix = "http://play.google.com/store/";
				
				if (link.startsWith("details?") || link.startsWith("developer?")) {
					prefix = "http://play.google.com/store/apps/";
				}
				else if (link.startsWith("dev?")) {
					prefix = "https://play.google.com/store/apps/";
				}
				IntentHelper.openMarketLink(context, "market://" + link, prefix + link);
			}
		}
		else {
			String target = IntentHelper.getAmazonLinkTarget(link);
			// An empty Amazon target means the link could not be mapped, so a toast is shown
			// instead.
			if (target.length() > 0) {
				IntentHelper.openMarketLink(context, "amzn://apps/" + target, "http://www.amazon.com/gp/mas/dl/" + target);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
