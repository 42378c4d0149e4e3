/*
 * Turns notification button taps and media-button key events into player calls on the running
 * MainActivity's javascriptPlayer methods. Nothing happens when no activity instance exists. Key
 * events act on key-down only and map to play, pause, toggle, next or previous. Delete stops
 * MusicService and reopens the activity, and show-activity brings the activity to the front. Every
 * other path ends by asking the service to rebuild its notification so the buttons and texts match
 * the new state.
 */
package com.norrira.cliggo_music.electronic_music_radio.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.norrira.cliggo_music.electronic_music_radio.MainActivity;

public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity==null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down counts, so one press, which also sends a key-up, triggers one action.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (event.getKeyCode()) {
                // The headset button toggles playback, the same as play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (mainActivity.getPlayingStatus()) {
                        mainActivity.javascriptPlayerPause();
                    } else {
                        mainActivity.javascriptPlayerPlay();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mainActivity.javascriptPlayerPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_NEXT");
                    mainActivity.javascriptPlayerNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_PREVIOUS");
                    mainActivity.javascriptPlayerPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mainActivity.javascriptPlayerPlay();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mainActivity.javascriptPlayerPause();
                    break;
                // Fast forward, rewind and unknown keys are ignored, but they still lead to the
                // notification refresh below.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                default:
                    break;
            }


    
        } else if(intent.getAction().equals(MusicService.NOTIFY_PLAY)) {
            mainActivity.javascriptPlayerPlay();

        } else if(intent.getAction().equals(MusicService.NOTIFY_PAUSE)) {
            mainActivity.javascriptPlayerPause();


        } else if(intent.getAction().equals(MusicService.NOTIFY_NEXT)) {
            mainActivity.javascriptPlayerNext();

        } else if(intent.getAction().equals(MusicService.NOTIFY_DELETE)) {
            // Stopping the service runs its onDestroy, which releases the player.
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            context.stopService(new Intent(context, MusicService.class));
            Intent activityIntent = new Intent(context, mainActivity.getClass());
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
            // The stopped service's notification stays dismissed
            return;





        } else if(intent.getAction().equals(MusicService.NOTIFY_PREVIOUS)) {
            mainActivity.javascriptPlayerPrevious();
        } else if(intent.getAction().equals(MusicService.NOTIFY_SHOW_ACTIVITY)) {
            // Bring the running activity to the front instead of starting a new one
            try {
                Intent activityIntent = new Intent(context, mainActivity.getClass());

                // With SINGLE_TOP, an activity already at the top of its task is reused instead of
                // stacked again.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(activityIntent);

                // This closes the notification shade so the activity is visible after the tap.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            } catch (Exception e) {
            }
        }

        // Runs after every action but delete so the play/pause buttons and texts show the new state.
        if(mainActivity.musicService!=null) {
            mainActivity.musicService.newNotification();
        }
    }



    /**
     * Returns the fully qualified class name. MusicService uses it to build the ComponentName for
     * media-button events.
     */
    public String ComponentName() {


        return this.getClass().getName();
    }
}
