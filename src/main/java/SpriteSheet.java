import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One sprite set of a data file: record start is its image, record start + 1 "frameWidth frameHeight",
// record start + 2 the animations, a row each, listing its frames (cells of the image, left to right, row by row).
public final class SpriteSheet {
   private static int viewX;
   private static int viewY;
   private static int viewWidth = GameCanvas.screenWidth;
   private static int viewHeight = GameCanvas.screenHeight;
   public Image image;
   public int frameWidth;
   public int frameHeight;
   public short[][] frameData;
   public int frameTick;

   public SpriteSheet(DataFile data, int start) {
      this(data, start, -1);
   }

   public SpriteSheet(DataFile data, int start, int count) {
      this.image = GameUtil.loadImage(data.readString(start));
      short[] size = data.readShorts(start + 1);
      this.frameWidth = size[0];
      this.frameHeight = size[1];
      short[][] anims = data.readRows(start + 2);
      if(count < 0 || count > anims.length) {
         count = anims.length;
      }

      this.frameData = new short[count][];
      System.arraycopy(anims, 0, this.frameData, 0, count);
   }

   public static void setViewport(int x, int y, int width, int height) {
      viewX = x;
      viewY = y;
      viewWidth = width;
      viewHeight = height;
   }

   // draws a frame with its feet (bottom centre) at x, y; the frame wraps round the animation's length
   public final void draw(int x, int y, int anim, int frame, int transform, Graphics g) {
      short[] frames = this.frameData[anim];
      int cell = frames[(frame % frames.length + frames.length) % frames.length];
      int columns = this.image.getWidth() / this.frameWidth;
      g.setClip(viewX, viewY, viewWidth, viewHeight);
      g.drawRegion(this.image, cell % columns * this.frameWidth, cell / columns * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, 33);
   }

   public final void drawFrame(int x, int y, int anim, int frame, Graphics g) {
      this.draw(x, y, anim, frame, 0, g);
   }

   public final void drawFrame(int x, int y, int anim, int frame, int transform, Graphics g) {
      this.draw(x, y, anim, frame, transform, g);
   }
}
