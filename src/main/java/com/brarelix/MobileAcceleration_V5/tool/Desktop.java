package com.brarelix.MobileAcceleration_V5.tool;

import android.content.Context;
import android.content.Intent;

/**
 * Puts the app's shortcut on the launcher.
 */
public class Desktop {
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	public static void createShortcut(Context context, String label, Intent launchIntent, int iconRes) {
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconRes));
		context.sendBroadcast(shortcut);
	}
}
