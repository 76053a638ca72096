/*
 * Callbacks for one connection attempt: start, then success or failure.
 */
package com.zalletia.belnenex.model;

public interface DeviceActionListener {

	public void onConnectFailed();
	public void onConnectSuccess();
	public void onConnectStart();
	
}
