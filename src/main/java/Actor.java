import javax.microedition.lcdui.Graphics;

// a figure on the map: posX, posY are its feet in map coordinates
public class Actor {
   public GameCanvas canvas;
   public SpriteSheet sprite;
   public int posX;
   public int posY;
   public int velocityY;
   public boolean onGround;
   public int type;
   public int action;
   public int animFrame;
   public int facing = GameCanvas.dirRight;
   public int frame;
   public int hp;
   public int maxHp;
   public boolean done;

   public Actor(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public void setKind(int kind) {
      this.sprite = this.canvas.sprites[kind];
      this.type = kind;
   }

   public final void setAnim(int a) {
      this.action = a;
      this.animFrame = 0;
      this.done = false;
   }

   // the sheets face right: facing left draws them mirrored
   public final void setFacing(int f) {
      this.facing = f;
      this.frame = f == GameCanvas.dirRight ? 0 : 2;
   }

   public void tick() {
      if(++this.animFrame >= this.sprite.frameData[this.action].length) {
         this.animFrame = 0;
         this.done = true;
      }
   }

   protected final void drawFrame(Graphics g) {
      this.sprite.draw(this.posX - GameCanvas.cameraX + this.canvas.shakeOffX, this.posY - GameCanvas.cameraY + this.canvas.shakeOffY, this.action, this.animFrame, this.frame, g);
   }

   // story scenes only draw their actors, so drawing moves the animation on
   public void draw(Graphics g) {
      this.drawFrame(g);
      this.tick();
   }

   // falls onto the ground or the ledge below
   protected final void fall() {
      int floor = this.canvas.worldMap.floorBelow(this.posX, this.posY);
      this.velocityY += 3;
      if(this.velocityY >= 0 && this.posY + this.velocityY >= floor) {
         this.posY = floor;
         this.velocityY = 0;
         this.onGround = true;
      } else {
         this.posY += this.velocityY;
         this.onGround = false;
      }
   }
}
