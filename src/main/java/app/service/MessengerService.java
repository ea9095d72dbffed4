package app.service;

import android.app.Service;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Base abstract class to provide a Service, which supply Messenger as Binder.
 * 
 * Clients communicate with this Service through ServiceClient.
 */
public abstract class MessengerService extends Service implements Handler.Callback
{
	// Messenger whose binder is handed out to bound clients
	private Messenger messenger;

	/**
	 * Binder for in-process clients. Both getters read the service field, so getBinder2 throws
	 * NullPointerException while it is null.
	 */
	public class LocalBinder extends Binder
	{
		MessengerService service;

		public IBinder getBinder2()
		{
			return service.messenger.getBinder();
		}

		public MessengerService getService()
		{
			return service;
		}

	}
}
