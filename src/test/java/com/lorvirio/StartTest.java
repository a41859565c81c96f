/*
 * Starts the app through AppHost, checks the main screen, prints every non-empty text that is
 * visible on it and saves the whole window as target/main-screen.png. Native graphics mode makes
 * the drawn bitmap show real pixels, and collectTexts walks the view tree depth first.
 */
package com.lorvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app: the launcher (the licence gate) leads to the main screen. Run alone it is
 * the start command: it prints the texts on the main screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherLeadsToMainScreen() throws Exception {
        MainActivity main = AppHost.startApp();
        // The texts are taken only from the activity's content view, while the screenshot below
        // takes the whole decor view.
        View root = main.findViewById(android.R.id.content);
        assertTrue(main.findViewById(R.id.naozhongSwitch1) != null);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Main screen texts:" + texts);
        assertTrue(texts.toString().contains(main.getString(R.string.cesu)));
        View decor = main.getWindow().getDecorView();
        // The bitmap gets the decor view's laid-out size, so the screen has to be laid out before
        // this line, or a zero size makes createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        // With no interruption broadcast pending, the notice panel stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.gone).getVisibility());
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children, so text inside hidden
     * panels is not collected; each text is appended as " [text]".
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
