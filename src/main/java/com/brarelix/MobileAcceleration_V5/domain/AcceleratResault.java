/*
 * A plain result record whose fields all start at 0 and are filled by the code that runs an
 * acceleration. It is Serializable, so it can travel as an Intent or Bundle extra.
 */
package com.brarelix.MobileAcceleration_V5.domain;

import java.io.Serializable;

/**
 * What one acceleration run did: memory freed (MB), processes ended, cache freed (kB), autoboot
 * entries stopped, history entries removed, the acceleration percentage and the memory (MB) used
 * and available afterwards.
 */
public class AcceleratResault implements Serializable {
	private static final long serialVersionUID = 1L;

	public int clearMemory;
	public int clearProcess;
	public int clearCache;
	public int clearAutoBoot;
	public int clearHistory;
	public int clearAcceleration;
	public int usedMemory;
	public int availMemory;
}
