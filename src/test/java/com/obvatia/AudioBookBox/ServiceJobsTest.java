package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvatia.service.ServicePlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sleepTimerWaitsForTrackEnd() throws Exception {
        File book = tmp.newFolder("book");
        Host.audio(book, "01.mp3", 400000);
        Host.audio(book, "02.mp3", 400000);
        ServicePlayer service = Robolectric.setupService(ServicePlayer.class);
        Client client = new Client(service.onBind(new Intent()));
        Bundle sleep = new Bundle();
        sleep.putInt("SleepTimerConst", 5);
        sleep.putBoolean("SleepTrack", true);
        client.send(9, sleep);
        Bundle open = new Bundle();
        open.putString("PathFileName", book.getPath() + "/");
        open.putString("xmlstorage", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        client.send(1, open);
        client.send(6, null);
        System.out.println("A " + client.codes());
        
        for (int i = 0; i < 45; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
            client.send(6, null);
            android.os.Message m7 = client.last(7); android.os.Message m6 = client.last(6);
            String c = client.codes();
            System.out.println(i + " " + c + (m7 != null ? " mode=" + m7.getData().getInt("PlayMode") + " file=" + m7.getData().getString("OnlyFileName"): "") + (m6 != null ? " pos=" + m6.getData().getInt("Pos") : ""));
        }
    }
}
