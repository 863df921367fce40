/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads the source URI,
 * target path and options, and downloadFile resolves the target file, holds a Wi-Fi lock and runs
 * FileFetcher with a DownloadProgressCallback. A DOWNLOADED, CANCELLED or ERROR broadcast follows.
 * Cancel requests are handled in onStartCommand on the main thread and reach the worker only
 * through the shared cancelled flags, fromUri and timestamp. onCreate must run first because every
 * broadcast goes through broadcastManager.
 */
package com.mivorio.dev378700.app447192;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * These fields are volatile because both the worker thread and the main thread, where cancel
	 * requests arrive, use them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Callback for the current download, replaced on each downloadFile call; onStartCommand and
	 * onDestroy set its flag so that onProgress stops broadcasting and answers true.
	 */
	volatile DownloadProgressCallback progressListener;
	/**
	 * Set in onCreate; every send method depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Reports the progress of one FileFetcher.download call as PROGRESS broadcasts built from a
	 * copy of the request intent.
	 */
	final class DownloadProgressCallback implements FileFetcher.ProgressCallback {

		/**
		 * Written on the main thread by a cancel request or onDestroy, and read on the worker
		 * thread in onProgress.
		 */
		volatile boolean cancelled;
		private String fromUri;
		/**
		 * Stays 0 until setTotalBytes is called, so any earlier progress broadcast reports a total
		 * of 0.
		 */
		private long totalBytes;
		private Intent intent;
		
		DownloadProgressCallback(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		@Override
		public final int getBufferSize() {
			// Five percent of the total, but never under 2 MiB. A 100 MiB file gives 5 MiB. A 10
			// MiB file gives 0.5 MiB, so the floor of 2,097,152 bytes wins, and an unknown total
			// of 0 also gives 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean onProgress(long bytesCopied) {
			// Once cancelled, no more progress broadcasts go out, and the return value tells the
			// caller that a cancel was requested.
			if (!cancelled) {
				sendDownloadProgressBroadcast(fromUri, bytesCopied, totalBytes, intent);
			}
			
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

	}
	
	public FileDownloader() {
        super("FileDownloader");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are raised so a download still running on the worker sees the cancel through
		// onProgress and through the check in onHandleIntent.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
		// A missing timestamp reads as 0, which turns off the age check in onStartCommand.
		timestamp = intent.getLongExtra("com.mivorio.dev378700.app447192.extra.TIMESTAMP", 0);
		String toLocation = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.TO_PATH");
		String acceptMimeTypes = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ACCEPT_HEADER");
		ArrayList<String> refuseMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev378700.app447192.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default; with false, an existing target is returned without a new
		// download.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app447192.extra.OVERWRITE", true);
		
		// Both the URI and the target path are required; without either, only an ERROR broadcast
		// is sent.
		if (fromUri == null || toLocation == null) {
			sendDownloadErrorBroadcast(
					fromUri,
					getString(R.string.error_invalid_parameters),
					intent
			);
			return;
		}
		
		File file = downloadFile(fromUri, toLocation, acceptMimeTypes,
				refuseMimeTypes, overwrite, intent);
		// The cancel check comes before the success check, so a cancelled download sends CANCELLED
		// even when downloadFile returned a file.
		if (cancelled) {
		    sendDownloadCancelledBroadcast(fromUri, intent);
		    return;
		}
		// A null file means downloadFile caught an IOException and has already sent ERROR. A file
		// that already existed with overwrite off still reaches here and sends DOWNLOADED.
		if (file != null) {
			sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Only CANCEL actions are intercepted; anything else, including a null intent, goes to the
		// base class and is queued for onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev378700.app447192.FileDownloader.action.CANCEL")) {
					String requestUri = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.FROM_URI");
					long requestTimestamp = intent.getLongExtra("com.mivorio.dev378700.app447192.extra.TIMESTAMP", 0);
					// The request counts as too old only if both timestamps are set and the
					// request's is smaller. With a current timestamp of 200, a cancel stamped 150
					// is ignored, while one stamped 0, 200 or 250 passes.
					boolean timestampValid = !(requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp);
					
					// a request without a URI cancels whatever is downloading
					if (requestUri == null
							|| requestUri.length() > 0 && requestUri.equals(fromUri) && timestampValid) {
						// Otherwise the URI must be non-empty and equal to the one being
						// downloaded. CANCELLED is broadcast at once with the cancel intent's
						// extras, and the service asks to stop.
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						sendDownloadCancelledBroadcast(fromUri, intent);
						stopSelf();
					}
					// A cancel request is no download: it is not handed on to onHandleIntent.
					return START_NOT_STICKY;
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each helper copies the request's extras first and then writes its own keys, so FROM_URI and
	 * the result fields override any request extras of the same name.
	 */
	private void sendDownloadProgressBroadcast(String fromUri, long bytesCopied, long totalBytes, Intent source) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
        	intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app447192.extra.PROGRESS_BYTES", bytesCopied);
        intent.putExtra("com.mivorio.dev378700.app447192.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
	}

    private void sendDownloadedBroadcast(String fromUri, String toLocation, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
        	intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app447192.extra.TO_PATH", toLocation);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadErrorBroadcast(String fromUri, String error, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
        	intent.putExtras(source);
        }
        intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadCancelledBroadcast(String fromUri, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
        	intent.putExtras(source);
        }
        intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendDownloadingBroadcast(String fromUri, String toLocation, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app447192.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
        	intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app447192.extra.TO_PATH", toLocation);
        broadcastManager.sendBroadcast(intent);
    }
	
	private File downloadFile(String fromUri, String toLocation, 
			String acceptMimeTypes, Collection<String> refuseMimeTypes, boolean overwrite,
			Intent source) {
		if (fromUri == null || toLocation == null) {
			return null;
		}
		
		// A directory target gets a file name guessed from the URL; any other path is used as the
		// file itself.
		File toFile = new File(toLocation);
		if (toFile.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null) {
				// This is thrown before the try, so no ERROR broadcast is sent for it.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, name);
		}
		// Returning here comes before the lock and before any DOWNLOADING broadcast.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
		try {
			if (lock != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				lock.setReferenceCounted(false);
				try {
					// A failure to acquire is only logged, and the download still runs without the
					// lock.
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String downloadingLocation = toFile.getAbsolutePath();
			sendDownloadingBroadcast(fromUri, downloadingLocation, source);
			
			// The callback gets its own copy of the request intent. It is stored in the field so
			// that a cancel arriving on the main thread can reach it.
			progressListener = new DownloadProgressCallback(fromUri, new Intent(source));
			FileFetcher.download(fromUri, toFile, acceptMimeTypes, refuseMimeTypes, progressListener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// The exception message becomes ERROR_MESSAGE, and null is returned below.
			sendDownloadErrorBroadcast(fromUri, e.getMessage(), source);
		} finally {
			if (lock != null) {
				// The lock is released only if held, since acquire may have failed above.
				if (lock.isHeld()) {
					lock.release();
				}
			}
		}
		return null;
	}

}
