package com.mivorio.dev453956.app961101;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app in Robolectric: mvn -B -q test -Dtest=StartApp [-Dscreen=ClassName]. Launches the
 * launcher (or the named screen), prints the texts it shows and writes target/ClassName.png.
 * Without -Dscreen it also runs with the tests and checks the launcher lists every screen title.
 */
@RunWith(StartApp.Runner.class)
// A screen tall enough for the launcher to show every title.
@Config(qualifiers = "h1000dp")
public class StartApp {

    /** Native graphics draw the PNG; Robolectric has them on x86_64 (and on Macs) only. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(final Class<?> testClass) throws InitializationError {
            super(testClass, injector());
        }

        private static Injector injector() {
            final Properties properties = new Properties();
            properties.putAll(System.getProperties());
            final String arch = System.getProperty("os.arch");
            if ("amd64".equals(arch) || "x86_64".equals(arch) || System.getProperty("os.name").startsWith("Mac")) {
                properties.putIfAbsent("robolectric.graphicsMode", "NATIVE");
            }
            return defaultInjector().bind(Properties.class, properties).build();
        }
    }

    @Test
    public void start() throws Exception {
        final String screen = System.getProperty("screen", "MainActivity");
        final String className = screen.contains(".") ? screen : "com.mivorio.dev453956.app961101." + screen;
        // An episode list gets its services and a sample feed on 127.0.0.1 (PodcastRig), as in its tests.
        final PodcastRig rig = screen.matches("Podcast\\d+") ? new PodcastRig(screen) : null;
        final Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class))
                .setup().get();
        if (rig != null) {
            rig.pump();
        }
        shadowOf(Looper.getMainLooper()).idle();
        final View decorView = activity.getWindow().getDecorView();

        final List<String> texts = new ArrayList<>();
        collectTexts(decorView, texts);
        for (final String text : texts) {
            System.out.println(text);
        }
        if (activity instanceof MainActivity) {
            assertTrue(texts.containsAll(Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_titles))));
        } else {
            assertTrue("the screen shows no text", !texts.isEmpty());
        }

        final File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try {
            final Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            decorView.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screen drawn to " + png + ")");
        } catch (final Throwable e) {
            System.out.println("(no PNG: " + e + ")");
        }
        if (rig != null) {
            rig.close();
        }
    }

    private static void collectTexts(final View view, final List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
