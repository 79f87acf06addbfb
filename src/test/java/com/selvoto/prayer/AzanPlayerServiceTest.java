/*
 * Drives AzanPlayerService through Robolectric's ServiceController to check its foreground
 * notification, volume clamping, choice of audio source and teardown. A create listener stores the
 * shadow of each MediaPlayer the service makes in the player field, so each assertion reads the
 * most recently created player. The media info provider lets any data source prepare, with a
 * duration of 3000 ms and no preparation delay.
 */
package com.selvoto.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AzanPlayerServiceTest {
  private ShadowMediaPlayer player;

  @Before
  public void acceptAnySource() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> player = shadow);
  }

  /**
   * Builds, creates and starts the service with start id 1. The intent has no action, and its
   * title, volume and audioUrl extras are the inputs each test varies.
   */
  private ServiceController<AzanPlayerService> play(double volume, String audioUrl) {
    Intent intent = new Intent().putExtra("title", "Fajr").putExtra("volume", volume).putExtra("audioUrl", audioUrl);
    return Robolectric.buildService(AzanPlayerService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void playsInForegroundWithTitleAndStopAction() {
    AzanPlayerService service = play(0.5, "asset://beautiful-azan-short.mp3").get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Fajr", shadowOf(notification).getContentTitle());
    assertEquals("Stop", notification.actions[0].title);
    Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    assertEquals(AzanPlayerService.ACTION_STOP, stop.getAction());
    // A left volume of 0.5 shows that an in-range volume extra is applied unchanged.
    assertEquals(0.5f, player.getLeftVolume(), 0);
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
  }

  @Test
  public void volumeIsClampedToItsBounds() {
    // The test expects 1.5 to be cut to 1 and 0.05 to be raised to 0.2, so the accepted range is
    // 0.2 to 1; the right channel is read on the second call so both channels are covered.
    play(1.5, null);
    assertEquals(1f, player.getLeftVolume(), 0);
    play(0.05, null);
    assertEquals(0.2f, player.getRightVolume(), 0);
  }

  @Test
  public void badAssetNamesFallBackToDefaultAndHttpIsStreamed() {
    // A path escape, a nested path, an empty string and null must all still start playback and
    // keep the service running. A well-formed name with no matching asset instead makes the
    // service stop itself.
    for (String audioUrl : new String[] {"asset://../x.mp3", "asset://a/b.mp3", "", null}) {
      AzanPlayerService service = play(0.82, audioUrl).get();
      assertEquals(audioUrl, ShadowMediaPlayer.State.STARTED, player.getState());
      assertFalse(audioUrl, shadowOf(service).isStoppedBySelf());
    }
    assertTrue(shadowOf(play(0.82, "asset://missing.mp3").get()).isStoppedBySelf());
    // An https source is expected to reach MediaPlayer as the URL itself.
    play(0.82, "https://example.com/azan.mp3");
    assertEquals(DataSource.toDataSource("https://example.com/azan.mp3"), player.getDataSource());
  }

  @Test
  public void stopActionAndCompletionReleasePlayerAndStopService() {
    ServiceController<AzanPlayerService> controller = play(0.82, null);
    // Sends ACTION_STOP to the same running instance as start id 2. The player must reach END,
    // which is the released state, and the service must stop itself and leave the foreground.
    controller.withIntent(new Intent(AzanPlayerService.ACTION_STOP)).startCommand(0, 2);
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertTrue(shadowOf(controller.get()).isForegroundStopped());

    AzanPlayerService service = play(0.82, null).get();
    // Completion of playback alone must also release the player and stop the service.
    player.invokeCompletionListener();
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
