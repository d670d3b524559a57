/*
 * Runs the start-up screen as a sequence of phases, driven by a thread that repaints about every
 * 83 ms. Each paint both draws and moves the state on. First one logo shows for a fixed number of
 * paints, then a pair of logos for the same count. One paint then loads and measures the last
 * logo. Next a sweep bar moves across that logo over a gradient with sparks until it reaches its
 * limit. A loading message follows, and finally the images are released, the thread is stopped and
 * GameCanvas is created. The constructor fills the shared GameResources screen values that all of
 * this drawing reads, so it must finish before the first paint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
    /**
     * Number of paints each timed logo stays up; at one paint per 83 ms pass this is about 0.75 s.
     */
    private final int holdFrames = 9;
    private int phase;
    private Image[] logos = new Image[4];
    private int logoWidth;
    private int logoHalfHeight;
    private int logoX;
    private int revealLimit;
    /**
     * Spark positions: entries 0 to 11 lie in the top third of the screen, and entries 12 to 15 in
     * a band from the middle down to two thirds.
     */
    private int[] sparkX = new int[16];
    private int[] sparkY = new int[16];
    /**
     * Horizontal offset of the sweep bar from logoX. It grows by 7 on each reveal frame and is
     * capped at revealLimit.
     */
    private int revealed = 0;
    private  int timer = 0;
    private  boolean running = true;
    /**
     * A missing or unreadable image leaves logos[i] null, because the exception is caught and
     * ignored.
     */
    void loadLogo(int i) {
        try {
            logos[i] = Image.createImage("/res/sp" + i + ".png");
        } catch (Exception e) {
        }
    }

     void releaseLogos() {
		for (int j = 0; j < logos.length; j++) {
			if (logos[j] != null) {
				logos[j] = null;
			}
		}
	}
    // 初始化应用状态并显示启动画布。
    public SplashCanvas() {
        // initResources must run first, since the spark ranges below and all painting read
        // screenInfo.
        initResources();
        timer = holdFrames;
        loadLogo(0);
        phase = 0;

        GameResources.random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 12; i++) {
			sparkX[i] = GameResources.randomBelow(GameResources.screenInfo[4]);
			sparkY[i] = GameResources.randomBelow(GameResources.screenInfo[5] / 3);
		}
        for (int i = 12; i < 16; i++) {
            sparkX[i] = GameResources.randomBelow(GameResources.screenInfo[4]);
            sparkY[i] = GameResources.randomBelow(GameResources.screenInfo[5] * 2 / 3);

            // i-- cancels the loop's i++, so the same slot is drawn again until its y is at least
            // half the screen height. With a height of 320 that keeps values from 160 up to the
            // 213 bound.
            if (sparkY[i] < GameResources.screenInfo[5] / 2) {
                i--;
            }
        }
        // Showing the canvas needs GMIDlet.instance, which GMIDlet's constructor sets before it
        // creates this canvas.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }
    private void checkRevealDone(){

        // An equality test is enough because drawSplash clamps revealed with Math.min, so it lands
        // exactly on revealLimit.
        if (this.revealed == this.revealLimit) {
            phase++;
            timer = 0;
        }
    }
    private void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
        // Gradient below the middle: step i paints two rows at height/2 + 2i. Red and green are i,
        // and blue is 5i capped at 255, which it reaches at i = 51.
        for (int i = 0; i < GameResources.screenInfo[5] / 2; i++) {
            int blue = Math.min(255, i * 5);
            g.setColor(i, i, blue);
            g.drawLine(0, i * 2 + GameResources.screenInfo[5] / 2, GameResources.screenInfo[4], i * 2 + GameResources.screenInfo[5] / 2);
            g.drawLine(0, i * 2 + GameResources.screenInfo[5] / 2 + 1, GameResources.screenInfo[4], i * 2 + GameResources.screenInfo[5] / 2 + 1);
        }
        // 裁剪到标志所在区域
        g.setClip(logoX, GameResources.screenInfo[5] / 3, logoWidth, logoHalfHeight);
        g.drawImage(logos[3], logoX, GameResources.screenInfo[5] / 3, Graphics.TOP | Graphics.LEFT);

        // Three vertical lines on each side of logoX + revealed form the bar, dimming at each step
        // outward. revealed only positions this bar; the logo image is drawn in full.
        for (int i = 0; i < 3; i++) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            g.drawLine(revealed + i + logoX, GameResources.screenInfo[5] / 3, revealed + i + logoX, GameResources.screenInfo[5] / 3 + logoHalfHeight - 5);
            g.drawLine(revealed - i + logoX, GameResources.screenInfo[5] / 3, revealed - i + logoX, GameResources.screenInfo[5] / 3 + logoHalfHeight - 5);
        }
        // 将图像的下半部分绘制到同一裁剪区域
        g.drawImage(logos[3], logoX, GameResources.screenInfo[5] / 3 - logoHalfHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
        // The bar moves 7 pixels per frame. With a 100-pixel logo revealLimit is 96, so revealed
        // runs 7, 14 … 91, 96, and the reveal ends after 14 frames.
        revealed = Math.min(revealed + 7, revealLimit);


        g.setColor(0xffffff);
        for (int i = 0; i < 16; i++) {
			drawSpark(g, sparkX[i], sparkY[i], 1);
		}
        // Each frame one spark chosen at random is redrawn with the larger cross shape on top of
        // its dot.
        int index = GameResources.randomBelow(16);
        drawSpark(g, sparkX[index], sparkY[index], 2);
        g.setColor(0xE4DC04);
        g.setClip(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
    }
    /**
     * Size 1 draws a single pixel; size 2 draws a cross reaching two pixels each way plus a small
     * square. Any other size draws nothing.
     */
    private void drawSpark(Graphics g, int x, int y, int size) {
        if (size == 1) {
            g.drawLine(x, y, x, y);
        } else if (size == 2) {
            g.drawLine(x - size, y, x + size, y);
            g.drawLine(x, y - size, x, y + size);
            g.drawRect(x - 1, y - 1, size, size);
        }
    }
    protected void paint(Graphics g) {
        switch (phase) {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
                g.drawImage(logos[0], GameResources.screenInfo[4]/2, GameResources.screenInfo[5]/2, Graphics.VCENTER | Graphics.HCENTER);
                // timer starts at holdFrames, so it reaches 0 on the ninth paint of this phase.
                timer = Math.max(0, timer - 1);
                if (timer == 0) {
                    // Only the images needed for the next phase stay loaded.
                    releaseLogos();
                    loadLogo(1);
                    loadLogo(2);
                    timer = holdFrames;
                    phase = 1;
                }
                break;
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
     
                // Logo 1 sits 60 pixels above the vertical centre and logo 2 sits 10 pixels below
                // it, both centred on screenInfo[8].
                g.drawImage(logos[1], GameResources.screenInfo[8], GameResources.screenInfo[11] - 60, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(logos[2], GameResources.screenInfo[8], GameResources.screenInfo[11] + 10, Graphics.TOP | Graphics.HCENTER);
                timer = Math.max(0, timer - 1);
                if (timer == 0) {
                    releaseLogos();
                    phase = 2;
                }
                break;
            case 2:
                // This phase draws nothing. It only loads the reveal image and computes its
                // geometry, and phase 3 starts on the next paint.
                loadLogo(3);
                logoWidth = logos[3].getWidth();
                logoHalfHeight = (logos[3].getHeight() / 2);
                // Centres the logo horizontally: on a 240-wide screen a 100-pixel logo gives logoX
                // = 70.
                logoX = (GameResources.screenInfo[4] - logoWidth) / 2;
                revealLimit = logoWidth - 4;
                timer = holdFrames;
                phase++;
                break;
            case 3:
                drawSplash(g);
                checkRevealDone();
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
                g.setColor(0xff00);
                g.setFont(GameResources.font);
                // Drawn on a single paint; phase 5 follows on the next pass of the run loop.
                g.drawString("数据载入中...", GameResources.screenInfo[8], GameResources.screenInfo[5] - 20, Graphics.TOP | Graphics.HCENTER);
                phase++;
                break;
            // This case first moves phase past 5 so that later paints fall to default and do
            // nothing. Setting running to false ends the run loop after its current pass.
            case 5:
                //结束启动画面进入新的GameCanvas
				phase++;
				releaseLogos();
				logos = null;
                sparkX = null;
                sparkY = null;
				running = false;
				System.gc();
				new GameCanvas();
                break;
            default:
                break;
        }
    }
     /**
     * 线程执行
     */
     public void run() {
        // Each pass repaints, then waits until 83 ms have passed since the pass began. The elapsed
        // >= 0 test ends the wait early if the clock goes backwards.
        while (running) {
            Thread.yield();
            long time = System.currentTimeMillis();
            refresh();
            long elapsed;
            do {
                System.gc();
                Thread.yield();
            } while (((elapsed = System.currentTimeMillis() - time) < 83L) && elapsed >= 0L);
        }
    }
     /**
     * 刷新界面
     */
     public void refresh() {
        // serviceRepaints blocks until the pending paint has run, so each pass finishes one paint
        // before it starts waiting.
        repaint();
        serviceRepaints();
    }
   
    /**
     * 初始化字体、随机数和屏幕参数，并清空各种状态
     */
    protected void initResources() {
        // 字体
        GameResources.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameResources.largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // 初始化随机种子
        GameResources.random = new Random(System.currentTimeMillis());

        // 清空screenInfo
        for (int i = 0; i <50; i++) {
            // Resets every shared slot that start-up writes, 50 screenInfo entries and 30 flags,
            // before the screen is fixed at 240 by 320.
            GameResources.screenInfo[i] = 0;
        }

        //清空 flags
        for (int i = 0; i < 30; i++) {
            GameResources.flags[i] = false;
        }

        // Entries 4 and 5 are the width and height used by every fillRect here. Entries 8 to 13
        // are their halves and thirds: 120, 80 and 160 across, and 160, 106 and 213 down.
        GameResources.screenInfo[4] = 240;
        GameResources.screenInfo[5] = 320;
        // The character width comes from hintChars[0] in the small font, so the font must be set
        // above first.
        GameResources.screenInfo[6] = GameResources.font.charWidth(GameResources.hintChars[0]);
        GameResources.screenInfo[7] = GameResources.font.getHeight();
        GameResources.screenInfo[8] = GameResources.screenInfo[4] / 2;
        GameResources.screenInfo[9] = GameResources.screenInfo[4] / 3;
        GameResources.screenInfo[10] = GameResources.screenInfo[4] * 2 / 3;
        GameResources.screenInfo[11] = GameResources.screenInfo[5] / 2;
        GameResources.screenInfo[12] = GameResources.screenInfo[5] / 3;
        GameResources.screenInfo[13] = GameResources.screenInfo[5] * 2 / 3;


    }
}
