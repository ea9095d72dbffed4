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
	// Messenger whose binder is handed out to bound clients; its messages reach handleMessage
	private Messenger messenger = new Messenger(new Handler(this));

	/**
	 * Binder for in-process clients. Both getters read the service field, the service that made
	 * the binder.
	 */
	public class LocalBinder extends Binder
	{
		MessengerService service = MessengerService.this;

		public IBinder getMessengerBinder()
		{
			return service.messenger.getBinder();
		}

		public MessengerService getService()
		{
			return service;
		}

	}
}
