/*
 * Runs an enemy's behaviour each frame. updateLogic decides between idle, walking and attacking
 * only while the animation is below 2; move walks and applies gravity; update strikes during the
 * attack animation and returns to idle after an attack or flinch. tick also flags needsUpdate when
 * the hero is within a screen width horizontally.
 */
import javax.microedition.lcdui.Graphics;

// animations 0 idle, 1 walk, 2 attack, 3 flinch, 5 death
public final class Monster extends Actor {
   // the exp that killing each type (5 to 10) is worth
   private static final int[] expOf = {10, 200, 15, 15, 60, 100};
   public int mp;
   public int maxMp;
   public int speed;
   public Attack attack;
   public int expValue;
   public boolean needsUpdate;

   public Monster(GameCanvas canvas) {
      super(canvas);
      this.setFacing(GameCanvas.dirLeft);
   }

   public final void setSpriteId(int id) {
      this.setKind(id);
      // id has to lie in 5..10, or expOf is indexed out of range.
      this.expValue = expOf[id - 5];
   }

   public final void tick() {
      super.tick();
      this.needsUpdate = Math.abs(this.canvas.hero.posX - this.posX) < GameCanvas.screenWidth;
   }

   // near the hero it walks up and strikes within reach; otherwise it idles or wanders
   public final void updateLogic() {
      Hero hero = this.canvas.hero;
      if(this.action >= 2) {
         return;
      }

      int dx = hero.posX - this.posX;
      if(Math.abs(dx) < 200 && Math.abs(hero.posY - this.posY) < 60 && hero.hp > 0) {
         this.setFacing(dx < 0 ? GameCanvas.dirLeft : GameCanvas.dirRight);
         if(Math.abs(dx) <= this.attack.reach) {
            // In reach, it attacks only when randomBelow(20) returns 0; otherwise it stands idle
            // facing the hero.
            if(GameUtil.randomBelow(20) == 0) {
               this.setAnim(2);
            } else if(this.action != 0) {
               this.setAnim(0);
            }
         } else if(this.action != 1) {
            this.setAnim(1);
         }
      } else if(GameUtil.randomBelow(30) == 0) {
         // Away from the hero it switches between idle and walking, with a random facing, only
         // when randomBelow(30) returns 0.
         this.setAnim(this.action == 0 ? 1 : 0);
         this.setFacing(GameUtil.randomBelow(2));
      }
   }

   public final void move() {
      if(this.action == 1) {
         // speed / 5 is integer division, so a speed below 5 never moves the monster.
         this.posX += this.facing == GameCanvas.dirRight ? this.speed / 5 : -this.speed / 5;
         if(this.posX < 20 || this.posX > this.canvas.worldMap.mapWidth - 20) {
            // Past a margin the position is clamped back to 20 .. mapWidth - 20 and the monster
            // turns round.
            this.posX = Math.max(20, Math.min(this.posX, this.canvas.worldMap.mapWidth - 20));
            this.setFacing(1 - this.facing);
         }
      }

      this.fall();
   }

   public final void update() {
      if(this.action == 2) {
         this.attack.strike();
      }

      // Death (5) is never reset, so a dead monster stays on it.
      if(this.done && (this.action == 2 || this.action == 3)) {
         this.setAnim(0);
      }
   }

   public final void draw(Graphics g) {
      this.drawFrame(g);
   }
}
