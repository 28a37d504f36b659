package hk.ralteto.schoolinkdev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command, not part of the test suite: starts the server replacement, launches MainActivity
 * from the manifest, prints the texts of the first screen and draws it to target/first-screen.png.
 *
 *   mvn -B -q test -Dtest=ShowFirstScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class ShowFirstScreen {

    @Test
    public void show() throws Exception {
        AppTestSupport app = new AppTestSupport();
        View screen = app.start().getWindow().getDecorView();
        System.out.println("First screen: " + AppTestSupport.texts(screen));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        app.stop();
    }
}
