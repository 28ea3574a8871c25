package com.briberia.device.stub;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stands in for a display head of the device: its screen is drawn (headless java.awt) from the
 * Frame: the head, the frame, and one window per card with its name and card status.
 */
public class HeadProxy implements HeadProxyMBean {
    private final Frame frame;
    private final int head;
    private final String unit;

    public HeadProxy(Frame frame, int head, String unit) {
        this.frame = frame;
        this.head = head;
        this.unit = unit;
    }

    public String getSystemPropertiesReport() {
        return ExecutiveManagement.systemProperties("head " + head + " of unit " + unit);
    }

    public void dumpScreenCapture(String fileName, String format, Rectangle bounds) {
        BufferedImage screen = draw();
        if (bounds != null) {
            Rectangle clip = bounds.intersection(new Rectangle(screen.getWidth(), screen.getHeight()));
            if (clip.isEmpty()) {
                throw new IllegalArgumentException("Bounds outside the screen: " + bounds);
            }
            screen = screen.getSubimage(clip.x, clip.y, clip.width, clip.height);
        }
        try {
            if (!ImageIO.write(screen, format, new File(fileName))) {
                throw new IllegalArgumentException("No image writer for format " + format);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the screen capture to " + fileName + ": " + e.getMessage());
        }
    }

    private BufferedImage draw() {
        int width = Integer.parseInt(frame.get("head.width", "960"));
        int height = Integer.parseInt(frame.get("head.height", "540"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 24, 32));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("Head " + head + " - " + frame.get("frame.name", "") + " (model " + frame.modelId + ", unit " + unit + ")", 20, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        synchronized (frame) {
            int cols = 3;
            int cellWidth = (width - 40) / cols;
            int cellHeight = 90;
            int i = 0;
            for (Frame.Slot slot : frame.slots) {
                if (slot.card == null) {
                    continue;
                }
                int x = 20 + (i % cols) * cellWidth;
                int y = 70 + (i / cols) * (cellHeight + 10);
                Frame.Item status = slot.card.statuses.get("normalSafeMode");
                String state = status == null ? "?" : status.value;
                g.setColor("normal".equals(state) ? new Color(30, 110, 50) : "error".equals(state) ? new Color(150, 30, 30)
                        : new Color(140, 110, 20));
                g.fillRect(x, y, cellWidth - 10, cellHeight);
                g.setColor(Color.WHITE);
                g.drawString(slot.name + ": " + slot.card.name, x + 10, y + 25);
                g.drawString("s/n " + slot.card.serial + ", " + state, x + 10, y + 50);
                g.drawString("resets: " + slot.card.resets, x + 10, y + 75);
                i++;
            }
        }
        g.dispose();
        return image;
    }
}
