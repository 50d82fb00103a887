/*
 * Callbacks a settings row raises on check change, click and delete.
 */
package net.evledex.ultinavi.layout;

public interface OnSettingsRowEventListener {
	void OnSettingsRowCheckChanged(SettingsRowLayout row);

	void OnSettingsRowClick(SettingsRowLayout row);

	void OnSettingsRowDelete(SettingsRowLayout row);
}
