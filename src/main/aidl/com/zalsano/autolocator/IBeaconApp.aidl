package com.zalsano.autolocator;

import com.zalsano.autolocator.utils.LocatorInfo;

/**
 * BeaconService's binder: RemoteBeaconProvider implements it, the screens call it.
 */
interface IBeaconApp {
    void startScan();
    void stopScan();
    boolean isScanning();
    boolean disconnected();
    boolean getLocatorInfo(out LocatorInfo info);
    boolean setLocatorInfo(in LocatorInfo info);
}
