/*
 * Robolectric tests for the race calendar: the calendar screen, push-driven updates through
 * FcmService, CalendarUpdateReceiver alarms and CalendarJobIntentService, and the reminder alarm.
 * Each test writes calendar.xml into the app's private files and sets F1Reader.calendarLastUpdate
 * to 0. It then drives the app and reads back the file, the views or the shadow AlarmManager.
 * Network behaviour is shaped by swapping the default ProxySelector for either one that blocks
 * until a latch opens or one that routes every request to a local socket answering 503. Each swap
 * is undone in a finally block.
 */
package org.telvonia.f1readerapp;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTest {

	/** Calendar screen: an older downloaded copy is replaced by the server's newer season, which it then shows. */
	@Test
	public void showsSeasonUpdatedFromServer() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		String served = Utils.loadFromNetwork("https://racing-app.example/freerss/xml");
		// The stored copy is the served calendar cut just before the Bahrain item and closed again
		// with </cal>. It is a shorter form of the same file.
		write(served.substring(0, served.indexOf("<item><event>Bahrain")) + "</cal>");
		F1Reader.calendarLastUpdate = 0;
		// The update's download waits until the old copy is on screen, as on a real network.
		CountDownLatch shown = new CountDownLatch(1);
		ProxySelector normal = ProxySelector.getDefault();
		// The replacement selector is asked for a route when a URL connection opens, so the
		// download stalls in select until the latch is released. That way setup() returns with the
		// stored copy on screen. The finally then opens the latch and restores the selector, even
		// if setup throws.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				try {
					shown.await();
				} catch (InterruptedException ignored) {
				}
				return List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		ActivityController<CalendarActivity> screen;
		try {
			screen = Robolectric.buildActivity(CalendarActivity.class).setup();
		} finally {
			shown.countDown();
			ProxySelector.setDefault(normal);
		}
		// The toast marks the end of the update. The file now equals the served text exactly, and
		// the stored calendar version is 3.
		Wait.until(() -> "Calendar Updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(served, read());
		assertEquals(3, app.getCalendarVersion());
		CalendarActivity a = screen.get();

		assertEquals("Calendar 2026", text(a, R.id.calendarHeader));
		assertEquals("Qatari GP - Practice 1:", text(a, R.id.nextEvent));
		// The timer may be padded with leading spaces, and days, hours, minutes and seconds appear
		// as separate groups.
		assertTrue(text(a, R.id.timer), text(a, R.id.timer).matches(" *\\d+days +\\d+h +\\d+m +\\d+s"));
		ListView list = a.findViewById(R.id.calendarList);
		// Of the 40 rows, row 29 shows Finished and row 30 shows Next, matching the session named
		// in nextEvent.
		assertEquals(40, list.getAdapter().getCount());
		View race = row(list, 29);
		assertEquals("Abu Dhabi GP|Race|Finished|" + R.drawable.flag_uae, describe(race));
		assertEquals("Qatari GP|Practice 1|Next|" + R.drawable.flag_qatar, describe(row(list, 30)));

		// leaving the screen stops its countdown
		String left = text(a, R.id.timer);
		screen.pause().stop().destroy();
		NewsExtrasTest.idle(3000);
		// After NewsExtrasTest.idle(3000) on a destroyed screen, the timer text is unchanged,
		// which shows its updates stopped.
		assertEquals(left, text(a, R.id.timer));
	}

	/** Not newer on the server: the copy is kept; a running session is Live; an unknown geo gets flag_italy. */
	@Test
	public void keepsCopyShowsLiveAndFallbackFlag() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		// With version 3 already stored, the server's calendar is not newer and the copy must stay
		// as written.
		app.setCalendarVersion(3);
		// Timestamps are Unix seconds around now: a race 90 days past, a qualifying that began
		// 1800 s (30 minutes) ago, and a race one day ahead.
		long now = System.currentTimeMillis() / 1000;
		String copy = "<cal>" + item("Monaco GP", "Race", now - 90 * 86400, "1/1/2026", "")
			+ item("Atlantis GP", "Qualifying", now - 1800, "2/2/2026", "atlantis")
			+ item("Atlantis GP", "Race", now + 86400, "2/1/2026", "atlantis") + "</cal>";
		write(copy);
		F1Reader.calendarLastUpdate = 0;
		CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		settle(); // the version check is done
		ListView list = a.findViewById(R.id.calendarList);
		assertEquals(copy, read());
		assertEquals("Atlantis GP - Qualifying:", text(a, R.id.nextEvent));
		// A session that began 30 minutes earlier counts as running, so the timer reads Live
		// instead of counting down.
		assertEquals("Qualifying is Live", text(a, R.id.timer));
		assertEquals("Monaco GP|Race|Finished|" + R.drawable.flag_monaco, describe(row(list, 0)));
		assertEquals("Atlantis GP|Qualifying|Live|" + R.drawable.flag_italy, describe(row(list, 1)));
	}

	/** A push updateCal with a span arms CalendarUpdateReceiver; the job downloads the calendar and re-arms the reminder. */
	@Test
	public void pushWithSpanUpdatesThroughJob() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		staleCopyWithReminder(app);
		// With span "60", the update alarm must fall within 65000 ms, which is 60 s plus a 5 s
		// margin.
		push("60", "3");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm update = updateAlarm(alarms);
		long now = System.currentTimeMillis();
		assertTrue(update.triggerAtTime > now && update.triggerAtTime <= now + 65000);
		// Firing the alarm runs CalendarUpdateReceiver, which is expected to enqueue work under
		// CalendarJobIntentService.JOB_ID.
		alarms.fireAlarm(update);
		Wait.until(() -> ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(CalendarJobIntentService.JOB_ID) != null);

		Intent work = shadowOf(update.operation).getSavedIntent();
		String served = Utils.loadFromNetwork("http://feeds.example/freerss/xml");
		// The test runs the job itself, handing onHandleWork the intent saved in the alarm's
		// PendingIntent.
		Robolectric.buildService(CalendarJobIntentService.class).create().get().onHandleWork(work);
		// the job's work is done when it returns
		assertEquals(served, read());
		// The reminder is armed five minutes before the corrected race: (1799596800 - 300) s ×
		// 1000 = 1799596500000 ms.
		assertEquals((1799596800L - 5 * 60) * 1000, reminderAt(alarms));
	}

	/** updateCal without a span downloads at once in FcmService; when the server can't be reached, both paths retry. */
	@Test
	public void pushWithoutSpanUpdatesAndFailuresRetry() throws Exception {
		F1Reader app = (F1Reader) RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		staleCopyWithReminder(app);
		push("0", "3");
		String served = Utils.loadFromNetwork("http://newsapp.example/freerss/xml");
		// Span "0" makes FcmService download at once. The file and the re-armed reminder are
		// polled because the work ends after push returns.
		Wait.until(() -> served.equals(read()));
		Wait.until(() -> reminderAt(alarms) == (1799596800L - 5 * 60) * 1000);
		// A successful download leaves no update alarm behind.
		assertNull(updateAlarm(alarms));

		withOutage(() -> {
			push("0", "3");
			Wait.until(() -> updateAlarm(alarms) != null);
			// During the outage, the push with retry 3 fails and arms an update alarm whose intent
			// carries retry "2", one less.
			assertEquals("2", shadowOf(updateAlarm(alarms).operation).getSavedIntent().getStringExtra("retry"));
			Intent work = shadowOf(updateAlarm(alarms).operation).getSavedIntent();
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(updateAlarm(alarms).operation);
			long before = System.currentTimeMillis();
			Robolectric.buildService(CalendarJobIntentService.class).create().get().onHandleWork(work);
			Wait.until(() -> updateAlarm(alarms) != null);
			assertEquals("1", shadowOf(updateAlarm(alarms).operation).getSavedIntent().getStringExtra("retry"));
			// The job, given retry 2, fails again and re-arms with retry "1", due less than 10 s
			// after it started.
			assertTrue(updateAlarm(alarms).triggerAtTime - before < 10000);
		});
		// The failed attempts left the earlier download in the file untouched.
		assertEquals(served, read());
	}

	// ---- helpers

	/** Waits until the app's background tasks are done and their results delivered. */
	static void settle() throws InterruptedException {
		// AsyncTask's shared pool is settled only when nothing runs and nothing is queued. Idling
		// the main looper afterwards delivers results posted in the meantime.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Wait.until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A downloaded copy where the Qatari GP race is a day early, with its reminder armed. */
	static void staleCopyWithReminder(F1Reader app) throws IOException {
		// The race sits 86400 s, one day, before the served time 1799596800, so a successful
		// update must move both the copy and the reminder.
		write("<cal>" + item("Qatari GP", "Race", 1799596800L - 86400, "985/1/2026", "qatar") + "</cal>");
		app.addAlarm("985/1/2026", true);
		app.setNextReminder(null, true);
	}

	static void push(String span, String retry) {
		// Builds the data FcmService reads from a RemoteMessage: the updateCal type, the span as a
		// string (a span of "60" led to an alarm within 65 s) and the retry count. appVersion is
		// fixed.
		Bundle b = new Bundle();
		b.putString("type", "updateCal");
		b.putString("action", "calendar");
		b.putString("updateSpan", span);
		b.putString("appVersion", "197");
		b.putString("retry", retry);
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(b));
	}

	static ShadowAlarmManager.ScheduledAlarm updateAlarm(ShadowAlarmManager alarms) {
		// Returns the first alarm whose PendingIntent targets CalendarUpdateReceiver, or null.
		// Matching by class name keeps reminder alarms out.
		for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
			if (CalendarUpdateReceiver.class.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName()))
				return s;
		return null;
	}

	/** When the armed reminder fires (ms), or -1. */
	static long reminderAt(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
			if (AlarmReceiver.class.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName()))
				return s.triggerAtTime;
		return -1;
	}

	static String item(String event, String session, long ts, String url, String geo) {
		// ts is written as given, so callers pass Unix seconds.
		return "<item><event>" + event + "</event><session>" + session + "</session><timestamp>" + ts + "</timestamp><url>" + url
			+ "</url><geo>" + geo + "</geo></item>";
	}

	static void write(String calendar) throws IOException {
		// Overwrites calendar.xml in private storage as UTF-8, the file that read() compares
		// against.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("calendar.xml", Context.MODE_PRIVATE)) {
			out.write(calendar.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read() {
		try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("calendar.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Returns null when the file is missing, so a missing copy fails an equality check
			// instead of throwing.
			return null;
		}
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		// getView with a null convertView inflates a fresh row on every call, independent of what
		// the ListView shows.
		return list.getAdapter().getView(position, null, list);
	}

	/** A calendar row as the user sees it: event|session|status (when shown)|flag drawable. */
	static String describe(View row) {
		// The status part is empty when its view is not VISIBLE, so hidden text never appears. The
		// flag is the resource id Robolectric recorded for the drawable.
		TextView status = row.findViewById(R.id.eventStatus);
		return ((TextView) row.findViewById(R.id.eventName)).getText() + "|" + ((TextView) row.findViewById(R.id.eventSession)).getText() + "|"
			+ (status.getVisibility() == View.VISIBLE ? status.getText() : "") + "|"
			+ shadowOf(((ImageView) row.findViewById(R.id.eventImage)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Lets the body throw checked exceptions, which Runnable cannot.
	 */
	interface Body {
		void run() throws Exception;
	}

	/** Runs body while every http(s) request goes to a proxy that answers 503 (the servers can't be reached). */
	static void withOutage(Body body) throws Exception {
		ProxySelector normal = ProxySelector.getDefault();
		// Port 0 picks a free port. The thread reads up to 4096 bytes of each request and replies
		// 503 with an empty body. It returns once accept fails after the socket closes at the end
		// of the try.
		try (ServerSocket down = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				while (true) {
					try (Socket s = down.accept(); OutputStream out = s.getOutputStream()) {
						s.getInputStream().read(new byte[4096]);
						out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					} catch (IOException e) {
						return;
					}
				}
			});
			// Being a daemon, the thread cannot keep the JVM alive.
			t.setDaemon(true);
			t.start();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					// Every URI goes to the local proxy. For https, the proxy CONNECT request also
					// gets the 503, so those requests fail too.
					return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", down.getLocalPort())));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				}
			});
			body.run();
		} finally {
			// Runs after the try has closed the server socket, whether the body returned or threw.
			ProxySelector.setDefault(normal);
		}
	}
}
