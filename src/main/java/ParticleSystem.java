/*
 * Animates and draws a fixed pool of particles kept as parallel arrays, one slot per particle. The
 * constructor sizes the pool and fixes a draw style by type, and setParticle fills a slot. Each
 * render call both steps every live slot and paints it, so the caller drives the motion by calling
 * render once per frame. A slot is live while its life stays above zero, and it is skipped after
 * that until setParticle refills it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem {

    public int[] posX;
    public int[] posY;
    public int[] velX;
    public int[] velY;
    public int[] accelX;
    public int[] accelY;
    public int[] life;
    public int[] lifeDecay;
    /**
     * Shared image for type 0. It must be set before render, because the constructor leaves it
     * null.
     */
    public Image particleImage;
    public Image[] particleImages;
    public int type;
    public int trailStyle;

    public ParticleSystem(int numParticles, int type) {
        this.posX = new int[numParticles];
        this.posY = new int[numParticles];
        this.velX = new int[numParticles];
        this.velY = new int[numParticles];
        this.accelX = new int[numParticles];
        this.accelY = new int[numParticles];
        this.life = new int[numParticles];
        this.lifeDecay = new int[numParticles];
        this.type = type;
        if (type == 1) { //different particle for each index
            particleImages = new Image[numParticles];
        }
    }

    public void setParticle(int index, int x, int y, int vX, int vY, int aX, int aY, int particleLife, int particleDecay, Image image) {
        this.posX[index] = x;
        this.posY[index] = y;
        this.velX[index] = vX;
        this.velY[index] = vY;
        this.accelX[index] = aX;
        this.accelY[index] = aY;
        this.life[index] = particleLife;
        this.lifeDecay[index] = particleDecay;
        if (type == 1) {
            particleImages[index] = image;
        }
    }

    public void render(Graphics g) {
        int numParticles = posX.length;
        for (int i = 0; i < numParticles; i++) {
            if (life[i] > 0) {
                // Position moves by the current velocity before acceleration updates it. Life
                // drops by lifeDecay, so a decay of 0 keeps the particle alive indefinitely.
                posX[i] += velX[i];
                posY[i] += velY[i];
                velX[i] += accelX[i];
                velY[i] += accelY[i];
                life[i] -= lifeDecay[i];
                if (type == 0) {
                    g.drawImage(particleImage, posX[i], posY[i], Graphics.TOP | Graphics.HCENTER);
                    if (trailStyle == 1) { //draw a trail 
                        int radius = 4;
                        g.setColor(0xFF0000);
                        // The trail dots sit half, one and one and a half velocity steps behind
                        // the new position, fading from red toward pale red.
                        g.fillArc(posX[i] - velX[i] / 2, posY[i] - velY[i] / 2, radius, radius, 0, 360);
                        g.setColor(0xFF2222);
                        g.fillArc(posX[i] - velX[i], posY[i] - velY[i], radius, radius, 0, 360);
                        g.setColor(0xFF9999);
                        g.fillArc(posX[i] - velX[i] * 3 / 2, posY[i] - velY[i] * 3 / 2, radius, radius, 0, 360);
                    }
                } else if (type == 1) { //different particle for each index
                    g.drawImage(particleImages[i], posX[i], posY[i], Graphics.TOP | Graphics.HCENTER);
                } else if (type == 2) {
                    // A fresh random colour is picked per particle per frame. The absolute value
                    // of the remainder keeps it within 0 to 16777214, and a zero-length line
                    // paints a single pixel.
                    g.setColor(Math.abs(new Random().nextInt() % 16777215));
                    g.drawLine(posX[i], posY[i], posX[i], posY[i]);
                } else if (type == 3) {
                    int radius = 10;
                    // Four 6 by 10 ellipses are placed ahead of the particle at zero, half, one
                    // and one and a half velocity steps.
                    g.fillArc(posX[i], posY[i], radius - 4, radius, 0, 360);
                    g.fillArc(posX[i] + velX[i] / 2, posY[i] + velY[i] / 2, radius - 4, radius, 0, 360);
                    g.fillArc(posX[i] + velX[i], posY[i] + velY[i], radius - 4, radius, 0, 360);
                    g.fillArc(posX[i] + velX[i] * 3 / 2, posY[i] + velY[i] * 3 / 2, radius - 4, radius, 0, 360);
                } else if (type == 4) { //rain
                    // j runs over -1 and 0 only, giving two one-pixel columns. The left column is
                    // 8 pixels tall, one pixel lower and slightly darker; the right column is 9
                    // pixels tall.
                    for (int j = -1; j < 1; j++) {
                        g.setColor(10 + j * 3, 160 + j * 3, 255);
                        g.fillRect(posX[i] + j, posY[i] + Math.abs(j),
                                1,
                                5 + (4 - Math.abs(j)));
                    }
                } else if (type == 5) { //small red dot
                    // The red channel ranges from 50 to 249 and changes every frame.
                    g.setColor(Math.abs(new Random().nextInt() % 200) + 50, 0, 0);
                    g.fillArc(posX[i], posY[i], 3, 3, 0, 360);
                }
            }
        }
    }
}
