package com.elretor.zombie.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.overlays.AudioPlayable;
import com.elretor.zombie.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        // Uses the application context, so MainApplication must be initialised before this is
        // constructed.
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Register media button controls to given receiver
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver broadcastReceiver) {
        // Start listening for button presses
        ComponentName eventReceiver = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        // The component is built from the receiver's runtime class, so an anonymous or inner
        // subclass yields a different component name.
        _audioManager.registerMediaButtonEventReceiver(eventReceiver);
    }
    
    /**
     * Register the MediaButton to be used with background audio
     *
     * @param receiver Intent Receiver to control call back for button
     * @return RemoteControlClient  to manage the playback
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        registerMediaButtonEventReceiver(receiver);

        ComponentName mediaButtonIntent = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                receiver.getClass().getName());

        Intent mediaButtonReceiver = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonReceiver.setComponent(mediaButtonIntent);

        // Request code 0 and flags 0 make repeated calls with the same intent return a matching
        // PendingIntent.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonReceiver, 0);

        // Create the remote control client
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);

        _audioManager.registerRemoteControlClient(remoteControlClient);

        // Only play, pause and stop are offered to the remote controls.
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return remoteControlClient;
    }

    /**
     * Unregister the Media Button
     *
     * @param client RemoteControlClient that was created during the
     *               register process
     */
    public void unregisterRemoteControlClient(RemoteControlClient client) {
        _audioManager.unregisterRemoteControlClient(client);
    }

    /**
     * Get Audio Manager
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }

    /**
     * Get a media player, the point of this class is to be able to mock the media player easily
     * so we can test dependent classes. 
     */
    public MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }

    /**
     * Start the background audio service.
     *
     * @param audioPlayable The playable that fires the call to start the background audio service.
     * @param intentAction The Intent Action that fires off the Intent.
     */
    public void startBackgroundAudioService(AudioPlayable audioPlayable, String intentAction) {
        Intent serviceIntent = new Intent(intentAction);
        // String.valueOf turns a null uri into the text "null" rather than throwing.
        serviceIntent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
        // The explicit component means only the background audio service class receives this
        // intent.
        serviceIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(serviceIntent);
    }

}
