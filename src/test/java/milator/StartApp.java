package milator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import milator.mbglintf.CrossHairView;
import milator.mbglintf.TrackNavigatorActivity;

/**
 * The app's start command (README, "Start the app"): `mvn -B test -Dtest=StartApp`. Starts the
 * server stand-in, launches HelloActivity under Robolectric, prints the controls and texts the map
 * screen shows and writes a screenshot to target/screen.png. Its name keeps it out of the plain
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TrackNavigatorActivity activity = AppStart.startMapScreen();
        System.out.println("Server stand-in: " + AppStart.server().getBaseUrl());
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, 0);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /** Prints each shown view that is a control or holds text, with where it is on screen. */
    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean control = view.isClickable() || view instanceof ImageView
                || view instanceof TextView || view instanceof CrossHairView;
        if (control && view.getWidth() > 0) {
            Rect r = new Rect();
            view.getGlobalVisibleRect(r);
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int resId = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                if (resId > 0) {
                    text = " [" + view.getResources().getResourceEntryName(resId) + "]";
                }
            }
            System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + text
                    + " at " + r.toShortString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }
}
