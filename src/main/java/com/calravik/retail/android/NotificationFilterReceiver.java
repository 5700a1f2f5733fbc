package com.calravik.retail.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A convenient base class for NotificationFilter. You can extend this if you just want to override
 * the filterNotifications method from the NotificationFilter interface.
 */
public abstract class NotificationFilterReceiver extends IntentService
												 implements NotificationFilter {

	/**
	 * Produces the test ids; nextInt(Integer.MAX_VALUE) keeps them non-negative.
	 */
	private static final Random random = new Random();

	/**
	 * Results of test filter runs, keyed by test id. Only accessed under lock, and entries are
	 * never removed here.
	 */
	private static final Map<String, List<FilterableNotification>> testedNotifications = new HashMap<String, List<FilterableNotification>>(0);
	private static final Object lock = new Object();

	public NotificationFilterReceiver() {
		super("NotificationFilterReceiver");
	}

	private Context context = this;
	
	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			// Intents that are not filter requests are ignored.
			if (!NotificationFilterUtil.isNotificationFilterIntent(intent)) {
				(new Object[1])[0] = intent.getAction();
				return;
			}

			NotificationFilterUtil.Batch batch = NotificationFilterUtil.getBatch(intent, context);
			List<FilterableNotification> filteredNotifications = filterNotifications(batch.getNotifications());
			batch.sendNotifications(filteredNotifications);
		}
		catch (Exception e) {
			PlotLogger.error(context, "Unhandled exception in onHandleIntent", e);
		}
	}

	/**
	 * Wakes every thread blocked in getTestedNotificationsForIntent so it can recheck the map.
	 */
	static void putTestedNotifications(String testId, List<FilterableNotification> notifications) {
		synchronized (lock) {
			testedNotifications.put(testId, notifications);
			lock.notifyAll();
		}
	}
	
	public static Intent createTestFilterIntent(List<FilterableNotification> list) {
		Intent i = new Intent();
		i.setAction("com.calravik.retail.android.plot.FilterNotifications");
		// Copied into an ArrayList because putParcelableArrayListExtra only accepts that type.
		ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>(list.size());
		for (FilterableNotification fn : list) {
			notifications.add(fn);
		}
		
		// Two intents can draw the same id, and they would then share one map entry.
		i.putExtra("testId", Integer.toString(random.nextInt(Integer.MAX_VALUE)));
		i.putParcelableArrayListExtra("notifications", notifications);
	
		return i;
	}
	
	/**
	 * Waits at most about three seconds (three 1000 ms waits) for a result. Returns null if
	 * interrupted or if nothing has arrived.
	 */
	public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
		List<FilterableNotification> l = null;
		synchronized (lock) {
			for (int i = 0; i < 3; i++) {
				l = testedNotifications.get(intent.getStringExtra("testId"));
				if (l != null) {
					return l;
				}
				try {
					lock.wait(1000);
				}
				catch (InterruptedException e) {
					return null;
				}
			}
			// One last look after the third wait has timed out.
			l = testedNotifications.get(intent.getStringExtra("testId"));
		}
		return l;
	}

	/**
	 * This method is called when a FilterNotifications intent arrives. Use it to define your
	 * custom logic for filtering notifications. Return the list of notifications that you want to
	 * show to the user. If you want to show none at all just return an empty list.
	 */
	@Override
	public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> unfilteredNotifications);
}
