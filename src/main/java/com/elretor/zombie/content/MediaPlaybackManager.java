/*
 * Keeps one foreground playable, the content in focus in a FolioActivity, and one shared
 * background audio playable, and stops one as the other changes. An activity-paused handler pauses
 * and releases the foreground playable when a FolioActivity pauses. As a BroadcastReceiver, it
 * pauses audio when output becomes noisy and forwards media-button presses to the background audio
 * service through MediaUtils. While background audio is set, a RemoteControlClient is registered
 * and kept up to date through a play-state listener.
 */
package com.elretor.zombie.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.content.overlays.AudioPlayable;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.AudioOverlay;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * It extends BroadcastReceiver so registerRemoteControlClient can be handed this instance, and
 * onReceive then gets the noisy-audio and media-button intents.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
    /**
     * Package-private so the generated adapter can assign it. The constructor also fills it when
     * the application graph exists.
     */
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MediaUtils _mediaUtils;

    // Static, so it is shared across all instances.
    private static AudioPlayable _backgroundAudioPlayable = null;

    /**
     * Null when no content is focused, and also after stopPlayables, onFocusArticleChanged or a
     * finishing FolioActivity discards it.
     */
    private IPlayableContent _foregroundPlayable = null;

    /**
     * Non-null only while background audio is set. It is registered and unregistered in
     * setBackgroundAudioPlayable.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;
    /**
     * Attached only to the current background playable's delegate. It maps PLAYING to
     * PLAYSTATE_PLAYING and every other state to PLAYSTATE_PAUSED.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState state) {
            // The identity check ignores callbacks from content that is no longer the background
            // playable.
            if(_backgroundAudioPlayable == content) {
                // Indicate to the background audio service that we started or stopped playing background audio.
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if(_backgroundAudioRemoteControlClient != null) {
                    _backgroundAudioRemoteControlClient.setPlaybackState(state == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only FolioActivity pauses matter here. Background audio keeps playing when the
            // activity pauses.
            if(activity instanceof FolioActivity && _foregroundPlayable != null) {
                // We are leaving the Foliopage.

                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();

                if(activity.isFinishing()) {
                    // If this activity is finishing, then it's gone forever and we should discard the foreground playable.
                    // If it's not finishing, the user *may* return.
                    _foregroundPlayable = null;
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager() {
        // Injection and handler registration are both skipped when there is no application or no
        // paused signal, and an instance created that way never reacts to activity pauses.
        if(MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if(_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * Stops all unrelated playables and saves the foreground playable
     * @param content - 指定正在查看的文章
     */
    public void setFocusContent(IPlayableContent content) {
        if(_foregroundPlayable != content) { // Only stop all audio playables if changing article.
            // The foreground playable is always stopped and cleared before it is replaced.
            // Background audio is stopped only when the new content is non-null, so
            // setFocusContent(null) leaves background audio playing.
            stopPlayables(content != null, true);
            _foregroundPlayable = content;
        }
    }

    /**
     * @param playable the new background playable
     */
    public void setBackgroundAudioPlayable(AudioPlayable playable) {
        // When the playable changes, the old background playable is always paused and released.
        // The foreground is stopped only when the new playable is non-null, so clearing background
        // audio keeps the focused content.
        if(_backgroundAudioPlayable != playable) {
            // Stop the current background playable and save the new one.
            stopPlayables(true, playable != null);


            // Detaching the listener first keeps state changes on the released playable from
            // reaching the service or the remote control client.
            if(_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = playable;

            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Calling the listener by hand syncs the service notification with the new
                // playable's current state right away, without waiting for the next change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }


        // This runs even when the playable did not change, so every call re-registers the client
        // and rewrites the metadata. The subtext fills the author, artist and album fields.
        if(_backgroundAudioPlayable != null) {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
            String displaySubtext = _backgroundAudioPlayable.getDisplaySubtext();
            _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubtext)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
                    .apply();
            // The client is set to playing whatever state the delegate reports at this point.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if(_backgroundAudioRemoteControlClient != null) {
            // The client is unregistered only once the background playable is cleared.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

   /**
     * Pauses and releases the background and/or the foreground playable.
     * @param stopBackground true, to stop the background playable.
     * @param stopForeground true, to stop and discard the foreground playable.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground) {

        // Pause comes before release for both playables. The background reference is kept, because
        // the caller replaces it.
        if(_backgroundAudioPlayable != null && stopBackground) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if(_foregroundPlayable != null && stopForeground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            // Clearing the foreground here lets setFocusContent assign the new content right
            // afterwards.
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Resets, releases and discards the foreground playable.
     * Background audio is not stopped.
     */
    public void onFocusArticleChanged() {
        // reset is used instead of pause, and background audio is left untouched.
        if(_foregroundPlayable != null) {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The key event is read for every intent, but it is used only in the media-button branch.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // instanceof is false for null, so no foreground pause happens when nothing is
            // focused.
            if(_foregroundPlayable instanceof AudioPlayable) {
                IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audio = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. " +
                        "Pausing foreground audio. %s", audio.id);
                playDelegate.pause();
            }

            if(_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. " +
                        "Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if(Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && event.getAction() == KeyEvent.ACTION_UP) {
            // Media buttons are only handled while a background audio playable is set.
            String backgroundAudioIntent = null;
            // Only ACTION_UP reaches this switch, so each button press sends one command instead
            // of one per down and up.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // A play-pause signal toggles the background audio.
                    backgroundAudioIntent = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    backgroundAudioIntent = "STOP_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    backgroundAudioIntent = "PLAY_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    backgroundAudioIntent = "PAUSE_BACKGROUND_AUDIO";
                    break;
                // Other keys leave the intent null, and nothing is sent.
                default:
                    break;
            }

            if(backgroundAudioIntent != null) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, backgroundAudioIntent);
            }
        }
    }

    /**
     * Archiving a folio stops background audio only when that audio belongs to the folio.
     */
    public void informOfArchive(Folio archivedFolio) {
        stopBackgroundAudio(archivedFolio);
    }

    /**
     * Same check as for archiving: background audio from the cancelled folio is stopped.
     */
    public void informOfDownloadCancellation(Folio folio) {
        stopBackgroundAudio(folio);
    }

    private void stopBackgroundAudio(Folio folio) {
        // The folio is matched by reference. The stop is sent as a service command and not by
        // pausing the delegate here.
        if(_backgroundAudioPlayable != null &&
                _backgroundAudioPlayable.getArticle().getFolio() == folio) {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }
}
