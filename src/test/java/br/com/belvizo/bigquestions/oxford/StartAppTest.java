/*
 * Launches the app, checks the first screen's on_bt button, then draws the window into a 480 by
 * 800 bitmap saved as PNG; native graphics mode makes Robolectric render real pixels.
 */
package br.com.belvizo.bigquestions.oxford;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import br.com.belvizo.bigquestions.R;

/**
 * Starts the app as a person would, from the launcher, and writes a screenshot of its first
 * screen to target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestCase {

    @Test
    public void startShowsFirstScreen() throws Exception {
        startApp();
        assertNotNull(activity.findViewById(R.id.on_bt));

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly the bitmap's size first makes draw fill all 480 by
        // 800 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshots system property, when set, replaces the default folder, which is
        // relative to the working directory.
        File file = new File(System.getProperty("screenshots", "target/screenshots"), "start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
