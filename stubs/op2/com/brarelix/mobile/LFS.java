/*
 * Stand-in for the force-stop helper that the app bundles as raw resource op2 (op2.jar), whose
 * original can't be had. ClearBusiness and ThreadKillProcess run it as root:
 *   export CLASSPATH=.../op2.jar; app_process /system/bin com.brarelix.mobile.LFS -fs NAME
 * and it force-stops each package named after -fs with "am force-stop NAME". The build (pom.xml)
 * compiles it and dexes it with dx into res raw/op2.
 */
package com.brarelix.mobile;

public class LFS {
	public static void main(String[] args) throws Exception {
		boolean stop = false;
		for (String arg : args) {
			if (arg.equals("-fs"))
				stop = true;
			else if (stop && arg.length() > 0)
				Runtime.getRuntime().exec(new String[] { "am", "force-stop", arg }).waitFor();
		}
	}
}
