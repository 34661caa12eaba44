/*
 * Shows the file download of the track on screen. PROGRESS broadcasts update the status text and
 * the download bar, while CANCELLED and ERROR hide the bar and set the status. Every action is
 * ignored unless its FROM_URI extra equals the shown track's URI. The episode also registers this
 * receiver for DOWNLOADED, which has no branch here and so has no effect. The receiver shares the
 * lazily found downloadProgress field with AudioCacheServiceReceiver.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12946_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12946_Episode episode;

	public Podcast12946_Episode$FileDownloaderReceiver(Podcast12946_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String url;
		if("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				long progressBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);
				// A total of 0, the default when TOTAL_BYTES is absent, means the size is unknown.
				// In that case only the amount so far is shown and the bar is left unchanged.
				if(totalBytes > 0L) {
					this.episode.setStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both counts go through toProgressUnits so they share the bar's scale. The
					// bar stays visible (0) while progress is below max and is hidden (8, GONE)
					// once it reaches max.
					int progress = FormatUtils.toProgressUnits(progressBytes);
					int max = FormatUtils.toProgressUnits(totalBytes);
					if(this.episode.downloadProgress == null) {
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					}

					if(this.episode.downloadProgress != null) {
						this.episode.downloadProgress.setMax(max);
						this.episode.downloadProgress.setProgress(progress);
						this.episode.downloadProgress.setVisibility(progress < max?0:8);
					}
				} else {
					this.episode.setStatusText(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}

				// The menu is refreshed on every matching tick, so the download and cancel entries
				// follow the cache status.
				this.episode.updateMenuItems();
			}
		} else if("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				// A cancelled download shows the CANCELLED label and then hides the bar.
				this.episode.updateStatusText(CacheStatus.CANCELLED);
				if(this.episode.downloadProgress == null) {
					this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
				}

				if(this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateMenuItems();
			}
		} else if("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
				// Same rule as the cache receiver: the service's message if it is non-empty,
				// otherwise the generic ERROR label.
				if(errorMessage != null && errorMessage.length() > 0) {
					this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
				} else {
					this.episode.updateStatusText(CacheStatus.ERROR);
				}

				if(this.episode.downloadProgress == null) {
					this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
				}

				if(this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateMenuItems();
			}
		}
	}
}
