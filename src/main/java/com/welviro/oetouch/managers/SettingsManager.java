/*
 * Reads and writes the salesperson's display and printer preferences in one private
 * SharedPreferences file. When the session belongs to a customer, loadSettings ignores most stored
 * values and returns fixed defaults. Only the item-comments flag is still read from storage for
 * customers. saveSettings always writes every field.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.sdk.util.StringUtils;

public class SettingsManager {

	public static SalespersonSettings loadSettings(Context context) {

		SalespersonSettings settings = new SalespersonSettings();
		// Must use the same file name as saveSettings, or the saved values would not be found.
		SharedPreferences prefs = context.getSharedPreferences("com.goinovo.oetouch.prefs", Context.MODE_PRIVATE);

		if (!SessionManager.isCustomer()) {
			settings.setHidePricing(prefs.getBoolean("hide.pricing.property", false));
			settings.setScanAsDescription(prefs.getBoolean("scan.description.property", false));
			settings.setPromptForFollowup(prefs.getBoolean("followup.date.property", false));
			// Missing printer ids load as empty strings, never null.
			settings.setPrinterLocationId(prefs.getString("printerLocation", ""));
			settings.setPrinterId(prefs.getString("printer", ""));
			settings.setAllCapsText(prefs.getBoolean("all.caps.property", false));
			settings.setDisplayItemComments(prefs.getBoolean("disp.item.cmts.property", false));
		} else {
			settings.setHidePricing(false);
			settings.setScanAsDescription(false);
			settings.setPromptForFollowup(false);
			settings.setPrinterLocationId("");
			settings.setPrinterId("");
			settings.setAllCapsText(false);
			settings.setDisplayItemComments(prefs.getBoolean("disp.item.cmts.property", false));
		}

		return settings;
	}

	public static void saveSettings(Context context, SalespersonSettings settings) {

		SharedPreferences prefs = context.getSharedPreferences("com.goinovo.oetouch.prefs", Context.MODE_PRIVATE);
		prefs.edit()
				.putBoolean("hide.pricing.property", settings.isHidePricing())
				.putBoolean("scan.description.property", settings.isScanAsDescription())
				.putBoolean("followup.date.property", settings.isPromptForFollowup())
				.putString("printerLocation", StringUtils.emptyIfNull(settings.getPrinterLocationId()))
				.putString("printer", StringUtils.emptyIfNull(settings.getPrinterId()))
				.putBoolean("all.caps.property", settings.isAllCapsText())
				.putBoolean("disp.item.cmts.property", settings.isDisplayItemComments())
				.apply();

	}
}
