/*
 * Fetches the advertising ID and the limit-ad-tracking flag by binding to the advertising-ID
 * service. A queue carries the binder from the connection callback to the waiting caller. The code
 * then makes two raw binder calls through transact and unbinds. Each getAdvertisingIdInfo call
 * owns a fresh bind, call and unbind cycle. The calling thread must not be the one that delivers
 * the connection, or the wait can only end in the timeout.
 */
package io.evtavio.audiomobapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising ID from Google Play services' advertising-ID service over its binder.
 * It blocks until the service answers, so it must not run on the main thread, which delivers the
 * connection. Any failure throws.
 */
public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Transaction codes the service's binder dispatches on; these codes and the descriptor written
     * as the interface token must match the service side.
     */
    private static final int GET_ID_TRANSACTION = 1;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED_TRANSACTION = 2;
    /**
     * Upper bound on waiting for onServiceConnected; a poll that runs out throws TimeoutException.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    public static class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // This unbounded queue carries the binder from the callback's thread to the caller blocked
        // in poll; offer never blocks.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        // A false return means nothing was bound, which is why this throw sits before the try and
        // no unbind happens for it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("The advertising ID service is not available.");
        }

        try {
            IBinder binder = binders.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new TimeoutException("The advertising ID service did not connect in time.");
            }

            // The first call takes no argument and replies with the ID string.
            Parcel reply = transact(binder, GET_ID_TRANSACTION, null);
            String id = reply.readString();
            reply.recycle();

            // The second call sends the int 1; any nonzero int in the reply means tracking is
            // limited.
            reply = transact(binder, IS_LIMIT_AD_TRACKING_ENABLED_TRANSACTION, 1);
            boolean limitAdTrackingEnabled = reply.readInt() != 0;
            reply.recycle();

            return new AdInfo(id, limitAdTrackingEnabled);
        } finally {
            // Runs on success, timeout or remote failure, so the binding never outlives the call.
            context.unbindService(connection);
        }
    }

    /**
     * Sends one call with an optional int argument and returns the reply, positioned after the
     * exception header. The caller recycles it.
     */
    private static Parcel transact(IBinder binder, int code, Integer argument) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first, so the receiving side can check the descriptor
            // before reading any argument.
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            if (argument != null) {
                data.writeInt(argument);
            }
            // Flags 0 makes a synchronous call, so the reply is filled when transact returns.
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply; otherwise it skips that
            // header and leaves the reply at the payload.
            reply.readException();
            return reply;
        } finally {
            // Only the request parcel is recycled here; the reply goes back to the caller.
            data.recycle();
        }
    }
}
