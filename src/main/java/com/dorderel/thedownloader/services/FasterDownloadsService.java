/*
 * Runs downloads in the background as an Android service. startDownload puts a descarga in queue
 * and starts its own low-priority thread, which waits in download or downloadChunked until fewer
 * than "max_downloads" Downloaders are in running. Only then does it move the descarga into
 * runningQueue. A chunked download splits the file into hilos, hands each to a ChunkDownloader on
 * the shared thread pool, and polls once a second until no hilo is on. Changes are reported
 * through update to the one OnUpdateListener, and binding hands out FDBinder to reach the service
 * instance.
 */
package com.dorderel.thedownloader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.DescargaContainer;
import com.dorderel.thedownloader.objects.DescargaDBAdapter;
import com.dorderel.thedownloader.objects.Downloader;
import com.dorderel.thedownloader.objects.Prefs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FasterDownloadsService extends Service {

	public static final String TAG="FasterDownloadsService";
	/**
	 * Cap on tasks waiting in the executor's queue; doSubmit blocks the submitting thread while
	 * the queue holds this many or more.
	 */
	private static final int MAX_IN_QUEUE=1000;
	/**
	 * Because the work queue is unbounded, ThreadPoolExecutor never grows past its 8 core threads.
	 * At most 8 chunk tasks run at once across all downloads, and the rest wait in the queue.
	 */
	static ThreadPoolExecutor executor=
			new ThreadPoolExecutor(8, 20, 60, 
					TimeUnit.SECONDS, 
					new LinkedBlockingQueue<Runnable>());
	/**
	 * Wraps the executor so doSubmit can take finished task results off its completion queue while
	 * waiting for room.
	 */
	static ExecutorCompletionService completionService =
			new ExecutorCompletionService(executor);
	/**
	 * Download threads and chunk tasks change these lists at once. running's lock also guards
	 * the check for a free slot with the add that takes it, and each walk over running.
	 */
	private final List<Descarga> queue=Collections.synchronizedList(new ArrayList<Descarga>()); 
	private final List<Downloader> running=Collections.synchronizedList(new ArrayList<Downloader>()); 
	private final List<Descarga> runningQueue=Collections.synchronizedList(new ArrayList<Descarga>());
	
	/**
	 * Single listener; update does nothing while it is null.
	 */
	private OnUpdateListener onUpdate=null;
	
	//METHODS
	public boolean isAdded(Descarga d){
		boolean result=false;
		for(int i=0;i<queue.size() && !result;i++)
			try{
				if(result || queue.get(i).getUrl().equals(d.getUrl()))
					result=true;
				else
					result=false;
			}
			catch(Exception ex){
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		for(int i=0;i<runningQueue.size() && !result;i++)
			try{
				if(result || runningQueue.get(i).getUrl().equals(d.getUrl()))
					result=true;
				else
					result=false;
			}
			catch(Exception ex){
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		return result;
	}
	 /**
	  * Each round polls the completion service for up to 100 ms, then checks the queue size again.
	  * The task is submitted with a null result.
	  */
	 public static void doSubmit(Runnable r){  
	    	while(executor.getQueue().size()>=MAX_IN_QUEUE)
	    		try{
	    			Log.i(TAG, "Executor");
	    			completionService.poll(100, TimeUnit.MILLISECONDS);
	    		}
	    		catch(Exception ex){
	    			Log.e(TAG, ex.getLocalizedMessage());
	    		}
	    	completionService.submit(r, null);       
	    }  
	public static DescargaDBAdapter adapter;
	@Override
	public void onCreate() {
		DescargaContainer.reloadDescargas(getBaseContext());
		// Only restores downloads when nothing is queued yet. Descargas with state 1003 and config
		// flag 1 are started again.
		if(queue.size()==0){
			for(Descarga d:DescargaContainer.getDescargas(getBaseContext()))
				if(d.getEstado()==1003 &&
					d.getIsConfig()==1)
					startDownload(d);
		}
			
		update(null);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		
		super.onLowMemory();
	}
	
	@Override
	public void onRebind(Intent intent) {
		
		super.onRebind(intent);
	}

	/**
	 * A descarga already in queue or runningQueue (same id) is only logged. It is added to queue
	 * before its thread starts, so an immediate second request is seen as a repeat.
	 */
	private void startDownload(final Descarga d) {
		if(isDownloading(d))
			Log.i(TAG, "Descarga repetida!: " + d.getId());
		else{
		queue.add(d);
		Runnable r=new Runnable() {
			
			@Override
			public void run() {
				try{
					if(d.getChunks()>1)
						downloadChunked(d);
					else
						download(d);
				}
				catch(Exception ex){
					Log.e(TAG, "Error: " + ex.getLocalizedMessage());
					ex.printStackTrace();
				}
			}
		};
		// Each download gets a dedicated thread outside the pool, since that thread blocks while
		// waiting for a slot and while polling its chunks.
		Thread t=new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		}
	}
/**
 * Marks a downloader dead if it never reported life (alive 0), or if its last report is over 30000
 * ms old. For example, one stamped 31 s ago is cancelled and dropped. Dead ones are gathered first
 * and removed afterwards, so running is not changed while being iterated.
 */
private void checkRunning(){
	// Callers hold running's lock.
	ArrayList<Downloader> matador=new ArrayList<Downloader>();
	for(Downloader d:running){
		if(d.getAlive()==0 || System.currentTimeMillis()-d.getAlive()>30000 )
			//No sign of life yet, or none for 30 secs - dead
			matador.add(d);
	}
	for(Downloader d:matador){
		d.cancel();
		running.remove(d);
		Log.i(TAG, "Matador! " + d + ". Ole!");
	}
	update(null);
}
	private void download(Descarga des){
		Log.i(TAG, "Download: " + des.getId());
		// Blocks this download's own thread until fewer than "max_downloads" (default 2) are
		// running, checking every 150 ms and reaping stalled downloaders. The lock is let go
		// while waiting and held from the last check to the add.
		Downloader d;
		synchronized(running){
		while(running.size()>=Prefs.getInt(getBaseContext(), "max_downloads", 2)){
			try{
				running.wait(150);
			}
			catch(Exception ex){
				
			}
			checkRunning();//Remove some matadors
		}
		// The descarga moves from queue to runningQueue here, so isDownloading stays true through
		// the whole handoff. One that emergencyStop took out of queue is not started.
		if(!queue.remove(des))
			return;
		d=new Downloader();
		running.add(d);
		runningQueue.add(des);
		}
		try{
			d.downloadBinaryNotification(getBaseContext(), des,this);
		}
		catch(Exception ex){
			Log.e(TAG, "Error Downloading: " + ex.getLocalizedMessage());
		}
		// Saves the descarga and frees its slot whether the download succeeded or threw.
		des.save(getBaseContext(),true);
		running.remove(d);
		runningQueue.remove(des);
		update(des);
		try{
			Log.i(TAG, "Finished download, reloading");
			DescargaContainer.reloadDescargas(getApplicationContext());
		}
		catch(Exception ex){
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Same slot wait as download. processChunks runs while the lock is still held, before the
	 * descarga leaves queue.
	 */
	private void downloadChunked(Descarga des){
		Log.i(TAG, "Running: " + running);
		Log.i(TAG, "Queue: " + queue);
		boolean primero=false;
		Downloader d;
		synchronized(running){
		while(running.size()>=Prefs.getInt(getBaseContext(), "max_downloads", 2)){
			try{
				running.wait(150);
			}
			catch(Exception ex){
				
			}
			checkRunning();
		}
		des.processChunks(getBaseContext());
		if(!queue.remove(des))
			return;
		d=new Downloader();
		running.add(d);
		runningQueue.add(des);
		}
		Log.i(TAG, "Running: " + running);
		Log.i(TAG, "Queue: " + queue);
		RandomAccessFile file=null;
		try{
			// Opened in "rws" mode, so every write to content and metadata is synchronous; all
			// chunk tasks share this one handle, which the finally block closes.
			file=new RandomAccessFile(des.getFile(), "rws");
			Log.d(TAG, "File: " + file + " [" + file.length() + "]");
			primero=false;
			// An empty file on disk means a fresh start: state becomes 5, and only the first chunk
			// task submitted gets shouldBlock true.
			if(des.getFile().length()==0){
				primero=true;
				des.setEstado(5);
				des.save(getBaseContext());
				update(des);
			}
			long current=0, last=0,chunk;
			Log.i(TAG, "CH[" + des.getChunks() + "] - HS[" + des.getHilos().size() + "]");
			// When the stored hilos do not match the chunk count, the size is split anew. Example:
			// size 1000 in 3 chunks gives chunk 333 and ranges 0–333, 333–666, 666–1000. The last
			// range takes the remainder because the final index forces last to the size.
			if(des.getChunks()!=des.getHilos().size()){
				chunk=des.getSize()/des.getChunks();
				Log.i(TAG, des.getSize() + " / " + des.getChunks() + " = " + chunk);
				current=0;
				last=0;
				chunk=Math.round(chunk);
				for(int i=0;i<des.getChunks();i++){
					last=current+chunk;
					if(last>des.getSize() || i+1==des.getChunks())
						last=des.getSize();
					Log.i(TAG,"Hilo: " + current + "," + last + " [" + (last-current) + "]");
					Descarga.Hilo h=des.addHilo(getBaseContext(), current, last, 0, last-current);
					doSubmit(new ChunkDownloader(d, file, des,h, current, last, 0, "Thread #" + i, primero));
					Log.d(TAG, "New Thread: " + h);
					primero=false;
					current=last;
					update(des);
				}
				
			}
			else{
				int i=0;
				Descarga.Hilo h;
				// Resume path: each existing hilo restarts from its own start, finish and
				// downloaded count.
				for(Iterator<Descarga.Hilo> iter=des.getHilos().iterator();iter.hasNext();){
					h=iter.next();
					
					// A hilo whose downloaded count has reached its target is only marked dead and
					// reloaded, never resubmitted.
					if(h.getDownloaded()>=h.getTarget()){
						Log.i(TAG, "Hilo " + h + " completo");
						h.die();
						try{
							Log.i(TAG, "Finished thread, reloading");
							DescargaContainer.reloadDescargas(getApplicationContext());
						}
						catch(Exception ex){
							Log.e(TAG, "Error: " + ex.getLocalizedMessage());
							ex.printStackTrace();
						}
						
					}
					else{
						
						doSubmit(new ChunkDownloader(d, file, des,h, h.getStart(), h.getFinish(), h.getDownloaded(), "Thread #" + i, primero));
						primero=false;
					}
					
					i++;
					update(des);
				}
			}
			// The thread waits here while any hilo is still on, processing hilos and saving the
			// descarga with a fresh timestamp every second.
			while(des.getHilosOn()>0){
				try{
					Thread.sleep(1000);
				}
				catch(Exception e){
					Log.e(TAG, "Error: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
				
				des.procesaHilos();
				des.setTime(System.currentTimeMillis());
				des.save(this);
			}
			
			
			Log.i(TAG, "The end");
			des.save(getBaseContext());
			try{
				Log.i(TAG, "Finished chunked download, reloading");
				DescargaContainer.reloadDescargas(getApplicationContext());
			}
			catch(Exception ex){
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
		catch(Exception ex){
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			// Chunk tasks already submitted are cancelled and waited for, so none writes once the
			// file is deleted or closed. None is submitted before the file opens.
			d.cancel();
			while(file!=null && des.getHilosOn()>0)
				try{Thread.sleep(150);}catch(Exception e){}
			des.borraArchivo();
			// downloadBinaryNotification is called again after the partial file is deleted.
			d.downloadBinaryNotification(getBaseContext(), des,this);
		}
		finally{
			Log.i(TAG, "Finally!");
			try{
				if(file!=null)
					file.close();
			}
			catch(Exception ex){
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
			// Frees the slot on success and on failure alike. The early return before the try
			// leaves nothing to free, since neither list was touched.
			running.remove(d);
			runningQueue.remove(des);
			update(des);
		}
	}
	/**
	 * Creates the download directory first. update is fired whether or not the request was a
	 * repeat.
	 */
	public void resumeDownload(Descarga d){
		if(!isDownloading(d)){
			File dir=new File(Downloader.getDownloadPath(this));
			dir.mkdirs();
			startDownload(d);
		}
		else
			Log.i(TAG, "Repeated download requested --- ignored");
		update(d);
	}
	/**
	 * Downloads one hilo's byte range into the shared file, starting past the bytes it already
	 * has. All chunks of one descarga share its Downloader, so cancelling that Downloader reaches
	 * every chunk.
	 */
	private class ChunkDownloader implements Runnable{
		private final RandomAccessFile mFile;
		private final Descarga mDescarga;
		private final long mOffset, mLimit;
		private final Descarga.Hilo mHilo;
		private final Downloader mDownloader;
		private final String mTag;
		private final boolean mShouldBlock;
		private final long mDownloaded;
		public ChunkDownloader(Downloader downloader, RandomAccessFile file, Descarga d, Descarga.Hilo h, long offset, long limit,
				long downloaded, String tag, boolean shouldBlock) {
			mFile=file;
			mDescarga=d;
			mOffset=offset;
			mLimit=limit;
			mDownloader=downloader;
			mDownloaded=downloaded;
			mHilo=h;
			mTag=tag;
			mShouldBlock=shouldBlock;
			Log.i(TAG, "CD created");
		}

		@Override
		public void run() {
			// A chunk whose descarga emergencyStop took out of runningQueue is not started. A
			// chunk is complete only when the returned byte count equals the hilo's exact chunk
			// length.
			if(!runningQueue.contains(mDescarga))
				mHilo.die();
			else if(mDownloader.downloadBinaryChunked(FasterDownloadsService.this, mDescarga, mHilo, mFile, mOffset, mLimit, mDownloaded, mTag, mShouldBlock)==mHilo.getChunkLength())
				mHilo.setComplete(true);
			// Saved and reported even when the chunk came back short, so the polling loop in
			// downloadChunked sees the hilo's latest counts.
			mDescarga.save(getBaseContext(),true);
			update(mDescarga);
		}
	}
	/**
	 * Matches by id in queue, then runningQueue. A null d, or an exception while walking the
	 * lists, gives false.
	 */
	public boolean isDownloading(Descarga d){
		boolean result=false;
		if(d!=null)
		try{
			for(Iterator<Descarga> iter=queue.iterator();iter.hasNext();){
				Descarga a=iter.next();
				if(a!=null && d.getId()==a.getId())
					return true;
				
			}
			for(Iterator<Descarga> iter=runningQueue.iterator();iter.hasNext();){
				Descarga a=iter.next();
				if(a!=null && d.getId()==a.getId()){
					return true;
				}
				
			}
			
		}
		catch(Exception ex){
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Clearing queue under running's lock makes every thread still waiting for a slot return at
	 * its queue.remove check without starting. Clearing runningQueue stops chunk tasks not yet
	 * run.
	 */
	public void emergencyStop(){
		synchronized(running){
		queue.clear();
		for(Downloader d:running){
			d.cancel();
		}
		running.clear();
		runningQueue.clear();
		}
		update(null);
	}
	public void update(Descarga d){
		if(getOnUpdate()!=null){
			Log.d(TAG, "Update: " + getOnUpdate());
			getOnUpdate().onUpdate(d);
		}
	} 
	/**
	 * update passes null when no single descarga changed, for example after emergencyStop or
	 * cleanCompleted.
	 */
	public static abstract class OnUpdateListener{
		public abstract void onUpdate(Descarga d);
	}
	@Override
	public FDBinder onBind(Intent intent) {
		
		return new FDBinder();
	}
	public class FDBinder extends Binder{
		public static final String TAG="FDBinder";
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		FasterDownloadsService getService(){
			return FasterDownloadsService.this;
		}
	}
	/**
	 * Does nothing for a descarga in state 2. Otherwise it drops the descarga from the container,
	 * its notification, its stored record and its file, setting state 1 before removal.
	 */
	public void cancel(Descarga d,DescargaDBAdapter ada){
		try{
			if(d.getEstado()!=2){
				try{
					DescargaContainer.getDescargas(this).remove(d);
					d.removeNotification(this);
					d.setEstado(1);
					d.eliminaDescarga(this);
					d.borraArchivo();
				}
				catch(Exception ex){
					Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				}
			
			}
		}
		catch(Exception ex){
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			
		}
		
		
	}
	/**
	 * On any exception the adapter is closed and the whole pass starts over from the beginning.
	 */
	public void cancelAll(){
		DescargaDBAdapter ada=new DescargaDBAdapter(this);
		ada.open();
		try{
			for(Descarga d:queue)
				cancel(d,ada);
			for(Descarga d:runningQueue)
				cancel(d,ada);
		}
		catch(Exception ex){
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			ada.close();
			cancelAll();
			return;
		}
		ada.close();
		update(null);
	}
	public void clean(Descarga d,DescargaDBAdapter ada){
		
		if(d.isComplete()){
			try{
				DescargaContainer.getDescargas(this).remove(d);
				ada.removeDescarga(d);
				d.removeNotification(this);
			}
			catch(Exception ex){
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
		
		}
		
	}
	/**
	 * Walks from the end so that, when clean removes an item from this same list, items not yet
	 * visited keep their indices.
	 */
	public void cleanCompleted(){
		DescargaDBAdapter ada=new DescargaDBAdapter(this);
		ada.open();
		ArrayList<Descarga> descargas = DescargaContainer.getDescargas(this);
		int max=descargas.size();
		for (int i = max - 1; i >= 0; i--) 
			clean(descargas.get(i), ada); 
		ada.close();
		update(null);
	}
	
	/*-----GETTERS/SETTERS-----*/
	public void setOnUpdateListener(OnUpdateListener o){
		setOnUpdate(o);
	}
	public OnUpdateListener getOnUpdate() {
		return onUpdate;
	}
	public void setOnUpdate(OnUpdateListener onUpdate) {
		this.onUpdate = onUpdate;
	}
	
	 /**
	  * Lazily creates one shared static adapter and calls open on it at every call.
	  */
	 public static DescargaDBAdapter getAdapter(Context c){
	    	if(adapter==null)
	    		adapter=new DescargaDBAdapter(c);
	    	adapter.open();
	    	return adapter;
	    }
	    public void setAdapter(DescargaDBAdapter adapter){
	    	FasterDownloadsService.adapter=adapter;
	    }
}
