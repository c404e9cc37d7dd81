package com.obdavio.android.ui;

/**
 * The address of the upgrade file and the kind of upgrade (0 none, 1 required, 2 suggested).
 */
final class UpgradeInfo {
	public String url;
	public int    kind;
}
