/*
 * Starts MainActivity through its full create, start and resume cycle at the fixed 400 by 900 dp
 * size, draws its whole window into an ARGB bitmap with native graphics, and saves that as a PNG
 * image of the launch screen.
 */
package com.talderex.chongzhi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The host's part of a start: launches MainActivity as the launcher does and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // The decor view is taken only after setup has laid it out, so its width and height are
        // non-zero, which the bitmap below needs.
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect; the path is relative to
            // the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
