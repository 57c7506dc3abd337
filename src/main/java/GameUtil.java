/*
 * Static helpers for loading and resizing images, random numbers, and drawing text, pop-up boxes
 * and translucent fills.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
   private static Random random = new Random();

   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         // A missing or unreadable image yields null, which callers must handle.
         return null;
      }
   }

   public static Image scaleImage(Image image, int width, int height) {
      int srcWidth = image.getWidth();
      int srcHeight = image.getHeight();
      int[] src = new int[srcWidth * srcHeight];
      image.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
      int[] pixels = new int[width * height];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            // Nearest-neighbour sampling: scaling from 100 to 50 pixels wide maps x = 10 to source
            // x = 20, and the source row is worked out as a whole index before it is multiplied by
            // srcWidth.
            pixels[y * width + x] = src[y * srcHeight / height * srcWidth + x * srcWidth / width];
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   public static int randomInt(int min, int max) {
      // Both ends are inclusive, so randomInt(3, 5) returns 3, 4 or 5; a max below min makes
      // nextInt throw.
      return min + random.nextInt(max - min + 1);
   }

   public static int randomBelow(int n) {
      return random.nextInt(n);
   }

   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static void drawPopup(Graphics g, String title, String message) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      // A black box 70 pixels tall starting 25 above the centre, framed twice in white; the red
      // title sits bottom-anchored on the centre line and the white message 22 pixels lower.
      g.fillRect(5, GameCanvas.centerY - 25, GameCanvas.screenWidth - 10, 70);
      g.setColor(16777215);
      g.drawRect(5, GameCanvas.centerY - 26, GameCanvas.screenWidth - 10, 72);
      g.drawRect(10, GameCanvas.centerY - 23, GameCanvas.screenWidth - 20, 66);
      drawText(g, title, GameCanvas.centerX, GameCanvas.centerY, 33, 16711680);
      drawText(g, message, GameCanvas.centerX, GameCanvas.centerY + 22, 33, 16777215);
   }

   public static void fillAlpha(Graphics g, int x, int y, int width, int height, int argb) {
      int[] pixels = new int[width * height];

      for(int i = 0; i < pixels.length; ++i) {
         pixels[i] = argb;
      }

      // Per-pixel ARGB is used because fillRect takes no alpha; passing true makes drawRGB blend
      // the pixels.
      g.drawRGB(pixels, 0, width, x, y, width, height, true);
   }
}
