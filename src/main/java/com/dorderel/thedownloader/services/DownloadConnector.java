package com.dorderel.thedownloader.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.DescargaContainer;
import com.dorderel.thedownloader.objects.DescargaDBAdapter;

import java.util.ArrayList;

/**
 * Connects to FasterDownloadsService and forwards download actions (add, stop, resume, cancel,
 * clean) to it, keeping the shared DescargaContainer list and an optional list adapter in step.
 * Downloads queued with addPlannedDownload before the connection are submitted in
 * onServiceConnected, skipping any the service already holds. Most methods use the service field
 * directly and so need a live connection; isAdded is the only one that blocks until connected.
 */
public class DownloadConnector implements ServiceConnection
{

	public static final String TAG = "DownloadConnector";

	FasterDownloadsService service;
	/**
	 * Volatile, so _wait polling on another thread sees the write made in onServiceConnected.
	 */
	private volatile boolean connected = false;

	OnConfigurationNeededListener onConfigurationNeededListener;

	public void setOnConfigurationNeededListener(OnConfigurationNeededListener onConfigurationNeededListener)
	{
		this.onConfigurationNeededListener = onConfigurationNeededListener;
	}

	public static abstract class OnConfigurationNeededListener
	{
		public abstract void onConfigurationNeeded(Descarga descarga);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		FasterDownloadsService.FDBinder fbinder = (FasterDownloadsService.FDBinder) binder;
		service = fbinder.getService();
		connected = true;

		DescargaContainer.setConnector(this);

		// isAdded does not block here because connected is already true.
		if (planned.size() > 0)
		{
			for (Descarga d : planned)
			{
				if (!isAdded(d))
				{
					addSingleDownload(service, d);
				}
			}

			planned.clear();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		service = null;
		connected = false;
	}

	public void setOnUpdateListener(FasterDownloadsService.OnUpdateListener onUpdateListener)
	{
		if (service != null)
		{
			service.setOnUpdateListener(onUpdateListener);
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Polls every 100 ms and never returns if the service never connects. Connection callbacks
	 * arrive on the main thread, so calling this there would wait forever.
	 */
	public void _wait()
	{
		while (!connected)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
		}
	}

	public Main.DescargaAdapter adapter = null;

	public void notifyDataSetChanged()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	public void cancelaDescarga(Descarga descarga)
	{
		Log.i(TAG, "Descarga cancelada: " + descarga.getId());
		// Marked with state 1 before the record and file are removed; stopped downloads use 1004
		// instead.
		descarga.setEstado(1);
		descarga.eliminaDescarga(service);
		descarga.borraArchivo();
		removeItem(descarga);
	}

	public void paraDescarga(Descarga descarga)
	{
		Log.i(TAG, "Descarga parada: " + descarga.getId() + " -- " + descarga.getEstado() + " ==> 1004");
		// 1004 is the state that resumeAll looks for to restart a download.
		descarga.setEstado(1004);
		descarga.setTime(0);
		descarga.save(service);
	}

	public void reiniciaDescarga(final Descarga descarga)
	{
		// Starts after a 1.5 s delay on a new thread, so the caller returns at once.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(1500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				Log.i(TAG, "Download start: " + descarga.getSize());
				descarga.comienza(service);
			}
		}).start();
	}
	
	public void cancelAll()
	{
		service.cancelAll();
	}

	public void stopAll()
	{
		for (Descarga d : DescargaContainer.getDescargas(service))
		{
			// Failures are logged per download, so one bad entry does not stop the rest.
			try
			{
				paraDescarga(d);
				d.removeNotification(service);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
		}
	}
	
	public void resumeAll()
	{
		for (Descarga d : DescargaContainer.getDescargas(service))
		{
			if (d.getEstado() == 1004)
			{
				reiniciaDescarga(d);
			}
		}
	}
	
	/**
	 * Unlike removeItem, this also deletes the download's stored record through eliminaDescarga.
	 */
	public void clean(Descarga descarga)
	{
		DescargaContainer.getDescargas(service).remove(descarga);
		descarga.eliminaDescarga(service);
		notifyDataSetChanged();
	}
	
	public void cleanCompleted()
	{
		service.cleanCompleted();
	}

	public void removeItem(Descarga descarga)
	{
		DescargaContainer.getDescargas(service).remove(descarga);
		notifyDataSetChanged();
	}

	public void addSingleDownload(Context context, Descarga descarga)
	{
		// The id assigned by the database adapter is narrowed to int before the download is
		// started.
		long newid = FasterDownloadsService.getAdapter(context).addDescarga(descarga);
		descarga.setId((int) newid);

		// Autostart downloads go straight to the service; otherwise the listener is asked to
		// configure the download, and with no listener the download is only stored.
		if (descarga.isAutoStart())
		{
			service.resumeDownload(descarga);
		}
		else if (onConfigurationNeededListener != null)
		{
			onConfigurationNeededListener.onConfigurationNeeded(descarga);
		}
	}

	public void addSingleDownload(Context context, String url, String destino, String ua, long size, String origin, String cookie,
			String username, String password, boolean showDialog, boolean autostart, String params)
	{
		Descarga newdescarga = new Descarga(0, url, destino, 0, "", size, 0, 0, ua, cookie, username, password, -1);
		newdescarga.setShow_dialog(showDialog);
		if (origin != null)
		{
			newdescarga.setReferer(origin);
		}

		// Autostart suppresses the dialog and sets isConfig to 1, so no configuration step
		// follows.
		if (autostart)
		{
			newdescarga.setAutoStart(true);
			newdescarga.setShow_dialog(false);
			newdescarga.setIsConfig(1);
		}

		newdescarga.setParams(params);

		addSingleDownload(context, newdescarga);
	}

	public void updated()
	{
		if (service.getOnUpdate() != null)
		{
			// A null argument signals a general refresh rather than a change to one download.
			service.getOnUpdate().onUpdate(null);
		}
	}

	public boolean isAdded(Descarga ds)
	{
		if (!this.isConnected())
		{
			Log.w(TAG, "Not connected. Waiting.");
			this._wait();
		}

		Log.i(TAG, "Service OK");
		return service.isAdded(ds);
	}

	public DescargaDBAdapter getAdapter()
	{
		return FasterDownloadsService.getAdapter(service);
	}

	/**
	 * Filled by addPlannedDownload and cleared once onServiceConnected has submitted its entries;
	 * not synchronized.
	 */
	ArrayList<Descarga> planned = new ArrayList<Descarga>();

	public void addPlannedDownload(Descarga ds)
	{
		planned.add(ds);
	}
}
