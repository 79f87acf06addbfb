/*
 * A foreground service that plays one azan per start and then stops itself. onStartCommand either
 * handles the stop action or posts a notification, enters the foreground and passes a clamped
 * volume and an audio source to playAzan. A URL starting with http is streamed directly; anything
 * else resolves to a bundled asset under public/audio, opened by descriptor or, if that fails,
 * copied to the cache first. The single mediaPlayer field is released before each new playback and
 * again on completion, error, stop and destroy.
 */
package com.selvoto.prayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AzanPlayerService extends Service {
  private static final String CHANNEL_ID = "azan_playback";
  private static final int NOTIFICATION_ID = 4201;
  private static final String DEFAULT_AZAN_ASSET = "public/audio/beautiful-azan-short.mp3";
  public static final String ACTION_STOP = "com.selvoto.prayer.STOP_AZAN";
  /**
   * Holds the current player, or null when nothing is playing.
   */
  private MediaPlayer mediaPlayer;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action comes from the notification's Stop button built in buildNotification.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopPlayback();
      stopSelf();
      return START_NOT_STICKY;
    }

    String title = intent == null ? "SelvoTo Azan" : intent.getStringExtra("title");
    if (title == null || title.length() == 0) {
      title = "SelvoTo Azan";
    }
    double requestedVolume = intent == null ? 0.82d : intent.getDoubleExtra("volume", 0.82d);
    String audioUrl = intent == null ? "" : intent.getStringExtra("audioUrl");

    // On API 26+ the channel must exist before the notification is posted, and startForeground has
    // to follow a startForegroundService call quickly.
    createNotificationChannel();
    Notification notification = buildNotification(title);
    startForegroundWithType(notification);
    // Clamps to 0.2–1.0, so 1.5 becomes 1.0, 0.05 becomes 0.2, and the default 0.82 is kept.
    float volume = (float) Math.max(0.2d, Math.min(1d, requestedVolume));
    playAzan(volume, audioUrl);
    return START_NOT_STICKY;
  }

  private void playAzan(float volume, String audioUrl) {
    // Releasing first means a second start during playback restarts the azan rather than layering
    // two players.
    releasePlayer();
    try {
      mediaPlayer = new MediaPlayer();
      if (audioUrl != null && audioUrl.startsWith("http")) {
        mediaPlayer.setDataSource(audioUrl);
      } else {
        setAzanAssetSource(mediaPlayer, azanAssetPath(audioUrl));
      }
      // Alarm usage sends the sound through the alarm stream, and the attributes are set before
      // preparing.
      mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build());
      mediaPlayer.setVolume(volume, volume);
      // Keeps the CPU awake while the audio plays with the screen off.
      mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      mediaPlayer.setOnCompletionListener((MediaPlayer player) -> {
        stopPlayback();
        stopSelf();
      });
      mediaPlayer.setOnErrorListener((MediaPlayer player, int what, int extra) -> {
        stopPlayback();
        stopSelf();
        return true;
      });
      // Async preparation keeps a network fetch off the main thread, and playback begins only once
      // it is ready.
      mediaPlayer.setOnPreparedListener(MediaPlayer::start);
      mediaPlayer.prepareAsync();
    } catch (IOException | IllegalStateException ignored) {
      stopPlayback();
      stopSelf();
    }
  }

  private String azanAssetPath(String audioUrl) {
    if (audioUrl != null && audioUrl.startsWith("asset://")) {
      String fileName = audioUrl.substring("asset://".length());
      if (fileName.matches("[A-Za-z0-9_.-]+")) {
        return "public/audio/" + fileName;
      }
    }
    return DEFAULT_AZAN_ASSET;
  }

  private void setAzanAssetSource(MediaPlayer player, String assetPath) throws IOException {
    AssetFileDescriptor assetFile = null;
    try {
      assetFile = getAssets().openFd(assetPath);
      player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
    } catch (FileNotFoundException ignored) {
      // Compressed assets cannot be opened as a descriptor; play a cached copy instead.
      player.reset();
      File cacheFile = copyAzanToCache(assetPath);
      player.setDataSource(cacheFile.getAbsolutePath());
    } finally {
      // The descriptor is closed on both the success and the fallback path.
      if (assetFile != null) assetFile.close();
    }
  }

  private File copyAzanToCache(String assetPath) throws IOException {
    // The cache file is named after the last path segment, so
    // "public/audio/beautiful-azan-short.mp3" becomes "beautiful-azan-short.mp3", and any earlier
    // copy is overwritten.
    File output = new File(getCacheDir(), assetPath.substring(assetPath.lastIndexOf('/') + 1));
    try (InputStream input = getAssets().open(assetPath); OutputStream stream = new FileOutputStream(output)) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      // Only the bytes actually read are written, so the final partial 16 KiB chunk is copied
      // exactly.
      while ((read = input.read(buffer)) != -1) {
        stream.write(buffer, 0, read);
      }
    }
    return output;
  }

  private Notification buildNotification(String title) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request codes 1 and 2 keep the open and stop PendingIntents distinct, and FLAG_IMMUTABLE is
    // required from API 31.
    PendingIntent openPendingIntent = PendingIntent.getActivity(
        this,
        1,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Intent stopIntent = new Intent(this, AzanPlayerService.class);
    stopIntent.setAction(ACTION_STOP);
    PendingIntent stopPendingIntent = PendingIntent.getService(
        this,
        2,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // The channel-aware builder exists only from API 26.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL_ID)
        : new Notification.Builder(this);

    return builder
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(title)
        .setContentText("SelvoTo is playing the call to prayer")
        .setContentIntent(openPendingIntent)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_ALARM)
        .setPriority(Notification.PRIORITY_HIGH)
        .addAction(0, "Stop", stopPendingIntent)
        .build();
  }

  private void startForegroundWithType(Notification notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Azan playback",
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Keeps SelvoTo Azan playback audible and controllable");
    // The channel is silent so that its own sound does not compete with the azan audio.
    channel.setSound(null, null);
    channel.enableVibration(false);
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.createNotificationChannel(channel);
  }

  private void stopPlayback() {
    releasePlayer();
    // Passing true also removes the foreground notification.
    stopForeground(true);
  }

  private void releasePlayer() {
    if (mediaPlayer == null) return;
    // Errors from release are swallowed so that the field is still cleared to null.
    try {
      mediaPlayer.release();
    } catch (IllegalStateException ignored) {
    }
    mediaPlayer = null;
  }

  @Override
  public void onDestroy() {
    // Covers the system destroying the service before playback has finished.
    releasePlayer();
    super.onDestroy();
  }
}
