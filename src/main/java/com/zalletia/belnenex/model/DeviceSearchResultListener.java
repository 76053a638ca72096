/*
 * Receives the current device list after each discovery pass.
 */
package com.zalletia.belnenex.model;

import java.util.List;

public interface DeviceSearchResultListener {

    public void onDevicesFound(List<Device> devices);
}
