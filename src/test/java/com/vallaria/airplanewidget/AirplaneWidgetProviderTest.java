/*
 * Robolectric tests that drive the airplane-mode widget end to end: the HomeScreen shadow of
 * AppWidgetManager plays the home screen by placing and removing widgets, and runServices plays
 * Android by idling the main looper and running each queued service start. Tests place a widget,
 * tap its ImageView or send broadcasts. They then read back the drawable shown, the airplane-mode
 * setting, vibration time, registered MyBroadcastReceivers and SharedPreferences flags. Each
 * helper that changes state calls runServices before returning, so services and broadcasts finish
 * before the assertions.
 */
package com.vallaria.airplanewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirplaneWidgetProviderTest.HomeScreen.class)
public class AirplaneWidgetProviderTest {

	/** The home screen's part: an update for the provider reaches each of its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Routes an update addressed to the provider to the id-based overload, using the ids
		 * getAppWidgetIds returns for it, so getViewFor sees the new views for every placed
		 * widget.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/** Takes the widget off the home screen, then tells its provider as Android does. */
		void remove(int widgetId) {
			// Fetched first, while the widget id is still registered.
			AppWidgetProvider provider = getAppWidgetProviderFor(widgetId);
			// Drops the entry from the shadow's private widgetInfos map, so the provider's ids no
			// longer include this widget by the time it handles ACTION_APPWIDGET_DELETED.
			ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(widgetId);
			provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name: a controller is created on a class's first start and reused for
	 * later starts in the same test.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final SharedPreferences prefs = app.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
	private HomeScreen home;

	@Before
	public void setUp() {
		// The HomeScreen shadow that the @Config annotation installs.
		home = Shadow.extract(AppWidgetManager.getInstance(app));
	}

	/** Android's part: each started service runs in its one running instance, and broadcasts are delivered. */
	private void runServices() throws Exception {
		// Delivers pending broadcasts and posted work first, since these may start services.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the started-service queue, idling the looper after each start so that anything
		// the service posts or broadcasts can queue further starts; the loop ends once the queue
		// is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name))
				running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			// Each start reaches the one instance as startCommand with flags 0 and startId 0.
			running.get(name).withIntent(intent).startCommand(0, 0);
		}
	}

	private int placeWidget() throws Exception {
		// Placing the widget lets the provider run its first update; runServices finishes any
		// services it starts.
		int widgetId = home.createWidget(AirplaneWidgetProvider.class, R.layout.airplanewidget_layout);
		runServices();
		return widgetId;
	}

	private ImageView button(int widgetId) {
		return home.getViewFor(widgetId).findViewById(R.id.ImageView01);
	}

	private int shownIcon(int widgetId) {
		// The resource id the shown drawable was loaded from, compared against R.drawable
		// constants.
		return shadowOf(button(widgetId).getDrawable()).getCreatedFromResId();
	}

	private void tap(int widgetId) throws Exception {
		button(widgetId).performClick();
		runServices();
	}

	private int airplaneMode() {
		// A default of -1 tells an unset value apart from 0 and 1.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
	}

	private long buzz() {
		// Total vibration time the shadow recorded; 0 when nothing vibrated.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** The registered MyBroadcastReceivers; the manifest's provider is registered beside them. */
	private List<ShadowApplication.Wrapper> receivers() {
		// Filtered because getRegisteredReceivers also lists the provider from the manifest.
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.broadcastReceiver instanceof MyBroadcastReceiver).collect(Collectors.toList());
	}

	@Test
	public void placingTheWidgetShowsTheModeAndListens() throws Exception {
		int widgetId = placeWidget();

		assertEquals(R.drawable.airplanewidgetoff, shownIcon(widgetId));
		assertEquals(1, receivers().size());
		IntentFilter filter = receivers().get(0).intentFilter;
		assertTrue(filter.hasAction(Intent.ACTION_SCREEN_ON) && filter.hasAction(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		// The default is true, so false shows that the code stored false.
		assertFalse(prefs.getBoolean(Definitions.INITIAL_UPDATE, true));
	}

	@Test
	public void tappingBuzzesAndTogglesAirplaneMode() throws Exception {
		// Haptic feedback is switched on, so the tap is expected to vibrate; the test without this
		// setting expects 0.
		Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		int widgetId = placeWidget();

		tap(widgetId);
		assertEquals(AirplaneWidgetProvider.VIBRATE_TIME, buzz());
		assertEquals(1, airplaneMode());
		assertEquals(R.drawable.airplanewidgeton, shownIcon(widgetId));
		// Registering a null receiver returns the matching sticky broadcast, whose "state" extra
		// must now be true.
		assertTrue(app.registerReceiver(null, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)).getBooleanExtra("state", false));

		tap(widgetId);
		assertEquals(0, airplaneMode());
		assertEquals(R.drawable.airplanewidgetoff, shownIcon(widgetId));
		assertFalse(app.registerReceiver(null, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)).getBooleanExtra("state", true));
	}

	@Test
	public void theLibUpdateServiceBroadcastsTheNewMode() throws Exception {
		// Set before the lib UpdateService is started directly, outside runServices.
		prefs.edit().putBoolean(Definitions.IS_USER_CMD, true).commit();
		Robolectric.buildService(com.vallaria.airplanewidgetlib.UpdateService.class).create().startCommand(0, 0);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, airplaneMode());
		// Checks the most recent broadcast sent.
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra("state", false));
	}

	@Test
	public void withoutTheHapticSettingATapTogglesWithoutBuzz() throws Exception {
		int widgetId = placeWidget();

		tap(widgetId);
		assertEquals(0, buzz());
		assertEquals(1, airplaneMode());
		assertEquals(R.drawable.airplanewidgeton, shownIcon(widgetId));
	}

	@Test
	public void theIconFollowsBroadcastsOfModeChangeAndScreenOn() throws Exception {
		int widgetId = placeWidget();

		// The setting changes before the broadcast, since the icon is expected to follow the
		// setting.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		runServices();
		assertEquals(R.drawable.airplanewidgeton, shownIcon(widgetId));

		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		runServices();
		assertEquals(R.drawable.airplanewidgetoff, shownIcon(widgetId));
		// Still one receiver after screen-on, and REGISTER_RECEIVERS (default true) reads false.
		assertEquals(1, receivers().size());
		assertFalse(prefs.getBoolean(Definitions.REGISTER_RECEIVERS, true));
	}

	@Test
	public void anotherBroadcastStartsNothing() throws Exception {
		// Called directly with an action the receiver does not act on.
		new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void removingTheLastWidgetStopsListening() throws Exception {
		int widgetId = placeWidget();

		home.remove(widgetId);
		runServices();
		assertEquals(0, receivers().size());
		// SHUTDOWN_RECEIVER defaults to true, so false shows that the code stored false.
		assertFalse(prefs.getBoolean(Definitions.SHUTDOWN_RECEIVER, true));
	}

	@Test
	public void removingOneOfTwoWidgetsKeepsListening() throws Exception {
		placeWidget();
		int widgetId = placeWidget();

		home.remove(widgetId);
		// With one widget left, removal starts no service and the receiver stays registered.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, receivers().size());
	}
}
