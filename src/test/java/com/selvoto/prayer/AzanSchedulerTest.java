/*
 * Checks how AzanScheduler stores events in shared preferences and which alarm it arms. Past and
 * untimed events are skipped, the earliest future event wins, ties go to the earlier list entry,
 * and an empty list leaves nothing armed. The schedule helper saves and then arms, in the same
 * order as the plugin's scheduleAzanEvents.
 */
package com.selvoto.prayer;

import static com.selvoto.prayer.SelvoToNativePluginTest.alarm;
import static com.selvoto.prayer.SelvoToNativePluginTest.armedId;
import static com.selvoto.prayer.SelvoToNativePluginTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AzanSchedulerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final long soon = System.currentTimeMillis() + 60_000;

  private void schedule(String... events) throws Exception {
    AzanScheduler.saveEvents(context, new JSONArray("[" + String.join(",", events) + "]"));
    AzanScheduler.scheduleNext(context);
  }

  @Test
  public void onlyTheEarliestFutureEventIsArmedAndTiesKeepTheFirst() throws Exception {
    // One past event and one with no time field together give no alarm at all.
    schedule(event("past", System.currentTimeMillis() - 1000), "{\"id\":\"untimed\"}");
    assertNull(alarm(context));
    schedule(event("first", soon), event("second", soon));
    assertEquals("first", armedId(context));
  }

  @Test
  public void savingAnEmptyListCancelsTheArmedAlarm() throws Exception {
    schedule(event("a", soon));
    schedule();
    assertNull(alarm(context));
  }

  @Test
  public void corruptStoredJsonReadsAsEmpty() {
    // Writes unparsable text straight into the preference file and key that the scheduler reads;
    // readEvents is expected to give an empty array rather than throw.
    context.getSharedPreferences("selvoto_native", Context.MODE_PRIVATE).edit()
        .putString("azan_events_json", "{not json").commit();
    assertEquals(0, AzanScheduler.readEvents(context).length());
  }

  @Test
  public void onlyTheEventMatchingIdAndTimeIsDismissed() throws Exception {
    schedule(event("a", soon), event("a", soon + 1), event("b", soon));
    // Only the entry with both id a and time soon goes. The a at soon + 1 stays first and b stays
    // second, so the remaining order is kept.
    AzanScheduler.dismissEvent(context, "a", soon);
    JSONArray kept = AzanScheduler.readEvents(context);
    assertEquals(2, kept.length());
    assertEquals(soon + 1, kept.getJSONObject(0).getLong("time"));
    assertEquals("b", kept.getJSONObject(1).getString("id"));
  }
}
