/*
 * Handles the MIDlet life cycle. The first startApp builds a GameCanvas with a 0 argument and
 * starts it. Later starts call showScreen, which shows the screen that initScreen built. pauseApp
 * and showScreen pass hide and show notices on to that screen, and destroyApp hands off to
 * SplashScreen.openLink.
 */
package puyo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SplashScreen;

public class Puyo extends MIDlet {
    private Display display;
    private	GameCanvas screen;
    /**
     * Static, so only the first startApp call takes the GameCanvas start path.
     */
    public static int startCount=0;

    public void startApp() {
	  // Later starts need initScreen to have set display and screen already, because showScreen
	  // uses both.
	  if(startCount==0){
    	 new GameCanvas(this, 0).start(); 
         startCount++;
	  }else
		this.showScreen();
    }

    public void pauseApp() {
	 	screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        SplashScreen.openLink(this);
    }

    public final void quit() {
        try {
            this.destroyApp(false);
            this.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public void initScreen() {
        display=Display.getDisplay(this);
		screen = new GameCanvas(this);
        screen.setFullScreenMode(true);
    }

    public void showScreen() {
        // MicroEmulator hides a screen that is set current again, so only a new screen is set.
        if (display.getCurrent() != screen)
            display.setCurrent(screen);
        screen.showNotify();
    }

    public void reinitScreen() {
        initScreen();
    }

    public void reshowScreen() {
        showScreen();
    }
}
