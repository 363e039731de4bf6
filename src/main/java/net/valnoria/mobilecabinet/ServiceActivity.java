/*
 * Base activity that binds SupportService while started, but only on pre-Lollipop devices; on
 * later versions mService stays null. The binding completes asynchronously, so subclasses see
 * mService set only after onServiceConnected and must check it for null.
 */
package net.valnoria.mobilecabinet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import net.valnoria.mobilecabinet.services.SupportService;

public abstract class ServiceActivity extends AppCompatActivity {

    /**
     * Null before connection, after onStop or disconnect, and always on Lollipop and later.
     */
    protected SupportService mService;

    private MyServiceConnection myServiceConnection;

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the service
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            myServiceConnection = new MyServiceConnection();
            bindService(new Intent(this, SupportService.class), myServiceConnection, Context.BIND_AUTO_CREATE);
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(myServiceConnection != null) {
                unbindService(myServiceConnection);
                myServiceConnection = null;
            }
            // Cleared here because unbindService does not trigger onServiceDisconnected.
            mService = null;
		}
	}

	private class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the service runs in this process and returns its
            // LocalBinder.
            SupportService.LocalBinder binder = (SupportService.LocalBinder) service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	}

}
