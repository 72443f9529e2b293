package com.taldario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (build/start.sh): opens the app's launcher activity, waits for the home
 * screen's server data, writes target/start-screen.png and prints the texts the screen shows.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        Fragment_Home home = (Fragment_Home) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        View card = activity.findViewById(R.id.card_riprova_gallery);
        TestSupport.waitFor(() -> card.isShown() || (home.gallery != null && !home.gallery.list.isEmpty()), 30000);
        try { // the gallery's pictures: each page hides its own spinner once its picture arrived
            TestSupport.waitFor(() -> {
                View spinner = home.gallery.viewPager == null ? null : home.gallery.viewPager.findViewById(R.id.indicator_gallery);
                return spinner != null && !spinner.isShown();
            }, 10000);
        } catch (AssertionError e) {
            System.out.println("(gallery pictures not loaded)");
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

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen (target/start-screen.png) ==");
        print(decor);
    }

    static void print(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
