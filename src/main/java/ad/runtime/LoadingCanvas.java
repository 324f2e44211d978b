/*
 * Draws the black waiting screen with a logo, a bilingual status label, a progress bar, a
 * size/cost line and two address lines, and also runs as a Runnable to animate the bar. The app's
 * downloadInProgress flag is shared state: reset sets it, run loops while it holds, and paint uses
 * it with progressPercent to choose between a sliding segment and a percentage bar. The first
 * paint also switches the canvas to full screen, stores the display size in the app and starts
 * device detection.
 */
package ad.runtime;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Loading screen shown while connecting, sending scores or downloading
final class LoadingCanvas extends Canvas implements Runnable {
    private final AdRuntime app;
    public long progressPercent;   // download progress percentage (-1 = indeterminate)
    private Image logo;
    private int animOffset;        // animation offset for indeterminate progress bar
    private boolean fullScreenApplied;

    LoadingCanvas(AdRuntime app, boolean pendingInit) {
        this.app = app;
        fullScreenApplied = false;
        logo = null;
        // A missing or unreadable image leaves logo null, and paint then skips drawing it.
        try {
            // Load logo from resources
            this.logo = Image.createImage("/frx.png");
        } catch (Exception e) {
        }
        reset();
        fullScreenApplied = false;
        AdRuntime.clearCanvasShown(app, false);
    }

    // Reset loading state to indeterminate
    public final void reset() {
        app.downloadInProgress = true;
        // A value of -1 stops paint from drawing the sliding segment until run has advanced it at
        // least once.
        animOffset = -1;
        progressPercent = -1L;
    }

    // Animation thread - updates progress bar animation
    public final void run() {
        while (app.downloadInProgress) {
            try {
                // The segment moves 2 px per frame across half the screen width: with screenWidth
                // 240 it travels from 0 to 120 and then starts over at 0.
                animOffset += 2;
                if (animOffset > app.screenWidth / 2) {
                    animOffset = 0;
                }
                repaint();
                serviceRepaints();
                // wait needs this object's monitor, and the 100 ms timeout paces the loop.
                // Exceptions are swallowed, so the loop ends only when the flag clears.
                synchronized (this) {
                    wait(100L);
                }
            } catch (Exception e) {
            }
            Thread.yield();
        }
    }

    // Paints the loading screen with bilingual text
    protected final void paint(Graphics g) {
        int width = AdRuntime.getDisplayOf(app).getCurrent().getWidth();
        int height = AdRuntime.getDisplayOf(app).getCurrent().getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(240, 240, 240);

        String[] loadingLabel = {"Загрузка...", "Loading..."};
        String[] url = {"wap.gameportal.example", "www.gameportal.example"};

        if (app.downloadInProgress) {
            if (animOffset >= 0) {
                int barWidth = 10;
                // Shortens the 10 px segment at its right end so it stays inside the frame: with
                // screenWidth 240 and animOffset 115 it is 5 px wide.
                if (animOffset + 10 > app.screenWidth / 2) {
                    barWidth = (app.screenWidth / 2) - animOffset;
                }
                g.drawRect((getWidth() / 4) - 2, (getHeight() / 2) + 20 - 2, (getWidth() / 2) + 3, 13);
                g.fillRect((getWidth() / 4) + animOffset, (getHeight() / 2) + 20, barWidth, 10);

                if (AdRuntime.isCanvasShown(app)) {
                    loadingLabel[0] = "Отправка очков...";
                    loadingLabel[1] = "Sending scores...";
                } else {
                    loadingLabel[0] = "Соединение...";
                    loadingLabel[1] = "Connecting...";
                }
            }
        } else if (progressPercent > 0) {
            StringBuffer sb = new StringBuffer();
            byte localeIdx = app.localeIndex;
            String tempLabel = sb.append(loadingLabel[localeIdx]).append("").append(progressPercent).append("%").toString();
            loadingLabel[localeIdx] = tempLabel;
            g.drawRect((getWidth() / 4) - 2, (getHeight() / 2) + 20 - 2, (getWidth() / 2) + 3, 13);
            // The filled width scales with the percentage: on a 240 px canvas, 50% gives 120 * 50
            // / 100 = 60 px.
            g.fillRect(getWidth() / 4, (getHeight() / 2) + 20, (int) (getWidth() / 2 * progressPercent / 100L), 10);
        }

        // Integer division by 4, so 7 gives a cost of 1.
        app.downloadCost = app.downloadedKb / 4;
        String sizePrefix = "0,";
        String costPrefix = "0,";

        // Appends zeros after "0," until the number has three digits: 5 becomes "0,005" and 42
        // becomes "0,042", while 1234 stays "0,1234".
        int i = 3;
        while (i > Integer.toString(app.downloadedKb).length()) {
            sizePrefix = sizePrefix + "0";
            i--;
        }

        i = 3;
        while (i > Integer.toString(app.downloadCost).length()) {
            costPrefix = costPrefix + "0";
            i--;
        }

        String statusText = sizePrefix + app.downloadedKb + "Mb/~" + costPrefix + app.downloadCost + "$";
        g.drawString(loadingLabel[app.localeIndex], getWidth() / 2, (getHeight() / 2) - 5, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(statusText, width / 2, (height / 2) + 10, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(url[0], width / 2, height - 5, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(url[1], width / 2, height - 20, Graphics.HCENTER | Graphics.BASELINE);

        if (logo != null) {
            g.drawImage(logo, width / 2, (height / 2) - logo.getHeight() - 10, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Runs only on the first paint. Clearing downloadInProgress ends the run loop and sends
        // later paints to the percentage branch, and the size read from the current displayable
        // becomes the app's screen size.
        if (!fullScreenApplied) {
            fullScreenApplied = true;
            app.downloadInProgress = false;
            app.screenWidth = width;
            app.screenHeight = height;
            setFullScreenMode(true);
            AdRuntime.startDeviceDetection(app, (byte) 64);
        }
    }
}
