/*
 * Lists every saved channel row from the data provider as text: favourite mark, name and formatted
 * frequency. The rows and mFrequencies are filled together in cursor order, so a clicked position
 * indexes straight into mFrequencies. The activity binds FMService on create and unbinds on
 * destroy. A click tunes through a short-lived FMMessenger only if the binding has already
 * arrived, and closes the list either way.
 */
package com.ralsalia.fmradio.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.messenger.FMMessenger;
import com.ralsalia.fmradio.provider.FMDataOperator;
import com.ralsalia.fmradio.service.FMService;

import java.util.ArrayList;

/**
 * The saved channels, lowest frequency first; choosing one tunes to it and goes back.
 */
public class FMChannelList extends ListActivity {
    /**
     * Parallel to the adapter's rows: index i holds the frequency of row i.
     */
    private final ArrayList<Integer> mFrequencies = new ArrayList<Integer>();
    private FMService mService = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while FMService is the bound service.
            mService = ((FMService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> rows = new ArrayList<String>();
        Cursor cursor = new FMDataOperator(this).getCursor(this);
        try {
            // A null cursor gives an empty list instead of a crash, and the finally closes the
            // cursor even if getColumnIndexOrThrow throws on a missing column.
            while (cursor != null && cursor.moveToNext()) {
                int frequency = cursor.getInt(cursor.getColumnIndexOrThrow("frequency"));
                // Any nonzero channelImage counts as a favourite.
                boolean favorite = cursor.getInt(cursor.getColumnIndexOrThrow("channelImage")) != 0;
                mFrequencies.add(frequency);
                rows.add(getString(favorite ? R.string.favorite_mark : R.string.favorite_unmark) + " "
                        + cursor.getString(cursor.getColumnIndexOrThrow("name")) + "  "
                        + FMActivity.changeToString(this, frequency));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // Binding starts after the list is built, and mService stays null until onServiceConnected
        // runs.
        bindService(new Intent(this, FMService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A click that arrives before the binding completes skips tuning and just closes the list.
        if (mService != null) {
            FMMessenger messenger = new FMMessenger();
            // The messenger is connected, used for one action 1 that carries the frequency, and
            // disconnected at once; it lives only for this click.
            mService.connect(messenger);
            messenger.broadcastAction(1, mFrequencies.get(position));
            messenger.disconnectAll();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }
}
