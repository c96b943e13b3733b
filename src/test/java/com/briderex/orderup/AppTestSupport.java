/*
 * Base for the Robolectric app tests. Before each test it copies System.out into a buffer, sets up
 * Phone, GameServer, AdServer and PlayBilling, and resets the app's static state. After each test
 * it closes the activities it launched. Tests launch through launch so that teardown can find
 * them, read printed text through output, and drive the game with launchGame, frame and gold.
 */
package com.briderex.orderup;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.briderex.sys.XSysAudioStreamer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AdServer;
import standin.GameServer;
import standin.Phone;
import standin.PlayBilling;

/**
 * The phone, the stand-in servers and a fresh app for each test; what the app and the engine
 * stand-in print is kept for the test to read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected PlayBilling billing;
    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private PrintStream mRealOut;

    @Before
    public void setUpPhone() throws Exception {
        mRealOut = System.out;
        // Each byte goes both to the buffer and to the real stream, so output is still shown. The
        // write is synchronized, so bytes from different threads reach both streams in the same
        // order.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                mOutput.write(b);
                mRealOut.write(b);
            }
        }, true));
        Phone.setUp();
        GameServer.start();
        AdServer.start();
        billing = new PlayBilling().answerBinds(Phone.app());
        // The app's singletons outlive a test: each test starts from a new app.
        OrderUpActivity.processingQueue.clear();
        // The build settings are static, so a test that sets them would otherwise leave them set
        // for the next one.
        OrderUpActivity.mJoymoaBuild = false;
        OrderUpActivity.sFreemiumMode = false;
        // The constructor is private, so reflection builds the fresh streamer.
        Constructor<XSysAudioStreamer> streamer = XSysAudioStreamer.class.getDeclaredConstructor();
        streamer.setAccessible(true);
        setStatic(XSysAudioStreamer.class, "sStreamer", streamer.newInstance());
        // Cleared so that the next getInstance builds a new manager. The reward-ad classes'
        // instances are cleared the same way.
        setStatic(OrderUpAmazonIAPManager.class, "instance", null);
        for (String name : new String[] {"RWDConnection", "RWDInternalCore", "RWDSession", "RWDVirtualCurrency"}) {
            setStatic(Class.forName("com.skplanet.rwd." + name), "mInstance", null);
        }
        // Tests such as the paid buy replace this store; each test starts from the default one.
        PurchasingManager.store = new PurchasingManager.Store();
    }

    @After
    public void tearDownPhone() {
        // Closed in reverse launch order. Activities already destroyed are skipped.
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            if (!mOpened.get(i).get().isDestroyed()) {
                mOpened.get(i).close();
            }
        }
        // Restored last, so that output printed while closing still reaches the buffer.
        System.setOut(mRealOut);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What was printed since the test began (or since clearOutput). */
    protected String output() {
        return mOutput.toString();
    }

    protected void clearOutput() {
        mOutput.reset();
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Phone.launch(cls, intent);
        mOpened.add(controller);
        return controller;
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(Phone.app(), cls)).get();
    }

    /** The game's screen with its GL surface (800x480), its billing set up. */
    protected OrderUpActivity launchGame() {
        OrderUpActivity game = launch(OrderUpActivity.class);
        // The view's renderer starts the engine on its first surface size, here 800x480.
        Phone.surface(game.mView, 800, 480);
        Phone.settle();
        return game;
    }

    protected void frame() {
        // Drives the newest game: sActivity is set by each onCreate. A frame runs the queued work
        // before the engine step.
        Phone.frames(OrderUpActivity.sActivity.mView, 1);
    }

    /**
     * The gold amount as the engine reports it, read directly rather than through the screen.
     */
    protected static int gold() {
        return OrderUpJNILib.getGoldAmount();
    }
}
