package com.ixvabex.imoce;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a person takes on the station and technician screens. */
public final class Ui {

    /** Gives the app a location fix, as the location SDK does. */
    public static void locate(double latitude, double longitude) {
        // Only latitude and longitude are set on the fix; its other fields keep their defaults.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        ((Application) RuntimeEnvironment.getApplication()).onLocationChanged(fix);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of view id in row i of a list. */
    public static String row(AdapterView<?> list, int i, int id) {
        // Builds a fresh row view from the adapter, so this reads the data, not what is on screen.
        return text(list.getAdapter().getView(i, null, list), id);
    }

    /** The view showing the text (for views clicked through android:onClick). */
    public static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match in tree order wins; with no match this throws IndexOutOfBoundsException.
        return found.get(0);
    }

    /** Opens the area filter and taps each name in turn (province, then city). */
    public static void pickArea(View root, String... names) {
        root.findViewById(R.id.filterArea).performClick();
        for (String name : names) tapArea(root, name);
    }

    /** Taps the area of that name once the open panel's grid shows it. */
    public static void tapArea(View root, String name) {
        GridView grid = (GridView) root.findViewById(R.id.gridView);
        // A one-slot array, so the lambda can store the position it finds.
        int[] at = {-1};
        assertTrue(name, Stubs.waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // If several cells share the name, the last one is kept.
                if (row(grid, i, R.id.name).equals(name)) at[0] = i;
            }
            return at[0] >= 0;
        }));
        // Clicks through the grid's item listener; no row view is passed.
        grid.performItemClick(null, at[0], 0);
    }

    /** The filter panel once its animation has run and it is laid out again. */
    public static View filterPanel(View root) {
        // Advances the main looper by one second so the panel animation runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return root.findViewById(R.id.filter_panel);
    }

    /** A finger put down at (x, y), moved by (dx, dy) and lifted; no move is a tap. */
    public static void swipe(View view, float x, float y, float dx, float dy) {
        // All events share one timestamp, so the gesture has no duration.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move covers the whole distance.
        if (dx != 0 || dy != 0) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Pulls the list's refresh layout down (refresh) or, scrolled to its end, up (load more). */
    public static void pull(ListView list, boolean down) {
        // Scrolls to the top for a refresh, or to the last row for loading more, before pulling.
        int last = down ? 0 : list.getCount() - 1;
        list.setSelection(last);
        assertTrue(Stubs.waitFor(() -> down ? list.getFirstVisiblePosition() == 0 : list.getLastVisiblePosition() == last));
        // The pull goes to the list's parent, the refresh layout: 400 px down refreshes and 400 px
        // up loads more.
        swipe((View) list.getParent(), 100, 150, 0, down ? 400 : -400);
    }

    /** How many requests in the server log hold every part. */
    public static long requests(String... parts) throws Exception {
        // Only lines starting "HTTP" are requests, and every part must appear in the same line.
        return Files.readAllLines(Paths.get(Stubs.LOG), StandardCharsets.UTF_8).stream()
                .filter(l -> l.startsWith("HTTP") && Arrays.stream(parts).allMatch(l::contains)).count();
    }

    /** How many text views stand in windows of their own, as the letter overlays of the choosers. */
    public static int textWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Counts window roots that are TextViews, across all windows.
        return (int) Arrays.stream(windows.getViewRootNames()).filter(n -> windows.getRootView(n) instanceof TextView).count();
    }

    /** Installs an app that shows geo: places. */
    public static void installMapApp(Context context) throws Exception {
        // Any package name works; an activity that matches the filter is all that is needed.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        pm.addIntentFilterForActivity(maps, filter);
    }

    /** The latitude and longitude of a geo: intent. */
    public static double[] geo(Intent intent) {
        String s = intent.getData().toString();
        // Takes the text between "geo:" and "?"; "geo:30.5,104.0?q=x" gives {30.5, 104.0}. A URI
        // without "?" throws StringIndexOutOfBoundsException.
        String[] ll = s.substring(4, s.indexOf('?')).split(",");
        return new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
    }
}
