package com.prinodor.wallpaper.maki.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part and no more. It finds the wallpaper through the manifest as the
 * live-wallpaper picker does, starts its service and an engine as the system does, opens the
 * settings screen as the picker's Settings button does, enters -Dlocation=City,State,Country in
 * the Location dialog and presses OK, then draws the engine's frame off the main thread, as its
 * draw thread does, on a bitmap of the surface's size (Robolectric's surface gives no canvas) and
 * saves it as target/wallpaper.png.
 * -Dserver=URL stores the weather server setting first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String server = System.getProperty("server");
        if (server != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE).edit()
                    .putString("server", server).commit();
        }
        WallpaperInfo info = find();
        Wallpaper.WallpaperEngine engine = startEngine(info, 480, 800);
        String location = System.getProperty("location");
        if (location != null) {
            String[] parts = (location + ",,").split(",", -1);
            AlertDialog dialog = openLocationDialog(openSettings(info));
            List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
            for (int i = 0; i < 3; i++) {
                fields.get(i).setText(parts[i]);
            }
            press(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            drawFrame(engine).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Weather type " + engine.currentWeather + ", frame saved as target/wallpaper.png");
    }

    /** The picker's look-up: the services that answer the wallpaper action, with their meta-data. */
    static WallpaperInfo find() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
    }

    /** Starts the service and makes an engine, calling its lifecycle as the system does. */
    @SuppressWarnings("unchecked")
    static Wallpaper.WallpaperEngine startEngine(WallpaperInfo info, int width, int height) throws Exception {
        WallpaperService service = (WallpaperService) Robolectric.setupService(
                (Class<? extends Service>) Class.forName(info.getServiceName()));
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static Bitmap drawFrame(Wallpaper.WallpaperEngine engine) throws Exception {
        Bitmap frame = Bitmap.createBitmap(engine.screen_width, engine.screen_height, Bitmap.Config.ARGB_8888);
        FutureTask<Void> draw = new FutureTask<>(() -> engine.drawBackground(new Canvas(frame)), null);
        new Thread(draw).start();
        draw.get();
        return frame;
    }

    /** The picker's Settings button: the activity that the wallpaper's meta-data names. */
    static WallpaperSettings openSettings(WallpaperInfo info) {
        Intent intent = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the first row of the settings list, the location preference. */
    static AlertDialog openLocationDialog(WallpaperSettings settings) {
        ListView list = settings.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
