package com.lv.imanara;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.module.basic.OpeningActivity;
import com.mv.tokai.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * The README's start command (not a test; surefire's default patterns skip it):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, lets Robolectric create MAApplication (first boot), launches OpeningActivity as the
 * launcher does and plays the host and a first-time user up to the first tab, printing every step and screen; saves
 * the first tab's screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        System.out.println("stand-in server on 127.0.0.1:" + StubServer.PORT + "; MAApplication created (first boot: "
                + new File(RuntimeEnvironment.getApplication().getFilesDir(), "html").list().length + " page dirs unpacked)");
        final String firstTab = ModuleSettingManager.getInstance().getTabBarItemDataList().get(0).getBaseWindowId();
        AppHost host = new AppHost(System.out);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), OpeningActivity.class);
        host.launch(launcher);
        Activity top = host.run(a -> a instanceof MAActivity && firstTab.equals(((MAActivity) a).getWindowId()), AppHost.FIRST_LAUNCH, 60000);
        assertNotNull("the app left no screen", top);
        System.out.println("stopped at " + top.getClass().getSimpleName() + " (first tab, window " + firstTab + ")");

        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
