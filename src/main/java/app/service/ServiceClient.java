package app.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for communicating with a service through Messengers.<br>
 * To send message: send() passes messages to the Service, with clientMessenger as reply target.<br>
 * Replies are passed to handleMessage and then to the registered callbacks.<br>
 * @see MessengerService
 */
public abstract class ServiceClient implements ServiceConnection, Handler.Callback
{

	private Object lock = new Object();
	protected Messenger serviceMessenger;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so construct this
	 * client on a thread with a Looper. Callbacks get every reply, even ones handleMessage
	 * consumed.
	 */
	protected final Messenger clientMessenger = new Messenger(new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// let the existing handle do its work
			if (!ServiceClient.this.handleMessage(msg))
				super.handleMessage(msg);
			// let the callbacks do their works...
			dispatchToCallbacks(msg);

		};
	});

	/**
	 * Callbacks are held weakly. Collected entries are skipped during dispatch but never removed
	 * from the list.
	 */
	private List<WeakReference<Handler.Callback>> callbacks = new LinkedList<>();
	protected Context context;
	private Class<?> serviceClass;
	private final Intent serviceIntent;

	protected ServiceClient(Context context, Class<?> serviceClass)
	{
		this.context = context;
		this.serviceClass = serviceClass;
		this.serviceIntent = new Intent(context, this.serviceClass);
	}

	/**
	 * Unbind Service from this Client
	 */
	public void release()
	{
		try
		{
			// unbindService throws if this connection is not bound. That is logged and ignored, so
			// calling release twice is harmless.
			context.unbindService(this);
		} catch (Exception ex)
		{
			Logger.getInstance().logException(ex);
		}

	}

	public void sendCommand(int what, Bundle settings)
	{
		Message msg = Message.obtain(null, what);
		if (settings != null)
			msg.setData(settings);
		send(msg);
	}

	/**
	 * Bind to the service. Returns whether the binding was started.
	 */
	public boolean bind()
	{
		final Intent intent = new Intent(context, serviceClass);
		boolean bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		Logger.getInstance().logDebug((bound ? "Start bind OK" : "Error bind service"));
		return bound;
	}

	/**
	 * Pass the message to the callbacks until one of them handles it.
	 */
	public void dispatchToCallbacks(Message msg)
	{
		// The first callback that returns true stops the loop, and later callbacks never see the
		// message.
		synchronized (callbacks)
		{
			for (WeakReference<Handler.Callback> wr : callbacks)
			{
				Handler.Callback cb = wr.get();
				if (cb != null && cb.handleMessage(msg))
				{
					break;
				}
			}
		}
	}

	/***
	 * 
	 * @param serviceName
	 * @return whether the service is among the first 50 running services
	 * 
	 * @see android.app.ActivityManager.RunningServiceInfo
	 */
	protected boolean isServiceRunning(String serviceName)
	{
		final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 50 running services are checked, and class names are compared ignoring
		// case.
		final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(50);
		for (int i = 0; i < services.size(); i++)
		{
			final ActivityManager.RunningServiceInfo currentServiceInfo = services.get(i);
			final String runningServiceClass = currentServiceInfo.service.getClassName();
			if (serviceName.equalsIgnoreCase(runningServiceClass))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Simple send a Message ID without value
	 */
	public void sendEmptyMessage(int what)
	{
		send(Message.obtain(null, what));
	}

	public void send(Message msg)
	{
		// The field is read once, so onServiceDisconnected cannot null it between the check and
		// the send. While disconnected, messages are dropped.
		Messenger messenger = serviceMessenger;
		if (messenger != null)
		{
			try
			{
				msg.replyTo = clientMessenger;
				messenger.send(msg);
			} catch (RemoteException e)
			{
				// The service has crashed.
			}
		}
	}

	/**
	 * UI-Thread | Will call the handleMessage (which may halt the UI)
	 */
	public void postMessage(int what)
	{
		// Runs on the main thread. Unlike replies from the service, callbacks get this message
		// only if handleMessage did not consume it.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable()
		{
			public void run()
			{
				Message msg = Message.obtain(null, what);
				// use Intern this
				if (!ServiceClient.this.handleMessage(msg))
				{
					// not consumed - call extern once
					dispatchToCallbacks(msg);
				}

			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Messenger messenger = null;
		// An in-process binder is unwrapped to the service's messenger binder. Any other binder is
		// wrapped directly.
		if (service instanceof MessengerService.LocalBinder)
		{
			MessengerService.LocalBinder lb = (MessengerService.LocalBinder)service;
			synchronized (lock)
			{
				lb.getService();
			}
			messenger = new Messenger(lb.getMessengerBinder());
		}
		else
		{
			messenger = new Messenger(service);
		}
		// Must be set before sending, or send drops the message.
		serviceMessenger = messenger;
		sendEmptyMessage(1111);

		// The same code is also delivered locally on the main thread.
		postMessage(1111);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		serviceMessenger = null;
	}

	/**
	 * Start the Service unless it is already running. Returns whether it was running.
	 */
	protected boolean start()
	{
		boolean ret = isServiceRunning(serviceClass.getName());
		if (!ret)
		{
			// From Android O on, a service started this way must call startForeground soon after
			// starting.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				context.startForegroundService(serviceIntent);
			}
			else
			{
				context.startService(serviceIntent);
			}
		}
		return ret;
	}

	public void stop()
	{
		// nothing to do at this point
	}
}
