/*
 * Runs as a started foreground service that keeps a playback notification up for MainActivity's
 * player. onCreate links the service to the running MainActivity, creates the shared static
 * MediaPlayer and Timer, and reads which platform features are supported. onStartCommand registers
 * the lock-screen remote control client where supported, then calls newNotification.
 * newNotification runs on a new thread each time. It reads the title, subtitle, cover URL and
 * playing state from MainActivity, fills two RemoteViews layouts whose buttons broadcast to
 * NotificationBroadcast, and calls startForeground. NotificationBroadcast calls newNotification
 * again after each action, so the notification follows the player state.
 */
package com.norrira.cliggo_music.electronic_music_radio.Service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.norrira.cliggo_music.electronic_music_radio.Data.Song;
import com.norrira.cliggo_music.electronic_music_radio.MainActivity;
import com.norrira.cliggo_music.electronic_music_radio.R;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /* Media player */
    public static MediaPlayer mp;
    AudioManager audioManager;

    String LOG_CLASS = "MusicService";

    /**
     * The same id is used by startForeground and by cancel in onTaskRemoved, so each new
     * notification replaces the previous one instead of stacking.
     */
    int NOTIFICATION_ID = 1111;
    Bitmap mDummyAlbumArt;

    /**
     * The component name of NotificationBroadcast, for use with media button and remote control APIs
     */
    private ComponentName remoteComponentName;
    private RemoteControlClient remoteControlClient;
    private static Timer timer;
    /**
     * Both flags are filled in onCreate. They decide whether the expanded layout is attached and
     * whether the remote control client is registered and updated.
     */
    private static boolean currentVersionSupportBigNotification = false;
    private static boolean currentVersionSupportLockScreenControls = false;
    /**
     * These action strings are what NotificationBroadcast compares incoming intents against.
     * Changing one here changes it there too, since both sides use these constants.
     */
    public static final String NOTIFY_PREVIOUS = "com.norrira.cliggo_music.electronic_music_radio.previous";
    public static final String NOTIFY_DELETE = "com.norrira.cliggo_music.electronic_music_radio.delete";
    public static final String NOTIFY_PAUSE = "com.norrira.cliggo_music.electronic_music_radio.pause";
    public static final String NOTIFY_PLAY = "com.norrira.cliggo_music.electronic_music_radio.play";
    public static final String NOTIFY_NEXT = "com.norrira.cliggo_music.electronic_music_radio.next";
    public static final String NOTIFY_SHOW_ACTIVITY = "com.norrira.cliggo_music.electronic_music_radio.show_activity";

    /**
     * From Android O on, a notification must name an existing channel. newNotification therefore
     * calls createChannel before building.
     */
    private static final String CHANNEL_ID = "cliggo_music_playback_channel" ;
    private MainActivity mainActivity = null;
    /**
     * Holds the time of the newest request that got past the ordering check in newNotification.
     * Older requests that finish later are dropped.
     */
    private Timestamp lastNotificationRequest = null;


    @Override
    public void onCreate() {

        try {
            // If no activity instance exists, setting musicService throws and the exception is
            // swallowed. mainActivity stays null, and newNotification then returns without posting
            // anything.
            mainActivity = MainActivity.getInstance();
            mainActivity.musicService = this;

        } catch(Exception e) {
        }
        // Each onCreate replaces the static player that other code reads through MusicService.mp.
        mp = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVersionSupportBigNotification = PlayerFunctions.currentVersionSupportBigNotification();
        currentVersionSupportLockScreenControls = PlayerFunctions.currentVersionSupportLockScreenControls();
        timer = new Timer();

        // When a track ends, MusicControls.nextControl moves on to the next one.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                MusicControls.nextControl(getApplicationContext());
            }
        });






        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            //method to register the Remote Client
            if (currentVersionSupportLockScreenControls) {
                RegisterRemoteClient();
            }
            // Any failure here is only printed, and the service still returns START_STICKY.
            newNotification();


        } catch (Exception e) {
            e.printStackTrace();
        }
        // After the system kills the service it recreates it, and onStartCommand may then get a
        // null intent.
        return START_STICKY;
    }




    /**
     * The work runs on a new thread, including the cover refresh from its URL. Several calls can
     * therefore overlap, and the timestamp check below decides which one may apply its cover.
     */
    public void newNotification()  {

        new Thread(new Runnable()
        {
            public void run()
            {
                // Timestamp, because new Notification calls from different sources can come in in parallel and in different order
                Timestamp requestTimestamp = new Timestamp(System.currentTimeMillis());

                // With no linked activity there is no track data, so no notification is posted.
                if(mainActivity==null) {
                    return;
                }

                // The text is read once at the start. Changes made later by the activity only
                // appear with the next call.
                String songName = mainActivity.currentTrackTitle;
                String albumName = mainActivity.currentSubTitle;

                final RemoteViews bigViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.noty_large);
                final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_notification);

                Notification status = null;

                // Creating a channel whose id already exists is allowed by the platform, so
                // repeating this on every call is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createChannel();
                }

                // The builder sets only the icon and title. The custom layouts assigned below
                // supply the visible content.
                status = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_music)
                        .setContentTitle(songName)
                        .build();

                setListeners(views);
                setListeners(bigViews);

                status.contentView = views;
                // When big notifications are unsupported, bigContentView stays unset. Every later
                // bigContentView call is therefore guarded by the same flag.
                if(currentVersionSupportBigNotification) {
                    status.bigContentView = bigViews;
                }
                try {
                    // Refresh the cover from its URL
                    if(mainActivity.currentNotificationBitmapURL != null) {
                        mainActivity.currentNotificationBitmap = mainActivity.getBitmapFromURL(mainActivity.currentNotificationBitmapURL, true);

                    } else {
                        mainActivity.currentNotificationBitmap = null;
                    }





                    // For example, request A is stamped at 100 ms and B at 120 ms. If B reaches
                    // this point first, lastNotificationRequest becomes 120, and A then finds 100
                    // not after 120 and returns. Because after is strict, a second request in the
                    // same millisecond is dropped as well.
                    if(lastNotificationRequest == null || requestTimestamp.after(lastNotificationRequest)) {

                        lastNotificationRequest = requestTimestamp;
                        Bitmap notificationBitmap = mainActivity.currentNotificationBitmap;

                        // Without a cover, the launcher icon fills the album art slot.
                        if(mainActivity.currentNotificationBitmap!=null) {
                            status.contentView.setImageViewBitmap(R.id.imageViewAlbumArt, notificationBitmap);
                            if(currentVersionSupportBigNotification) {
                                status.bigContentView.setImageViewBitmap(R.id.imageViewAlbumArt, notificationBitmap);
                            }
                        } else {
                            status.contentView.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_launcher);
                            if(currentVersionSupportBigNotification) {
                                status.bigContentView.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_launcher);
                            }
                        }
                    } else {
                        // A newer request has already been handled
                        return;
                    }
                } catch (Exception e) {
                    // If the cover refresh throws, the ordering check is skipped. The notification
                    // is still posted, with no image set on the views.
                    e.printStackTrace();
                }


                // The layout has separate play and pause buttons. While paused only play is shown,
                // and while playing only pause is shown, so one tap always sends the action that
                // matches the state.
                if (!mainActivity.getPlayingStatus()) {
                    status.contentView.setViewVisibility(R.id.btnPause, View.GONE);
                    status.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    if(currentVersionSupportBigNotification) {
                        status.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                        status.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    }
                } else {
                    status.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                    status.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
                    if(currentVersionSupportBigNotification) {
                        status.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                        status.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
                    }
                }
                status.contentView.setTextViewText(R.id.textSongName, songName);

                status.contentView.setTextViewText(R.id.textAlbumName, albumName);
                if(currentVersionSupportBigNotification) {
                    status.bigContentView.setTextViewText(R.id.textSongName, songName);
                    status.bigContentView.setTextViewText(R.id.textAlbumName, albumName);
                }
                // An ongoing notification cannot be swiped away by the user.
                status.flags |= Notification.FLAG_ONGOING_EVENT;



                // This posts or replaces notification NOTIFICATION_ID and keeps the service in the
                // foreground. It is called from the worker thread.
                startForeground(NOTIFICATION_ID, status);
            }}).start();



    }

    /**
     * Only called after newNotification has checked that mainActivity is not null. IMPORTANCE_LOW
     * shows the notification without sound.
     */
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "CLiGGO MUSIC playback", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("CLiGGO MUSIC playback controls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);
    }




    /**
     * From Android O on, manifest receivers no longer get implicit broadcasts. There the intents
     * name NotificationBroadcast explicitly, while older versions send action-only intents.
     */
    public void setListeners(RemoteViews view) {
        Intent previous;
        Intent delete;
        Intent pause;
        Intent next;
        Intent play;
        Intent showActivity;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            previous = new Intent(NOTIFY_PREVIOUS, null, getApplicationContext(), NotificationBroadcast.class);
            delete = new Intent(NOTIFY_DELETE, null, getApplicationContext(), NotificationBroadcast.class);
            pause = new Intent(NOTIFY_PAUSE, null, getApplicationContext(), NotificationBroadcast.class);
            next = new Intent(NOTIFY_NEXT, null, getApplicationContext(), NotificationBroadcast.class);
            play = new Intent(NOTIFY_PLAY, null, getApplicationContext(), NotificationBroadcast.class);
            showActivity = new Intent(NOTIFY_SHOW_ACTIVITY, null, getApplicationContext(), NotificationBroadcast.class);

        } else {
            previous = new Intent(NOTIFY_PREVIOUS);
            delete = new Intent(NOTIFY_DELETE);
            pause = new Intent(NOTIFY_PAUSE);
            next = new Intent(NOTIFY_NEXT);
            play = new Intent(NOTIFY_PLAY);
            showActivity = new Intent(NOTIFY_SHOW_ACTIVITY);
        }

        // All six PendingIntents use request code 0, but their actions differ. Intents that differ
        // in action are not equal, so each button gets its own PendingIntent instead of
        // overwriting another.
        view.setOnClickPendingIntent(R.id.btnPrevious, PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.btnDelete, PendingIntent.getBroadcast(getApplicationContext(), 0, delete, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.btnPause, PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.btnPlay, PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
        PendingIntent pendingIntentShowActivity = PendingIntent.getBroadcast(getApplicationContext(), 0, showActivity, PendingIntent.FLAG_UPDATE_CURRENT);



        // Tapping the cover or either text line sends NOTIFY_SHOW_ACTIVITY, which brings the
        // activity to the front.
        view.setOnClickPendingIntent(R.id.imageViewAlbumArt, pendingIntentShowActivity);
        view.setOnClickPendingIntent(R.id.textSongName, pendingIntentShowActivity);
        view.setOnClickPendingIntent(R.id.textAlbumName, pendingIntentShowActivity);


    }


    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Releases and nulls the static player, so the progress handler's null check skips later
     * ticks. It also stops the timer and unregisters the remote client if one was registered.
     */
    @Override
    public void onDestroy() {






        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;

        }
        timer.cancel();
        if (remoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(remoteComponentName);
        }

        super.onDestroy();

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Lock-screen metadata is updated before playback starts. prepare blocks until the stream is
     * ready, and the progress timer then ticks every 100 ms starting at once.
     */
    private void playSong(String url, final Song currentSong) {
        try {

            if (currentVersionSupportLockScreenControls) {
                UpdateMetadata(currentSong);
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
            mp.reset();
            mp.setDataSource(url);
            mp.prepare();

            mp.start();

            timer.scheduleAtFixedRate(new MainTask(), 0, 100);
            MainActivity.updateUI(currentSong, getApplicationContext(), false);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Created while the service is being constructed, so it runs on that thread's looper. It takes
     * the timer's ticks off the Timer thread and forwards position, duration and percentage to
     * PC.PROGRESSBAR_HANDLER.
     */
    private final Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            if (mp!=null) {

                // Integer arithmetic. For example, a position of 30000 ms and a duration of 120000
                // ms give 30000*100/120000 = 25.
                int progressPercentage = (mp.getCurrentPosition() * 100 / mp.getDuration());

                Integer[] intValuesArray = new Integer[3];
                intValuesArray[0] = mp.getCurrentPosition();
                intValuesArray[1] = mp.getDuration();
                intValuesArray[2] = progressPercentage;

                /* Update progress bar, if progress bar activity is active */
                try {
                    // Any failure to deliver is ignored, so progress ticks go on even when nothing
                    // receives them.
                    PC.PROGRESSBAR_HANDLER.sendMessage(PC.PROGRESSBAR_HANDLER.obtainMessage(0, intValuesArray));
                } catch(Exception e) {
                }
            }


        }
    };

    /**
     * The client is created and registered only once, while the transport flags are set on every
     * call. Exceptions are swallowed, leaving remoteControlClient null if creation fails.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void RegisterRemoteClient() {
        // The component is NotificationBroadcast, named by its class name, so media-button key
        // events reach the same receiver as notification taps.
        remoteComponentName = new ComponentName(getApplicationContext(), new NotificationBroadcast().ComponentName());
        try {
            if (remoteControlClient == null) {
                audioManager.registerMediaButtonEventReceiver(remoteComponentName);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                // This PendingIntent carries ACTION_MEDIA_BUTTON, which NotificationBroadcast
                // turns into player calls.
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        } catch (Exception ex) {
        }
    }

    // Update the current metadata that appears on an external display.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void UpdateMetadata(Song playing) {
        if (remoteControlClient == null)
            return;

        // Passing true clears the earlier metadata before the new values are written.
        RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playing.getAlbumName());
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playing.getArtistName());
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playing.getName());
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.player_bg);
        if(mDummyAlbumArt==null) {
            mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.player_bg);
        }
        metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArt);
        metadataEditor.apply();
        // Focus is requested as a listener, but onAudioFocusChange takes no action on changes.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // This only removes the notification when the task is swiped away. The player and service
        // are not stopped here. A foreground service's notification goes only with stopForeground.
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);


    }


    /**
     * Each tick sends an empty message 0, so the progress work runs on the handler's thread
     * instead of the Timer thread.
     */
    private class MainTask extends TimerTask {
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }






}
