/*
 * Stand-in for the Umeng feedback SDK's reply notification kinds (com.umeng.fb.NotificationType).
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog, NotificationBar
}
