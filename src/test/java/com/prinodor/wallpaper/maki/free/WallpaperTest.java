/*
 * Starts a local weather server once per test JVM, fed a generated data file, and logs every query
 * it receives; before each test its URL is stored under "server" in the wallpapersettings
 * preferences. The tests drive the wallpaper through Start's helpers, just as the host would. They
 * then check the engine's fields, pixels of drawn frames and the request log. Time moves only
 * through the main looper's clock, so refetch and overlay deadlines are crossed with advance
 * before the next drawFrame.
 */
package com.prinodor.wallpaper.maki.free;

import static com.prinodor.wallpaper.maki.free.Wallpaper.WallpaperEngine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    // Colours of the placeholder art.
    static final int SUNNY_FIGURE = Color.rgb(255, 200, 0);
    static final int RAIN_FIGURE = Color.rgb(40, 90, 200);
    static final int RAIN_DROP = Color.rgb(20, 50, 255);
    static final int OVERLAY = Color.rgb(220, 30, 30);

    /**
     * Paired by index with TYPES: standIn writes "Town" + i = CONDITIONS[i] into the data file,
     * and mapsConditionNamesToWeatherTypes expects TYPES[i] for it, e.g. index 4, "haze", gives
     * HAZEDUST; both arrays must keep the same length and order.
     */
    static final String[] CONDITIONS = {
        "mist", "fog", "smoke", "dust", "haze", "flurries", "MOSTLY_SUNNY", "chance_of_storm", "tornado"};
    static final int[] TYPES = {FOG, FOG, FOG, HAZEDUST, HAZEDUST, SNOW, SUNNY, CHANCE_OF_THUNDERSTORM, UNKNOWN_WEATHER};

    /**
     * Zero means the server has not been started; being static, one server and one log serve every
     * test in the JVM.
     */
    static int port;
    static Path requests;

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = app.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);

    /** Starts the weather stand-in from stubs/ once, on a data file of the locations used here. */
    static synchronized String standIn() throws Exception {
        if (port == 0) {
            // Locations are written as the wallpaper joins them with '+', which the server decodes
            // back to spaces before a case-insensitive match.
            StringBuilder data = new StringBuilder("Salt Lake City UT USA = rain\nParis France = snow\n");
            for (int i = 0; i < CONDITIONS.length; i++) {
                data.append("Town").append(i).append(" = ").append(CONDITIONS[i]).append('\n');
            }
            Path file = Files.writeString(Paths.get("target/test-weather.txt"), data);
            requests = Paths.get("target/test-weather.log");
            // Binding port 0 and closing at once yields a port number that the child server then
            // binds.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // Runs the server's source with the same JDK's java launcher; its stdout and stderr
            // both go to the log, one line per query.
            Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/WeatherService.java", "" + port, file.toString())
                    .redirectErrorStream(true).redirectOutput(requests.toFile()).start();
            // Kills the child process when the test JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits until the server accepts a connection, trying every 100 ms; after 301 failed
            // tries, about 30 seconds, the last IOException is thrown.
            for (int tries = 0; ; tries++) {
                try (Socket s = new Socket("localhost", port)) {
                    break;
                } catch (IOException e) {
                    if (tries == 300) throw e;
                    Thread.sleep(100);
                }
            }
        }
        return "http://localhost:" + port;
    }

    /**
     * The log also holds the server's start-up line, so the count is only meaningful as a
     * difference between two calls.
     */
    static int requestCount() throws IOException {
        return Files.readAllLines(requests).size();
    }

    /**
     * The newest query, e.g. "weather=Paris+France".
     */
    static String lastRequest() throws IOException {
        List<String> lines = Files.readAllLines(requests);
        return lines.get(lines.size() - 1);
    }

    /**
     * Takes key, value pairs; an odd count throws at i + 1. commit writes synchronously, so the
     * engine sees the values on its next read.
     */
    void store(String... keysAndValues) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    /**
     * Every test, including those using Start's helpers, fetches from the local server;
     * cancelStoresNothing relies on "server" being the only key stored here.
     */
    @Before
    public void pointAtStandIn() throws Exception {
        store("server", standIn());
    }

    /**
     * Counts exact colour matches only, so edge pixels blended with the background are missed;
     * callers use large thresholds such as 10000.
     */
    static int count(Bitmap frame, int color) {
        int n = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (frame.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    /** Dark pixels where the two-line location prompt is written; no art is that dark. */
    static int promptPixels(Bitmap frame) {
        int n = 0;
        for (int x = 20; x < 460; x++) {
            for (int y = 130; y < 180; y++) {
                int p = frame.getPixel(x, y);
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 100) n++;
            }
        }
        return n;
    }

    static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pickerFindsTheWallpaperAndItsEngineStarts() throws Exception {
        WallpaperInfo info = Start.find();
        assertEquals(Wallpaper.class.getName(), info.getServiceName());
        assertEquals("android.permission.BIND_WALLPAPER", info.getServiceInfo().permission);
        assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals(app.getString(R.string.description), info.loadDescription(app.getPackageManager()));
        assertNotNull(info.loadThumbnail(app.getPackageManager()));
        // The xhdpi qualifier above makes the service's density 2.
        assertEquals(2f, Robolectric.setupService(Wallpaper.class).density, 0);

        Wallpaper.WallpaperEngine engine = Start.startEngine(info, 480, 800);
        assertNotNull(engine.typeFace);
        assertNotNull(engine.overlay);
        assertTrue(engine.draw.isAlive());

        // Destroying the engine as the system does ends its draw thread.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        // Joins with a 5 second limit so a draw thread that never ends fails the test instead of
        // hanging it.
        engine.draw.join(5000);
        assertFalse(engine.draw.isAlive());
    }

    @Test
    public void drawsTheWeatherSceneOfTheStoredLocation() throws Exception {
        // The spaces around the city and country must be trimmed: the logged query is
        // "weather=Salt+Lake+City+UT+USA".
        store("city", " Salt Lake City", "state", "UT", "country", "USA ");
        // The fetch is left to the draw thread: starting on the main thread fetches nothing.
        int fetched = requestCount();
        Wallpaper.WallpaperEngine engine = Start.startEngine(Start.find(), 480, 800);
        assertEquals(fetched, requestCount());
        Bitmap frame = Start.drawFrame(engine);
        assertEquals("weather=Salt+Lake+City+UT+USA", lastRequest());
        assertEquals(RAIN, engine.currentWeather);
        // The corner pixel is compared with the snowtop colour within 3 per channel, red and blue
        // only.
        int sky = frame.getPixel(2, 2);
        assertEquals(Color.red(app.getColor(R.color.snowtop)), Color.red(sky), 3);
        assertEquals(Color.blue(app.getColor(R.color.snowtop)), Color.blue(sky), 3);
        assertTrue(count(frame, RAIN_FIGURE) > 10000);
        assertTrue(count(frame, RAIN_DROP) > 0);
        assertEquals(0, promptPixels(frame));

        // Particles fall 0.85 px a millisecond.
        float[] before = new float[engine.numberOfParticles];
        for (int i = 0; i < before.length; i++) before[i] = engine.particles[i].y;
        // At 0.85 px a millisecond, 100 ms moves a particle 85 px; only particles that moved
        // exactly that much within 0.01 count, and the test needs just one.
        advance(Duration.ofMillis(100));
        Start.drawFrame(engine);
        int fell = 0;
        for (int i = 0; i < before.length; i++) {
            if (Math.abs(engine.particles[i].y - before[i] - 85) < 0.01) fell++;
        }
        assertTrue(fell > 0);

        // Landscape scales from the width as portrait does from the height.
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Turns the surface to 800 by 480, so the bitmaps are rebuilt for the landscape size on
        // the next frame.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
        Start.drawFrame(engine);
        assertEquals(800, engine.foreground.getWidth());
        assertEquals(800, engine.foreground.getHeight());
        assertEquals(595, engine.maki.getWidth());
        assertEquals(698, engine.maki.getHeight());

        // A surface destroyed and made again gets the scene again.
        engine.onSurfaceDestroyed(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        assertTrue(count(Start.drawFrame(engine), RAIN_FIGURE) > 10000);

        // A new location is fetched on the draw thread's next frame, not on the main thread's,
        // a one-letter state left out.
        store("city", "Paris", "state", "X", "country", "France");
        fetched = requestCount();
        // A frame drawn on the main thread must not fetch, so the request count stays the same
        // until drawFrame's worker thread runs.
        engine.drawBackground(new Canvas(frame));
        assertEquals(fetched, requestCount());
        Start.drawFrame(engine);
        assertEquals("weather=Paris+France", lastRequest());
        assertEquals(SNOW, engine.currentWeather);

        // The stored weather is fetched again after about 27.8 hours, not before.
        fetched = requestCount();
        // 27 hours is under the refetch interval and 28 is over it, so the request count goes up
        // by exactly one between the two.
        advance(Duration.ofHours(27));
        Start.drawFrame(engine);
        assertEquals(fetched, requestCount());
        advance(Duration.ofHours(1));
        Start.drawFrame(engine);
        assertEquals(fetched + 1, requestCount());
    }

    @Test
    public void mapsConditionNamesToWeatherTypes() throws Exception {
        Wallpaper.WallpaperEngine engine = Start.startEngine(Start.find(), 480, 800);
        for (int i = 0; i < CONDITIONS.length; i++) {
            // Only the city is set, so each frame asks for "Town" + i alone; the assertion message
            // names the failing condition.
            store("city", "Town" + i);
            Start.drawFrame(engine);
            assertEquals(CONDITIONS[i], TYPES[i], engine.currentWeather);
        }
    }

    @Test
    public void unknownLocationOrFailedFetchDrawsSunnyArtAndThePrompt() throws Exception {
        // Not in the data file, so the server answers with a problem element and no icon.
        store("city", "Atlantis");
        Wallpaper.WallpaperEngine engine = Start.startEngine(Start.find(), 480, 800);
        Bitmap frame = Start.drawFrame(engine);
        assertEquals(UNKNOWN_WEATHER, engine.currentWeather);
        assertTrue(count(frame, SUNNY_FIGURE) > 10000);
        assertTrue(promptPixels(frame) > 100);

        int closed;
        // The port is released before use, so nothing listens on it and the fetch fails to
        // connect.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        // This overwrites the server URL stored before the test.
        store("city", "Paris", "country", "France", "server", "http://localhost:" + closed);
        frame = Start.drawFrame(engine);
        assertEquals(UNKNOWN_WEATHER, engine.currentWeather);
        assertTrue(promptPixels(frame) > 100);
    }

    @Test
    public void overlayIsDrawnOnlyAfterTwoHours() throws Exception {
        Wallpaper.WallpaperEngine engine = Start.startEngine(Start.find(), 480, 800);
        // The centre of the 480 by 800 frame is checked at start, at exactly two hours and one
        // second past, when the overlay colour first appears there.
        assertNotEquals(OVERLAY, Start.drawFrame(engine).getPixel(240, 400));
        advance(Duration.ofHours(2));
        assertNotEquals(OVERLAY, Start.drawFrame(engine).getPixel(240, 400));
        advance(Duration.ofSeconds(1));
        assertEquals(OVERLAY, Start.drawFrame(engine).getPixel(240, 400));
    }

    @Test
    public void locationDialogStoresTheLocationForTheRunningEngine() throws Exception {
        store("city", "Salt Lake City", "state", "UT", "country", "USA");
        WallpaperInfo info = Start.find();
        Wallpaper.WallpaperEngine engine = Start.startEngine(info, 480, 800);
        Start.drawFrame(engine);
        assertEquals(RAIN, engine.currentWeather);

        AlertDialog dialog = Start.openLocationDialog(Start.openSettings(info));
        // The fields come back in view-tree order, which here is city, state and country.
        List<EditText> fields = Start.editTexts(dialog.getWindow().getDecorView());
        assertEquals("Salt Lake City|UT|USA", fields.get(0).getText() + "|" + fields.get(1).getText() + "|" + fields.get(2).getText());
        fields.get(0).setText("Paris");
        fields.get(1).setText("");
        fields.get(2).setText("France");
        Start.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A state left empty is stored as an empty string rather than removed, giving
        // "Paris||France".
        assertEquals("Paris||France", preferences.getString("city", null) + "|" + preferences.getString("state", null)
                + "|" + preferences.getString("country", null));
        assertEquals("Location set.", ShadowToast.getTextOfLatestToast());

        // The running engine reads the new location on its next frame, with no restart.
        Start.drawFrame(engine);
        assertEquals(SNOW, engine.currentWeather);
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        AlertDialog dialog = Start.openLocationDialog(Start.openSettings(Start.find()));
        Start.editTexts(dialog.getWindow().getDecorView()).get(0).setText("Paris");
        Start.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Only the key stored by pointAtStandIn remains, so Cancel wrote nothing.
        assertEquals(Arrays.asList("server"), List.copyOf(preferences.getAll().keySet()));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void fullVersionButtonOpensItsMarketPage() throws Exception {
        WallpaperSettings settings = Start.openSettings(Start.find());
        // The button is the second child of the list view's parent.
        View button = ((ViewGroup) settings.getListView().getParent()).getChildAt(1);
        button.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.prinodor.wallpaper.maki", intent.getDataString());

        // Where no app opens market links, the tap does nothing and the screen stays.
        shadowOf(app).checkActivities(true);
        button.performClick();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void committedIdsAreTheOnesAaptAssigns() throws Exception {
        // Each compiled R field must equal the id that the resources give for the same name and
        // type at run time.
        Resources res = app.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field id : type.getFields()) {
                // No code uses layout main or id TextView01, and no resource is made for them.
                if (!id.getName().equals("main") && !id.getName().equals("TextView01")) {
                    assertEquals(id.getName(), id.getInt(null),
                            res.getIdentifier(id.getName(), type.getSimpleName(), app.getPackageName()));
                }
            }
        }
    }
}
