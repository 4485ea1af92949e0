/*
 * Runs a screen-wide effect of 40 particles kept in static parallel arrays: mode 0 is off, mode 1
 * draws falling white slanted lines, and mode 2 draws snow images. setup picks the mode and
 * scatters the particles, update moves them once per call and respawns any that leave, and draw
 * renders them. setup(2) must run before drawing in mode 2, because it loads the images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Weather {
    static byte mode;
    static int[] posX = new int[40];
    static int[] posY = new int[40];
    /**
     * variant is the line length in mode 1 and the image index in mode 2.
     */
    static int[] variant = new int[40];
    static int[] speedX = new int[40];
    static int[] speedY = new int[40];
    public static Image[] images;

    public static void setup(byte newMode) {
        mode = newMode;

        for (int i = 0; i < 40; ++i) {
            posX[i] = Draw.randomInt(10, Display2.width);
            posY[i] = Draw.randomInt(10, Display2.height);
            if (newMode == 1) {
                variant[i] = Draw.randomInt(1, 15);
                speedX[i] = -3;
                speedY[i] = Draw.randomInt(3, 10);
            } else if (newMode == 2) {
                variant[i] = Draw.randomInt(0, 3);
                speedX[i] = Draw.randomInt(-2, 0);
                speedY[i] = Draw.randomInt(1, 4);
                // Images are loaded only the first time mode 2 is set up, and they stay cached for
                // later calls.
                if (images == null) {
                    images = new Image[3];

                    for (int imageIndex = 0; imageIndex < 3; ++imageIndex) {
                        images[imageIndex] = Draw.loadImage(GameCanvas.imageDir + "snow" + imageIndex + GameCanvas.imageExt);
                    }
                }
            }
        }

    }

    public static void update() {
        if (mode == 0) {
            return;
        }

        if (mode == 1) {
            for (int i = 0; i < 40; ++i) {
                // respawn particles that left the screen, alternating top and right edges
                if (posX[i] <= 0 || posY[i] >= Display2.height) {
                    if ((i & 1) == 0) {
                        posX[i] = Draw.randomInt(20, Display2.width);
                        posY[i] = Draw.randomInt(-20, 0);
                    } else {
                        posX[i] = Draw.randomInt(Display2.width, Display2.width + 20);
                        posY[i] = Draw.randomInt(0, Display2.height - 20);
                    }

                    variant[i] = Draw.randomInt(1, 15);
                    speedX[i] = -3;
                    speedY[i] = Draw.randomInt(3, 10);
                }

                // Movement comes after the respawn check, so a particle that moves off screen is
                // drawn once out of view and respawns on the next call.
                posX[i] += speedX[i];
                posY[i] += speedY[i];
            }
        } else if (mode == 2) {
            for (int i = 0; i < 40; ++i) {
                // Same respawn rule as mode 1, with slower drift; a particle whose speedX is 0 can
                // only leave through the bottom.
                if (posX[i] <= 0 || posY[i] >= Display2.height) {
                    if ((i & 1) == 0) {
                        posX[i] = Draw.randomInt(20, Display2.width);
                        posY[i] = Draw.randomInt(-20, 0);
                    } else {
                        posX[i] = Draw.randomInt(Display2.width, Display2.width + 20);
                        posY[i] = Draw.randomInt(0, Display2.height - 20);
                    }

                    variant[i] = Draw.randomInt(0, 3);
                    speedX[i] = Draw.randomInt(-2, 0);
                    speedY[i] = Draw.randomInt(1, 4);
                }

                posX[i] += speedX[i];
                posY[i] += speedY[i];
            }
        }

    }

    public static void draw(Graphics g) {
        if (mode == 0) {
            return;
        }

        if (mode == 1) {
            for (int i = 0; i < 40; ++i) {
                g.setColor(16777215);
                // Each white line runs from the particle down by variant and left by half of it,
                // so a variant of 10 draws a streak 5 pixels wide and 10 pixels tall.
                g.drawLine(posX[i], posY[i], posX[i] - (variant[i] >> 1), posY[i] + variant[i]);
            }
        } else if (mode == 2) {
            for (int i = 0; i < 40; ++i) {
                Draw.drawImage(g, images[variant[i]], posX[i], posY[i], 0);
            }
        }

    }
}
