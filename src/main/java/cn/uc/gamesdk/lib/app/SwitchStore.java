/*
 * Keeps named boolean switches in a static map, with reads and writes synchronized on the class.
 */
package cn.uc.gamesdk.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器下发的功能开关（如disableExitDialog、disableAppUpdate、disableHiddenButton）。
 */
public class SwitchStore {
	private static final Map<String, Boolean> switches = new HashMap<String, Boolean>();

	public static synchronized boolean isOn(String name) {
		Boolean on = switches.get(name);
		// A name that was never set counts as off.
		return on != null && on;
	}

	public static synchronized void set(String name, boolean on) {
		switches.put(name, on);
	}
}
