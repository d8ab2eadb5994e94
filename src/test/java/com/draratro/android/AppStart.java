package com.draratro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.Stickers;

/**
 * The start, not a test of a job: runs the app the way Android starts it, against the backend
 * stand-in on 127.0.0.1. MainApplication.onCreate runs, the launcher SplashActivity is created from
 * its MAIN/LAUNCHER intent and goes on by itself to MainActivity; then it prints what the screen
 * shows and writes target/start.png. Surefire leaves it out; run it by name:
 * {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void seed() throws Exception {
        // other users' apps publish stories through the stand-in's API
        TestBackend.client("13800000001").call("POST", "/draratro/article/v1/publish",
                "title", "A first story", "content", "<p>Told on the backend stand-in.</p>", "tagIds", "", "isAnonymous", "0");
        TestBackend.client("13800000002").call("POST", "/draratro/article/v1/publish",
                "title", "A second story", "content", "<p>Published after the first.</p>", "tagIds", "", "isAnonymous", "1");
        // the server's own stickers, for the sticker panel of the comment boxes
        JsonObject faces = Stickers.addCategory(TestBackend.get(), "Faces");
        for (String picture : new String[]{"ic_care.png", "ic_bubble.png", "ic_like_empty_big.png"}) {
            Stickers.addSticker(TestBackend.get(), faces, picture, Files.readAllBytes(Paths.get("src/main/res/drawable", picture)));
        }
    }

    @Test
    public void start() throws Exception {
        Intent next = Screens.next(Screens.launch());
        System.out.println("SplashActivity started: " + next);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        System.out.println("MainActivity shows:" + Screens.waitForText(main, "A first story"));
        View root = main.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } catch (Throwable t) {
            System.out.println("no screenshot: " + t);
        }
    }
}
