package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-ID service, which is not here: a Binder that
 * answers the two calls the plug-in makes, the ID (1) and the limit-ad-tracking flag (2). The ID is
 * made at random when it is created. The example and tests register it with Robolectric for the
 * service's action; on a phone Google Play services answers instead.
 */
public class AdvertisingIdService extends Binder {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Each instance gets a new random ID, unlike Google Play services, which keeps one ID per
     * device until the user resets it.
     */
    public final String id = UUID.randomUUID().toString();
    private final boolean limitAdTracking;

    public AdvertisingIdService(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            data.readInt();
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }
}
