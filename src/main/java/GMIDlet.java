/*
 * Starts the application. The constructor stores itself in instance before creating the splash
 * canvas, because that canvas needs instance to reach the Display; exit() ends the application.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    static GMIDlet instance;

    // 初始化应用状态并显示启动画布。
    public GMIDlet() {
        instance = this;
        new SplashCanvas();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
