package com.taldario.atlantis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.taldario.puzzle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtlScratchTest {
    static void shot(Atlantis a, String name) throws Exception {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.draw(c);
        int[] loc = new int[2];
        a.game_view.getLocationInWindow(loc);
        c.drawBitmap(AtlantisTest.frame(a), loc[0], loc[1], null);
        Bitmap s = Bitmap.createScaledBitmap(b, b.getWidth() / 2, b.getHeight() / 2, true);
        try (FileOutputStream o = new FileOutputStream("/tmp/atl-scratch/" + name + ".png")) { s.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shots() throws Exception {
        org.robolectric.android.controller.ActivityController<Atlantis> ctl = org.robolectric.Robolectric.buildActivity(Atlantis.class, AtlantisTest.tapAtlantisTile(null)).create().start().resume();
        ctl.visible();
        Atlantis a = ctl.get();
        AtlantisTest.waitForLevel(a, "1");
        shot(a, "level1");
        AtlantisTest.drop(a, AtlantisTest.piece(a, "1"), 0, 0);
        a.findViewById(R.id.help).performClick();
        a.game_view.thread.deltaTime = 16;
        for (int i = 0; i < 60; i++) AtlantisTest.frame(a);
        shot(a, "placed_help");
        a.findViewById(R.id.menu).performClick();
        AtlantisTest.idleFor(100);
        shot(a, "menu");
        a.findViewById(R.id.popup_bg).performClick();
        a.findViewById(R.id.livelli).performClick();
        AtlantisTest.idleFor(700);
        shot(a, "levels");
        a.findViewById(R.id.level_bg).performClick();
        AtlantisTest.idleFor(700);
        a.set_activity_atlantis_end();
        shot(a, "end");
    }
}
