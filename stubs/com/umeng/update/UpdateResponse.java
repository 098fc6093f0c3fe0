/*
 * Stand-in for the Umeng update SDK's answer (com.umeng.update.UpdateResponse). The stand-in
 * never reaches an update server, so no answer carries an update.
 */
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate = false;
	public String version;
	public String updateLog;
	public String path;
}
