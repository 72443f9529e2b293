package com.taldario;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.taldario.puzzle.Fragment_Home;
import com.taldario.puzzle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (build/start.sh): opens the app's launcher activity, waits for the home
 * screen's server data, writes target/start-screen.png and prints the texts the screen shows.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a common 1080x1920 phone
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // as the system does at an app's start: the content providers the manifest declares
        // (Picasso's context, WorkManager's start); Robolectric leaves them out
        for (ProviderInfo p : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider's class must load from the test classpath, or Class.forName throws.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // This is the launcher activity named in the manifest, not a fixed class.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        Fragment_Home home = (Fragment_Home) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        View card = activity.findViewById(R.id.card_riprova_gallery);
        // Either condition ends the wait: the retry card for failed data, or a filled gallery.
        TestSupport.waitFor(() -> card.isShown() || (home.gallery != null && !home.gallery.list.isEmpty()), 30000);
        // the gallery's pictures: each page hides its own spinner once its picture arrived (Picasso
        // batches its answers with a delay, so the clock has to move on)
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // Each pass moves the main looper on by 50ms of virtual time for every 20ms of real
            // time, for up to 10 real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View spinner = home.gallery.viewPager == null ? null : home.gallery.viewPager.findViewById(R.id.indicator_gallery);
            // Only the first spinner that findViewById meets is checked. A missing ViewPager or
            // spinner keeps the loop waiting.
            if (spinner != null && !spinner.isShown()) break;
            if (System.currentTimeMillis() > end) {
                System.out.println("(gallery pictures not loaded)");
                break;
            }
        }

        View decor = activity.getWindow().getDecorView();
        // the first-launch help covers the screen: read it, then tap it away as a player would
        View help = activity.findViewById(R.id.desc);
        if (help != null && help.isShown()) {
            System.out.println("== first-launch help ==");
            print((View) help.getParent());
            ((View) help.getParent()).performClick();
            TestSupport.waitFor(() -> true);
        }

        // The size is 1080x1920 under the configured qualifiers. NATIVE graphics mode makes the
        // drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen (target/start-screen.png) ==");
        print(decor);
    }

    static void print(View v) {
        // A hidden or off-screen view is skipped together with all its children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        // The walk is depth-first, parents before children. Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
