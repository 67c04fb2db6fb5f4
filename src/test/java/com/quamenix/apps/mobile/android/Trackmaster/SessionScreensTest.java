/*
 * Drives the session screens as a user would, on a session stored by SessionFixture. It covers the
 * session list, the analysis map with lap and split navigation and playback, the laps and splits
 * lists, graph and G meter drawing, the edit screens, and every save and share export. Screens are
 * started from the intents that earlier screens fire, so each step also checks the action and
 * extras passed along. Drawing is checked with native graphics, by counting colours, comparing
 * bitmaps before and after zoom, or by the Recorder canvas that notes where paths, circles and
 * texts land. Exports run in the background and are followed with export and saved; saved renames
 * each file it checks, so the next search finds only the newest one.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;
import com.quamenix.apps.mobile.android.Trackmaster.overlay.LapDataOverlay;
import com.quamenix.apps.mobile.android.Trackmaster.views.GMeterDataView;
import com.quamenix.apps.mobile.android.Trackmaster.views.GraphData;
import com.quamenix.apps.mobile.android.Trackmaster.views.GraphDataView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Jobs 8 to 15 run from their screens on a stored session (see SessionFixture). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionScreensTest {

	/**
	 * Prefix of every action and extra key the app uses.
	 */
	static final String P = "com.quamenix.apps.mobile.android.Trackmaster.";

	static void click(int buttonId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// performClick returns true only if a click listener ran, so a button without one fails
		// here.
		assertTrue(dialog.findViewById(buttonId).performClick());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		// The adapter builds a new row view each time, with no recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	/** Draws the view and counts its distinct colours. */
	static int colours(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		java.util.Set<Integer> set = new java.util.HashSet<Integer>();
		// Every second pixel in both directions is sampled, so the count is a lower bound on the
		// colours drawn.
		for (int x = 0; x < bitmap.getWidth(); x += 2) {
			for (int y = 0; y < bitmap.getHeight(); y += 2) {
				set.add(bitmap.getPixel(x, y));
			}
		}
		return set.size();
	}

	/** A canvas on a bitmap that keeps the bounds of each non-empty path and the place of each circle and text. */
	static class Recorder extends Canvas {
		final java.util.List<RectF> paths = new ArrayList<RectF>();
		final java.util.List<PointF> circles = new ArrayList<PointF>();
		final java.util.Map<String, PointF> texts = new java.util.HashMap<String, PointF>();

		Recorder(View view) {
			// The bitmap takes the view's size, so the view must already be laid out.
			super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		}

		/** Draws the view on it. */
		Recorder of(View view) {
			view.draw(this);
			return this;
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			RectF bounds = new RectF();
			// Bounds are exact, and empty paths are left out, so only paths with content are
			// checked.
			path.computeBounds(bounds, true);
			if (!path.isEmpty()) {
				paths.add(bounds);
			}
			super.drawPath(path, paint);
		}

		@Override
		public void drawCircle(float x, float y, float radius, Paint paint) {
			circles.add(new PointF(x, y));
			super.drawCircle(x, y, radius, paint);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Texts are keyed by their string, so a repeated text keeps only its last position.
			texts.put(text, new PointF(x, y));
			super.drawText(text, x, y, paint);
		}
	}

	/** Every path the overlay draws stays within its lap's points (no stray line from the origin). */
	static void assertPathsWithin(MapView map, com.google.android.maps.Overlay overlay, Lap lap) {
		// The smallest x and y of the lap's points in screen pixels bound what the overlay may
		// draw on the left and top.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		for (int i = 0; i < lap.size(); i++) {
			Point p = map.getProjection().toPixels(lap.get(i).getLocation(), null);
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
		}
		Recorder drawn = new Recorder(map);
		// Drawing with shadow false onto the Recorder collects every path the overlay emits in its
		// normal pass.
		overlay.draw(drawn, map, false);
		for (RectF bounds : drawn.paths) {
			// One pixel of slack absorbs rounding; a line from (0, 0) would lie left of and above
			// the lap and fail. Only left and top are checked.
			assertTrue(bounds.toString(), bounds.left >= minX - 1 && bounds.top >= minY - 1);
		}
	}

	@Test
	public void sessionsListOpensDeletesAndImports() throws Exception {
		long first = store("Morning");
		store("Evening");
		// An empty .kmz file in the app directory is enough for the open dialog to list it.
		File kmz = new File(Constants.SYSTEM_TRACKMASTER_DIR, "old.kmz");
		kmz.getParentFile().mkdirs();
		kmz.createNewFile();
		Activity activity = start(new Intent(P + "SESSION_MANAGEMENT"));
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Morning was stored first, comes first in the list, and shows its three laps.
		assertEquals("Morning", text(row(list, 0), R.id.session_name));
		assertEquals("3", text(row(list, 0), R.id.session_laps));

		shadowOf(list).performItemClick(0);
		Intent open = started(activity);
		assertEquals(P + "SESSION_ANALYSIS", open.getAction());
		assertEquals(first, open.getLongExtra(P + "session_id", -1));

		// The delete button inside the row is pressed, then OK in the confirmation dialog.
		row(list, 0).findViewById(R.id.session_delete).performClick();
		click(R.id.dialog_ok_button);
		assertEquals(1, list.getAdapter().getCount());
		assertNull(load(first));
		// The session's lap rows go with it.
		assertEquals(0, count("lap", "session_id=?", Long.toString(first)));

		activity.findViewById(R.id.session_mgt_open_button).performClick();
		// Position 0 of the file dialog is old.kmz.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(0);
		Intent importIntent = started(activity);
		assertEquals(P + "IMPORT", importIntent.getAction());
		assertEquals(0, importIntent.getIntExtra("import", -1));
		assertEquals(kmz.getAbsolutePath(), importIntent.getData().getPath());

		activity.findViewById(R.id.session_mgt_delete_all_button).performClick();
		click(R.id.dialog_ok_button);
		// Delete all runs in the background, so the list and both tables are polled until all are
		// empty.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 0
				&& count("session", null) == 0 && count("data", null) == 0));
	}

	@Test
	public void analysisNavigatesLapsSplitsAndPlayback() throws Exception {
		long id = store("Track");
		SessionAnalysisActivity activity = start(intent("SESSION_ANALYSIS", id));
		MapView map = activity.findViewById(R.id.session_map);
		// The lap overlay is the map's first overlay, and for lap 1 it holds 3 items, one per
		// split.
		LapDataOverlay overlay = (LapDataOverlay) map.getOverlays().get(0);
		TextView lapNo = activity.findViewById(R.id.session_lap_no_value);
		assertEquals("1", lapNo.getText().toString());
		assertEquals(3, overlay.size());
		// More than three colours shows that more than a plain background was drawn on the map.
		assertTrue(colours(map) > 3);
		overlay.setDrawStartFlag(false);
		assertPathsWithin(map, overlay, overlay.getLap());
		overlay.setDrawStartFlag(true);

		activity.findViewById(R.id.session_next_lap).performClick();
		assertEquals("2", lapNo.getText().toString());
		assertEquals(2, overlay.getLap().getLapNo());
		// The left key steps back a lap, and the up key then selects the first split.
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("1", lapNo.getText().toString());
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(overlay.getLap().getSplits().get(0).getEndLocation(), overlay.getSelectedSplit().getEndLocation());

		// a tap on the second split's item selects it and shows its bubble
		Point p = map.getProjection().toPixels(overlay.getItem(1).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		// A press and a release 50 ms later at the same pixel make a tap on the item.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		assertEquals(overlay.getLap().getSplits().get(1).getEndLocation(), overlay.getSelectedSplit().getEndLocation());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.split_data_toast).getVisibility());

		// play three steps (the play delay is the mean of the first nine gaps: 1088 ms; a second
		// tap on play changes nothing), pause, back two
		activity.findViewById(R.id.playButton).performClick();
		activity.findViewById(R.id.playButton).performClick();
		// Three waits of one play delay step playback from point 0 to 3: with lap 1's 1000 ms gaps
		// that is 3000 ms elapsed, at speed(0, 3) = 23 m/s.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1088));
		}
		assertEquals(3, overlay.getDataPointIndex());
		assertEquals(FormatUtil.getTimerFormat().format(new Date(3000)), text(activity.getWindow().getDecorView(), R.id.session_elapsed_time_value));
		assertEquals(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(activity, speed(0, 3))),
				text(activity.getWindow().getDecorView(), R.id.session_speed_value));
		activity.findViewById(R.id.pauseButton).performClick();
		// Pausing releases the wake lock that playback held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Three seconds of idle time after the pause show that no timer is left running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(3, overlay.getDataPointIndex());
		activity.findViewById(R.id.backButton).performClick();
		// Back plays in reverse from point 3, and two delays bring the index to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1088));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1088));
		activity.findViewById(R.id.pauseButton).performClick();
		assertEquals(1, overlay.getDataPointIndex());
		activity.findViewById(R.id.resetButton).performClick();
		assertEquals(0, overlay.getDataPointIndex());
		// The next lap after a reset shows lap 2's point 0, with time zero and speed(1, 0) = 25
		// m/s.
		activity.findViewById(R.id.session_next_lap).performClick();
		assertEquals(FormatUtil.getTimerFormat().format(new Date(0)), text(activity.getWindow().getDecorView(), R.id.session_elapsed_time_value));
		assertEquals(FormatUtil.getDigitalSpeedFormat().format(ConversionUtil.convertToSpeed(activity, speed(1, 0))),
				text(activity.getWindow().getDecorView(), R.id.session_speed_value));

		// The map opens in satellite mode, and the button switches it off.
		assertTrue(map.isSatellite());
		activity.findViewById(R.id.session_satellite_button).performClick();
		assertFalse(map.isSatellite());

		// a touch on the trace between points 1 and 2, in window coordinates, moves playback to 2
		Point a = map.getProjection().toPixels(overlay.getLap().get(1).getLocation(), null);
		Point b = map.getProjection().toPixels(overlay.getLap().get(2).getLocation(), null);
		int[] origin = new int[2];
		// The map's offset in the window is added because the touch goes to the activity, which
		// takes window coordinates.
		map.getLocationInWindow(origin);
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				origin[0] + (a.x + b.x) / 2, origin[1] + (a.y + b.y) / 2, 0));
		// The touch lands halfway along the segment from point 1 to point 2, and playback moves to
		// point 2, the segment's end.
		assertEquals(2, overlay.getDataPointIndex());
	}

	@Test
	public void splitKeysOnALapWithoutSplits() throws Exception {
		long id = store("No markers");
		android.database.sqlite.SQLiteDatabase db = db();
		// Clearing split ids above 1 leaves only point 0's marker, and the overlay then has no
		// split items.
		db.execSQL("UPDATE data SET split_id = -1 WHERE split_id > 1");
		db.close();
		SessionAnalysisActivity activity = start(intent("SESSION_ANALYSIS", id));
		LapDataOverlay overlay = (LapDataOverlay) ((MapView) activity.findViewById(R.id.session_map)).getOverlays().get(0);
		assertEquals(0, overlay.size());
		for (int key : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
			// Both keys still report the event as handled, even with nothing to select.
			assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		}
		assertNull(overlay.getSelectedSplit());
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.split_data_toast).getVisibility());
	}

	@Test
	public void lapsListMarksBestAndOpensLap() throws Exception {
		long id = store("Laps");
		SessionAnalysisActivity analysis = start(intent("SESSION_ANALYSIS", id));
		analysis.findViewById(R.id.session_laps_button).performClick();
		Activity laps = start(started(analysis));
		ListView list = laps.findViewById(android.R.id.list);
		// Three laps plus the theoretical T row and the rolling R row.
		assertEquals(5, list.getAdapter().getCount());
		String[] names = {"1", "2", "3", "T", "R"};
		long[] times = {11800, 10500, 11200, 9600, 10200};
		for (int i = 0; i < 5; i++) {
			View row = row(list, i);
			assertEquals(names[i], text(row, R.id.lap_no));
			assertEquals(FormatUtil.getTimerFormat().format(new Date(times[i])), text(row, R.id.lap_time));
			// Rows 1 (the best lap), 3 and 4 carry a colour filter; laps 1 and 3 don't.
			assertEquals(i != 0 && i != 2, row.getBackground().getColorFilter() != null);
		}
		// Lap 2's top speed is its point 11, speed(1, 11) = 36 m/s, shown in the display unit.
		assertEquals(FormatUtil.getSpeedFormat().format(ConversionUtil.convertToSpeed(laps, speed(1, 11))),
				text(row(list, 1), R.id.top_speed));

		shadowOf(list).performItemClick(2);
		Intent open = started(laps);
		assertEquals(P + "SESSION_ANALYSIS", open.getAction());
		// The lap index is zero-based, so row 2 opens lap 3.
		assertEquals(2, open.getIntExtra(P + "lap_index", -1));
		SessionAnalysisActivity lap3 = start(open);
		assertEquals("3", text(lap3.getWindow().getDecorView(), R.id.session_lap_no_value));
	}

	@Test
	public void splitsListFlingsBetweenLapsAndOpensSplit() throws Exception {
		long id = store("Splits");
		SessionAnalysisActivity analysis = start(intent("SESSION_ANALYSIS", id));
		analysis.findViewById(R.id.session_splits_button).performClick();
		Activity splits = start(started(analysis));
		ListView list = splits.findViewById(android.R.id.list);
		// The list starts on lap 1 with one row per split.
		assertEquals(3, list.getAdapter().getCount());
		// the splits run from marker to marker and add up to the lap's 11800
		long[] lap1 = {4000, 4800, 3000};
		for (int s = 0; s < 3; s++) {
			assertEquals(FormatUtil.getTimerFormat().format(new Date(lap1[s])), text(row(list, s), R.id.split_time));
		}
		// The last row's elapsed time is the whole lap.
		assertEquals(FormatUtil.getTimerFormat().format(new Date(11800)), text(row(list, 2), R.id.elapsed_time));

		// fling left over the list: next lap
		long now = SystemClock.uptimeMillis();
		// A 250 px move to the left within 40 ms counts as a fling and loads the next lap.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 50, 100, 0));
		assertTrue(splits.getTitle().toString().endsWith("Lap 2"));
		// Lap 2's second split is 4 × 1000 ms.
		assertEquals(FormatUtil.getTimerFormat().format(new Date(4000)), text(row(list, 1), R.id.split_time));

		shadowOf(list).performItemClick(2);
		Intent open = started(splits);
		// Both indexes are zero-based, so this is lap 2, split 3.
		assertEquals(1, open.getIntExtra(P + "lap_index", -1));
		assertEquals(2, open.getIntExtra(P + "split_index", -1));
		SessionAnalysisActivity shown = start(open);
		// Idling runs whatever the new screen posted before the selection is checked.
		shadowOf(Looper.getMainLooper()).idle();
		LapDataOverlay overlay = (LapDataOverlay) ((MapView) shown.findViewById(R.id.session_map)).getOverlays().get(0);
		assertEquals(load(id).get(1).getSplits().get(2).getEndLocation(), overlay.getSelectedSplit().getEndLocation());
	}

	@Test
	public void graphAndGMeterPlotAndZoom() throws Exception {
		long id = store("Graph");
		SessionAnalysisActivity analysis = start(intent("SESSION_ANALYSIS", id));
		analysis.findViewById(R.id.session_graph_button).performClick();
		Activity graph = start(started(analysis));
		View graphView = graph.findViewById(R.id.graph_data);
		int plain = colours(graphView);
		assertTrue(plain > 3);
		Bitmap before = draw(graphView);
		((android.widget.ZoomControls) graph.findViewById(R.id.graph_data_zoom)).getChildAt(0).performClick();
		// The first button of the zoom controls was clicked, so the drawing must differ from
		// before.
		assertFalse(before.sameAs(draw(graphView)));
		// a Y axis from 50 to 100 runs from the X axis up to the top margin; a flat series is drawn
		GraphDataView graphData = (GraphDataView) graphView;
		// The axis runs from 50 to 100, and both of its labels are checked against the plot
		// margins.
		graphData.setPrimaryYAxis("Speed", 10, 50, 100);
		graphData.addPlotData(new GraphData("Flat", new ArrayList<Number>(Arrays.asList(5, 5, 5)), Color.RED));
		Recorder drawn = new Recorder(graphView).of(graphView);
		// The margin is 50 dp, converted to pixels for this display.
		float margins = ActivityUtil.dip2px(graph, 50);
		// The 50 label sits on the X axis, one margin above the bottom, and the 100 label sits one
		// margin below the top.
		assertEquals(graphView.getHeight() - margins, drawn.texts.get("50").y, 0.5f);
		assertEquals(margins, drawn.texts.get("100").y, 0.5f);
		// The series' three equal values are drawn as circles, and none may end up at a NaN
		// height.
		for (PointF point : drawn.circles) {
			assertFalse(Float.isNaN(point.y));
		}

		analysis.findViewById(R.id.session_gmeter_button).performClick();
		Activity gmeter = start(started(analysis));
		View root = gmeter.getWindow().getDecorView();
		// The fixture's lateral values run from -0.5 to 0.4 and its longitudinal values from -0.2
		// to 0.3; point 8 pairs 0.3 with -0.5 for a total of √0.34 ≈ 0.58.
		assertEquals("-0.50/0.40", text(root, R.id.gmeter_max_lateral_g_value));
		assertEquals("-0.20/0.30", text(root, R.id.gmeter_max_longitudinal_g_value));
		assertEquals("0.58", text(root, R.id.gmeter_max_total_g_value));
		View gmeterView = gmeter.findViewById(R.id.gmeter);
		// a lateral 1 G sample ends on the 1 G ring (radius 128)
		int centre = gmeterView.getWidth() / 2;
		((GMeterDataView) gmeterView).setData(new ArrayList<Data>(Arrays.asList(new Data(0, 0, 0, 51, -1, 20, 0f, 1f, -1, 0))));
		// The session data is replaced by one sample with longitudinal 0 and lateral 1, and a path
		// from the centre out to the 1 G ring on the right must be among those drawn.
		assertTrue(new Recorder(gmeterView).of(gmeterView).paths.stream().anyMatch(b -> b.left == centre && b.right == centre + 128 + 1));
		before = draw(gmeterView);
		((android.widget.ZoomControls) gmeter.findViewById(R.id.gmeter_zoom)).getChildAt(0).performClick();
		// The G meter's zoom button must change its drawing as well.
		assertFalse(before.sameAs(draw(gmeterView)));
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void editSessionAndLapSave() throws Exception {
		long id = store("Edit");
		android.database.sqlite.SQLiteDatabase db = db();
		Vehicle vehicle = new Vehicle("Kart", "", null, null, 100f);
		vehicle.insert(db);
		db.close();
		SessionAnalysisActivity analysis = start(intent("SESSION_ANALYSIS", id));
		analysis.findViewById(R.id.session_edit_button).performClick();
		// Button 1 of the edit dialog opens the session editor, and button 2 further down opens
		// the lap editor.
		click(R.id.dialog_button1_button);
		ActivityController<Activity> editing = controller(started(analysis));
		Activity edit = editing.get();
		View root = edit.getWindow().getDecorView();
		((TextView) root.findViewById(R.id.edit_session_name_edit)).setText("Renamed");
		((TextView) root.findViewById(R.id.edit_session_notes_edit)).setText("Wet");
		((TextView) root.findViewById(R.id.edit_session_weather_edit)).setText("Rain");
		((TextView) root.findViewById(R.id.edit_session_wind_edit)).setText("20 mph");
		((TextView) root.findViewById(R.id.edit_session_humidity_edit)).setText("90%");
		((TextView) root.findViewById(R.id.edit_session_temp_edit)).setText(Integer.toString(ConversionUtil.convertToTemp(30)));
		((Spinner) root.findViewById(R.id.edit_session_vehicle_spinner)).setSelection(1);
		root.findViewById(R.id.edit_session_setup_mgt_button).performClick();
		// started() takes each intent off the queue, so the next check sees only the vehicle
		// screen's intent.
		assertEquals(P + "SETUP_MANAGEMENT", started(edit).getAction());
		root.findViewById(R.id.edit_session_vehicle_mgt_button).performClick();
		assertEquals(P + "VEHICLE_MANAGEMENT", started(edit).getAction());
		// Pausing is what saves the edits.
		editing.pause();
		Session saved = load(id);
		assertEquals("Renamed", saved.getName());
		assertEquals("Wet", saved.getNotes());
		assertEquals("Rain", saved.getWeather());
		assertEquals("20 mph", saved.getWind());
		assertEquals("90%", saved.getHumidity());
		// The temperature was typed as convertToTemp(30), so it is stored back as 30.
		assertEquals(30, saved.getTemp());
		// Spinner position 1 is the Kart inserted above; no setup was chosen, so none is stored.
		assertEquals("Kart", saved.getVehicle().getVehicle());
		assertNull(saved.getSetup());

		analysis.findViewById(R.id.session_edit_button).performClick();
		click(R.id.dialog_button2_button);
		ActivityController<Activity> editingLap = controller(started(analysis));
		Activity editLap = editingLap.get();
		((TextView) editLap.findViewById(R.id.edit_lap_notes_edit)).setText("Traffic in turn 2");
		// The lap notes are saved on pause as well.
		editingLap.pause();
		Lap lap = load(id).get(0);
		assertEquals("Traffic in turn 2", lap.getNotes());
	}

	/** Clicks a button of the latest dialog and waits until a new dialog or a started intent shows. */
	static void export(Activity activity, int buttonId) throws Exception {
		// The first wait ends when the work has finished, shown by a new dialog or a started share
		// intent. Peeking leaves that intent in place for shared(). The second wait makes sure the
		// progress dialog itself was dismissed.
		click(buttonId);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != progress
				|| shadowOf(activity).peekNextStartedActivity() != null));
		assertTrue(waitFor(() -> !progress.isShowing()));
	}

	static File saved(String suffix) {
		File[] files = new File(Constants.SYSTEM_TRACKMASTER_DIR).listFiles((d, n) -> n.endsWith(suffix));
		// Exactly one file with the suffix must exist; the rename to .done below keeps later calls
		// from counting it again.
		assertEquals(suffix, 1, files.length);
		File file = files[0];
		assertTrue(file.length() > 0);
		file.renameTo(new File(file.getPath() + ".done"));
		// The returned File still names the old path, which no longer exists after the rename.
		return file;
	}

	static void shared(Activity activity, String type) {
		Intent send = started(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		// The stream extra must carry the file to share.
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveAndShareKmzXlsAndPng() throws Exception {
		long id = store("Export");
		SessionAnalysisActivity analysis = start(intent("SESSION_ANALYSIS", id));
		// In the analysis save and share dialogs, buttons 1 to 3 pick KMZ, XLS and PNG.
		int[] buttons = {R.id.dialog_button1_button, R.id.dialog_button2_button, R.id.dialog_button3_button};
		String[] suffixes = {".kmz", ".xls", ".png"};
		String[] types = {"application/vnd.google-earth.kmz", "application/vnd.ms-excel", "image/png"};
		for (int i = 0; i < 3; i++) {
			analysis.findViewById(R.id.session_save_button).performClick();
			export(analysis, buttons[i]);
			File file = saved(suffixes[i]);
			if (i == 0) {
				// The KMZ must be a zip with a session.kml entry, and it is opened under its .done
				// name.
				assertNotNull(new java.util.zip.ZipFile(file.getPath() + ".done").getEntry("session.kml"));
			}
			analysis.findViewById(R.id.session_share_button).performClick();
			export(analysis, buttons[i]);
			shared(analysis, types[i]);
			// Sharing writes its own file too, which is checked and renamed like a save.
			saved(suffixes[i]);
		}

		analysis.findViewById(R.id.session_laps_button).performClick();
		Activity laps = start(started(analysis));
		for (int i = 1; i < 3; i++) {
			laps.findViewById(R.id.laps_save_button).performClick();
			// On the laps screen, buttons 1 and 2 pick XLS and PNG, hence buttons[i - 1].
			export(laps, buttons[i - 1]);
			saved(suffixes[i]);
			// Spreadsheet saves and image saves end on different success messages.
			int message = i == 1 ? R.string.save_success_dialog_text : R.string.save_image_success_dialog_text;
			assertEquals(laps.getString(message), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text));
			laps.findViewById(R.id.laps_share_button).performClick();
			export(laps, buttons[i - 1]);
			shared(laps, types[i]);
			saved(suffixes[i]);
		}
		// a second save after the shares: its progress dialog closes too
		laps.findViewById(R.id.laps_save_button).performClick();
		export(laps, buttons[0]);
		saved(".xls");

		// The graph and G meter screens save and share a PNG after an OK; the third action checks
		// that a save after a share still finishes.
		for (String screen : new String[] {"GRAPH_DATA", "GMETER"}) {
			Activity activity = start(intent(screen, id));
			activity.findViewById(screen.equals("GMETER") ? R.id.gmeter_save_button : R.id.graph_data_save_button).performClick();
			export(activity, R.id.dialog_ok_button);
			saved(".png");
			activity.findViewById(screen.equals("GMETER") ? R.id.gmeter_share_button : R.id.graph_data_share_button).performClick();
			export(activity, R.id.dialog_ok_button);
			shared(activity, "image/png");
			saved(".png");
			activity.findViewById(screen.equals("GMETER") ? R.id.gmeter_save_button : R.id.graph_data_save_button).performClick();
			export(activity, R.id.dialog_ok_button);
			saved(".png");
		}
	}
}
