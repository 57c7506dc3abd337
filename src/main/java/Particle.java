/*
 * A drifting sprite that moves up and left by speed pixels on each update and marks itself dead
 * (state 0) when its life runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a light drifting over the title and the poem; variant picks one of the two halves of its image
public final class Particle {
   public int state = 1;
   public int variant;
   public int x;
   public int y;
   public int speed;
   public int life;
   public Image image;

   public Particle(int kind, int variant, int x, int y, int speed, int life, Image image) {
      this.variant = variant;
      this.x = x;
      this.y = y;
      this.speed = speed;
      this.life = life;
      this.image = image;
   }

   public final void update() {
      this.x -= this.speed;
      this.y -= this.speed;
      // Only the right and bottom edges end it early, and it crosses them only when speed is
      // negative.
      if(--this.life <= 0 || this.x > GameCanvas.screenWidth || this.y > GameCanvas.screenHeight) {
         this.state = 0;
      }
   }

   public final void draw(Graphics g) {
      int width = this.image.getWidth() / 2;
      // Anchor 3 centres the half-width cell on x, y.
      g.drawRegion(this.image, this.variant * width, 0, width, this.image.getHeight(), 0, this.x, this.y, 3);
   }

   public final void release() {
      this.image = null;
      this.state = 0;
   }
}
