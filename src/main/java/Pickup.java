import javax.microedition.lcdui.Graphics;

// the people and props of /propData
public final class Pickup extends Actor {
   public byte category;
   public byte state;
   public byte variant;
   public int homeX;
   public int homeY;

   public Pickup(GameCanvas canvas) {
      super(canvas);
   }

   // category 19 plays its animation once, then goes
   public final void updateLogic() {
      this.state = 99;
   }

   // category 15 walks to and fro; the other moving props bob
   public final void move() {
      if(this.category == 15) {
         this.posX += this.facing == GameCanvas.dirRight ? 1 : -1;
      } else {
         this.posY += this.canvas.frameCounter / 4 % 2 == 0 ? 1 : -1;
      }
   }

   // category 15 turns round variant * 10 pixels from home
   public final void update() {
      if(this.category == 15 && (this.facing == GameCanvas.dirRight ? this.posX - this.homeX : this.homeX - this.posX) > this.variant * 10) {
         this.setFacing(1 - this.facing);
      }
   }

   public final void draw(Graphics g) {
      this.drawFrame(g);
   }
}
