// a monster's blow: it lands in the hitting frame of the owner's attack, on a hero within reach in front
public final class Attack {
   public Monster owner;
   public int reach = 50;
   public int hitFrame = 1;
   public int power;

   public Attack(byte kind, Monster owner, int power) {
      this.owner = owner;
      this.power = power;
   }

   public final void strike() {
      GameCanvas canvas = this.owner.canvas;
      Hero hero = canvas.hero;
      int dx = this.owner.facing == GameCanvas.dirRight ? hero.posX - this.owner.posX : this.owner.posX - hero.posX;
      if(this.owner.animFrame != this.hitFrame || hero.hp <= 0 || dx < -20 || dx > this.reach || Math.abs(hero.posY - this.owner.posY) >= 60) {
         return;
      }

      int damage = this.power - hero.defense;

      for(int i = 0; i < hero.bonuses.length; ++i) {
         damage -= hero.bonuses[i];
      }

      damage = Math.max(1, damage);
      hero.hp = Math.max(0, hero.hp - damage);
      GameCanvas.addEffect(2, 0, damage, 0);
      canvas.shaking = true;
      canvas.shakeFrames = 4;
      canvas.shakeX = 3;
      canvas.shakeY = 2;
      if(hero.hp == 0) {
         // the fade to game over
         hero.setAnim(14);
         canvas.moveDir = 0;
         canvas.transitioning = true;
      } else if(hero.action < 11) {
         hero.setAnim(4);
      }
   }
}
