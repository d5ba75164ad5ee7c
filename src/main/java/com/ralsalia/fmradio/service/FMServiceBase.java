/*
 * Manages whether the service stays started. setServiceInUse(true) starts it so it survives
 * unbinding. The service stops itself when it is neither in use nor bound, which is checked
 * whenever either flag is cleared.
 */
package com.ralsalia.fmradio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that keeps itself started while it is in use, so that it outlives the clients that
 * bind it, and stops itself once it is neither in use nor bound.
 */
public abstract class FMServiceBase extends Service {
    private boolean mServiceInUse = false;
    private boolean mBound = false;

    /** @return the class of the service, to start it */
    protected abstract Class<?> onGetClass();

    public void setServiceInUse(boolean inUse) {
        mServiceInUse = inUse;
        if (inUse) {
            startService(new Intent(this, onGetClass()));
        } else if (!mBound) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        mBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        if (!mServiceInUse) {
            stopSelf();
        }
        // Returning true makes the system call onRebind when a client binds again, which sets
        // mBound back to true.
        return true;
    }
}
