/*
 * Acts as the application entry point and the hub the screens return to. The constructor builds
 * the shared high-score table and demo recorder and loads the images once, startApp shows the
 * splash screen, and startGame swaps in the game canvas driven by a 50 ms timer task. The single
 * instance is kept in a static field so that quit and showMenu can be called from any screen. Both
 * cancel the game timer before leaving, and because a cancelled java.util.Timer cannot be
 * rescheduled, startGame creates a fresh one for each game.
 */
package com.lanlenia.games.goldminer.full;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DemoRecorder;
import unnamed.GameTask;
import unnamed.HighScoreCanvas;
import unnamed.ImageLoader;
import unnamed.MainCanvas;
import unnamed.MinerCanvas;

public class GoldminerMidlet extends MIDlet {


    /**
     * Set by the constructor and cleared by quit; quit and showMenu use it without a null check,
     * so they assume the MIDlet has already been constructed.
     */
    private static GoldminerMidlet instance = null;
    public MinerCanvas gameCanvas=null;
    public GameTask gameTask=null;
    public HighScoreCanvas highScores;
    public DemoRecorder demo;
    public Timer timer=null;
    public GoldminerMidlet() {
        instance = this;

        highScores = new HighScoreCanvas(this);
        demo = new DemoRecorder();

        ImageLoader.loadImages();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(new MainCanvas(this,MainCanvas.SPLASH_MODE));
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * Cancels the game timer before notifying destruction so no GameTask runs against a destroyed
     * MIDlet.
     */
    public static void quit() {
        if(instance.timer!=null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    /**
     * Drops the game task and requests garbage collection before building a fresh menu canvas.
     */
    public static void showMenu() {
        if(instance.timer!=null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.gameTask=null;
        System.gc();
        Display.getDisplay(instance).setCurrent(new MainCanvas(instance,MainCanvas.MENU_MODE));
    }
    public void startGame() {
        try {
            gameCanvas=new MinerCanvas(this);
            gameTask=new GameTask(gameCanvas);
            timer=new Timer();
            timer.schedule(gameTask, 50, 50);
            gameCanvas.lastTickTime=System.currentTimeMillis();
            Display.getDisplay(this).setCurrent(gameCanvas);
        }catch(Exception exc) {
            Alert alert = new Alert("Exception occured",exc.toString(),null,AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // If building the game fails, the error alert stays until dismissed and the menu
            // screen follows it.
            Display.getDisplay(this).setCurrent(alert,new MainCanvas(this,MainCanvas.MENU_MODE));
        }
    }
}
