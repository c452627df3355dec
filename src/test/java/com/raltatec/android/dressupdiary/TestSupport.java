package com.raltatec.android.dressupdiary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.CoreEndpoints;
import standin.PlatformServer;
import standin.StartGame;

/** Test helper: Robolectric keeps the app's classes loaded between tests, so each test starts with fresh singletons. */
public final class TestSupport {
    private static final String[] KPackages = {"id/co/raltatec", "com/android/vending", "com/google/android/gms/games", "com/google/android/gms/iid"};

    /** Resets the singletons and starts the platform stand-in with the settings pointed at it. */
    public static PlatformServer startServer() throws IOException {
        resetSingletons();
        fenceOffTheNetwork();
        // Play services cache the app's version meta-data on first read: read it while this app is alive, so a thread left
        // behind by an earlier test cannot cache a read made after its app was gone.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        org.cocos2dx.lib.Cocos2dxLuaJavaBridge.CALLS.clear();
        com.lanrenia.summer.ShadowPlatformAPI.CALLS.clear();
        return new PlatformServer().start().install();
    }

    /**
     * Nothing may leave loopback: the Facebook SDK's own background work (settings, profile, event uploads) is held back,
     * and any connection not bound for 127.0.0.1 goes to a closed loopback port instead.
     */
    private static void fenceOffTheNetwork() {
        FacebookSdk.setExecutor(aTask -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI aUri) {
                return "127.0.0.1".equals(aUri.getHost()) ? Collections.singletonList(Proxy.NO_PROXY)
                        : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI aUri, SocketAddress aAddress, IOException aError) {
            }
        });
    }

    /** As Android does when the app's process starts: INTERNET granted at install, the manifest's providers created. */
    public static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /** Launches AppActivity as Android would and runs the main looper until the SDK's init is answered. */
    public static ActivityController<AppActivity> startApp(PlatformServer aServer) throws InterruptedException {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        StartGame.waitFor(aServer, CoreEndpoints.KInitPath);
        return controller;
    }

    /** The app's manifest meta-data, which a test changes to stand for another game's settings. */
    public static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        return Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Nulls every static, non-final field that holds its own class's instance. */
    public static void resetSingletons() {
        File root = new File("target/classes");
        for (String p : KPackages) reset(new File(root, p), root);
    }

    private static void reset(File aDir, File aRoot) {
        File[] files = aDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                reset(f, aRoot);
                continue;
            }
            if (!f.getName().endsWith(".class")) continue;
            String name = aRoot.toURI().relativize(f.toURI()).getPath().replace(".class", "").replace('/', '.');
            try {
                Class<?> cls = Class.forName(name, false, TestSupport.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (Throwable e) {
                // classes that cannot load here hold no singleton the app uses
            }
        }
    }
}
