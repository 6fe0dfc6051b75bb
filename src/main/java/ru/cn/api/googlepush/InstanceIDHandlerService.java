/*
 * Passes the application context to ApplicationRegistrar.register each time the push instance ID
 * token is refreshed.
 */
package ru.cn.api.googlepush;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDHandlerService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		ApplicationRegistrar.register(getApplicationContext());
	}
}
