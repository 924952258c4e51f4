/*
 * Keeps a background audio overlay's notification in the foreground and turns intent actions into
 * calls on that playable's delegate. The playable is reread from MediaPlaybackManager on create
 * and on every start command, and the service stops itself when none is registered. The
 * notification's play/pause and stop buttons send TOGGLE_BACKGROUND_AUDIO and
 * STOP_BACKGROUND_AUDIO intents back to this service, and UPDATE_BACKGROUND_AUDIO_NOTIFICATION
 * swaps the button icon to match the play state. START_STICKY means a restart may deliver a null
 * intent, which only refreshes the notification.
 */
package com.elretor.zombie.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * A Service which displays notifications and continues playing audio in the background.
 */
public class BackgroundAudioService extends Service {
	/**
	 * Package and class names address the notification's pending intents explicitly to this
	 * service.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

	@Inject
	MediaPlaybackManager _mediaPlaybackManager;
	@Inject
	OverlayFactory _overlayFactory;

	private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;

	@Override
	public void onCreate() {
		// Injection must come first because the overlay factory is used on the next line.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_remoteView = _overlayFactory.getViewForAudioNotification();
		_remoteView.setImageViewResource(R.id.background_audio_album_art_imageview, R.drawable.ic_launcher);
		_builder = _overlayFactory.getBuilderForAudioNotification(this);
		_builder.setSmallIcon(R.drawable.play);
		_builder.setOngoing(true);
		_builder.setContent(_remoteView);

		updatePlayable();
	}

	/**
	 * Rebuilds the notification's text and button intents on every call, so they always point at
	 * whichever playable is currently registered.
	 */
	private void updatePlayable() {
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
		if (_playable == null) {
			DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
			stopSelf();
		} else {
			String title = _playable.getDisplayTitle();

			_builder.setTicker(title);
			_remoteView.setTextViewText(R.id.background_audio_title_textview, title);
			_remoteView.setTextViewText(R.id.background_audio_subtitle_textview, _playable.getDisplaySubtext());

			Intent intent = new Intent("TOGGLE_BACKGROUND_AUDIO");
			intent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			intent.setClassName(PACKAGE_NAME, CLASS_NAME);
			// Both pending intents use request code 0 with FLAG_UPDATE_CURRENT; their different
			// actions keep them from replacing each other.
			_remoteView.setOnClickPendingIntent(R.id.background_audio_button_imageview, PendingIntent.getService(MainApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
			stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.background_audio_stop_button_imageview, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			startForeground(11, _builder.build());
		}
	}

	/**
	 * The button shows the action a tap will perform, pause while playing and play while paused;
	 * RESET stops the service without reposting the notification.
	 */
	private void updatePlayState() {
		switch (_playable.getPlayDelegate().getPlayState()) {
			case PAUSED:
				_remoteView.setImageViewResource(R.id.background_audio_button_imageview, R.drawable.play);
				break;
			case PLAYING:
				_remoteView.setImageViewResource(R.id.background_audio_button_imageview, R.drawable.pause);
				break;
			case RESET:
				stopSelf();
				return;
		}

		startForeground(11, _builder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;

		// Refreshing first makes each action apply to the playable registered now rather than the
		// one seen at creation.
		updatePlayable();
		if (_playable != null) {
			IPlayable playDelegate = _playable.getPlayDelegate();
			if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
				switch (playDelegate.getPlayState()) {
					case PAUSED:
						playDelegate.play();
						break;
					case PLAYING:
						playDelegate.pause();
						break;
					case RESET:
						stopSelf();
						break;
				}
			} else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
				playDelegate.play();
			} else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
				playDelegate.pause();
			} else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
				updatePlayState();
			} else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
				// Stopping unregisters the background playable, so later start commands find none
				// and stop the service.
				playDelegate.reset();
				_mediaPlaybackManager.setBackgroundAudioPlayable(null);
				stopSelf();
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// no binding
		return null;
	}
}
