/*
 * Launches whichever activity the manifest names as launcher, not a fixed class, by resolving the
 * launch intent's component name through reflection. After setup and one idle of the main looper,
 * it reports any dialog and the catalog's row titles on standard output. It then draws the decor
 * view into a bitmap in native graphics mode, so the PNG holds real pixels.
 */
package tw.com.renberio.mebookgeneric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: Robolectric plays Android and launches the manifest's launcher
 * activity from the package's launch intent, lets the bundled book open, prints the catalog rows
 * and writes a picture of the screen to target/start.png. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, such as opening the book, before the dialog and
        // list are read.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog may exist at all, hence the null check.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        ListView list = activity.findViewById(R.id.listview1);
        ListAdapter rows = list.getAdapter();
        System.out.println("Catalog of " + launcher.getSimpleName() + ", " + rows.getCount() + " rows:");
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view each time.
            TextView title = rows.getView(i, null, list).findViewById(R.id.textview_catalog);
            System.out.println("  " + title.getText());
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out size, which setup has already given it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }
}
