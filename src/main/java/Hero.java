/*
 * Holds the player's stats, bag and movement, and turns key presses into animations, jumps and a
 * walking direction stored on the canvas as moveDir. onKey and onKeyUp set moveDir, jumps and
 * attacks; updateLogic picks idle, walk or jump only while no attack or flinch is playing; move
 * applies walking or jump drift, edge exits and gravity; update advances the animation and ends or
 * chains attacks. touchObject resolves a blow against a Monster or selects a nearby Pickup, and
 * addItem also advances a collection task on the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the player: animations 0 idle, 1 walk, 2 jump, 4 flinch, 6-8 the combo, 9-13 the skills (11 the strong attack), 14 death
public final class Hero extends Actor {
   // the effect of sprites[1] that each of the animations 8-13 shows
   private static final int[] effectOf = {3, 0, 1, 2, 4, 5};
   public int level = 1;
   public int mp = 0;
   public int maxMp = 100;
   public int hunger = 100;
   public int maxHunger = 100;
   public int attack = 20;
   public int defense = 2;
   public int speed = 6;
   public int luck = 5;
   public int rank = 1;
   public int skill = 1;
   public int exp = 0;
   public int expNeeded = 50;
   public int gold = 100;
   public int silver = 0;
   /**
    * Each row is {id, count}; slots 0..itemCount-1 are used and removeItem keeps them packed at
    * the front.
    */
   public int[][] items = new int[12][2];
   public int itemCount = 0;
   public int[] levels = new int[5];
   public int[] bonuses = new int[5];
   public boolean bagFull;
   public boolean levelUp;
   public int levelUpTick;
   public boolean showAura;
   public int auraTick;
   public Image auraImage;
   public boolean skillActive;
   public int jumpX;
   public boolean comboQueued;

   public Hero(GameCanvas canvas) {
      super(canvas);
      this.hp = this.maxHp = 100;
      this.auraImage = GameUtil.loadImage("/aura.png");
   }

   public final void onKey(int k) {
      // Keys -6 and -7 stop the hero and open the game menu, differing only in the subState they
      // set (0 or 1); gameState 5 hands input to the menu.
      if(k == -6 || k == -7) {
         MenuScreen menu = this.canvas.gameMenu;
         this.canvas.moveDir = 0;
         this.setVelocity(0, 0);
         this.setAnim(0);
         menu.state = 0;
         menu.subState = (byte)(k == -6 ? 0 : 1);
         menu.slideX = -64;
         menu.cursor = 1;
         menu.exiting = false;
         this.canvas.gameState = 5;
         return;
      }

      // walking keys hold through attacks and flinches
      if(k == Canvas.KEY_NUM4 || k == -3 || k == Canvas.KEY_NUM6 || k == -4) {
         this.canvas.moveDir = k == Canvas.KEY_NUM4 || k == -3 ? 1 : 2;
         return;
      }

      // While flinching (4) or in any animation from 6 up, other keys are ignored; fire pressed
      // during combo hit 6 or 7 only queues the next hit, which update starts when the current one
      // ends.
      if(this.action >= 6 || this.action == 4) {
         if((k == Canvas.KEY_NUM5 || k == -5) && (this.action == 6 || this.action == 7)) {
            this.comboQueued = true;
         }

         return;
      }

      switch(k) {
      case -5:
      case Canvas.KEY_NUM5:
         this.setAnim(6);
         break;
      case -2:
      case Canvas.KEY_NUM8:
         // drops through a ledge, not through the ground
         if(this.onGround && this.posY < this.canvas.worldMap.groundY) {
            ++this.posY;
            this.onGround = false;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         this.jump(0);
         break;
      case Canvas.KEY_NUM1:
         this.setFacing(GameCanvas.dirLeft);
         // Diagonal jumps turn the hero first, then carry speed as horizontal drift while
         // airborne.
         this.jump(-this.speed);
         break;
      case Canvas.KEY_NUM3:
         this.setFacing(GameCanvas.dirRight);
         this.jump(this.speed);
         break;
      case Canvas.KEY_NUM7:
         this.setAnim(9);
         break;
      case Canvas.KEY_NUM9:
         this.setAnim(10);
         break;
      case Canvas.KEY_STAR:
         this.setAnim(12);
         break;
      case Canvas.KEY_POUND:
         this.setAnim(13);
         break;
      case Canvas.KEY_NUM0:
         // The strong attack needs full mp and empties it; setting camera min and max to the
         // current camera position pins the view, and the shake lasts 14 frames.
         if(this.mp >= this.maxMp) {
            this.mp = 0;
            this.setAnim(11);
            this.skillActive = true;
            this.showAura = true;
            this.auraTick = 0;
            this.canvas.attacking = true;
            this.canvas.attackLocked = true;
            this.canvas.attackFrames = 0;
            this.canvas.cameraMinX = this.canvas.cameraMaxX = GameCanvas.cameraX;
            this.canvas.cameraMinY = this.canvas.cameraMaxY = GameCanvas.cameraY;
            this.canvas.shaking = true;
            this.canvas.shakeFrames = 14;
            this.canvas.shakeX = 4;
            this.canvas.shakeY = 3;
         }
      }
   }

   public final void onKeyUp(int k) {
      // A release stops walking only if it matches the current direction, so letting go of left
      // after pressing right keeps the hero walking right.
      if((k == Canvas.KEY_NUM4 || k == -3) && this.canvas.moveDir == 1 || (k == Canvas.KEY_NUM6 || k == -4) && this.canvas.moveDir == 2) {
         this.canvas.moveDir = 0;
      }
   }

   private void jump(int dx) {
      if(this.onGround) {
         // Gravity in fall adds 3 before each move, so the steps are -24, -21 ... -3, 0: the peak
         // is 108 pixels above the take-off point, nine frames later.
         this.velocityY = -27;
         this.jumpX = dx;
         this.onGround = false;
         this.setAnim(2);
      }
   }

   public final void setVelocity(int dx, int dy) {
      this.jumpX = dx;
      this.velocityY = dy;
   }

   public final void updateLogic() {
      if(this.action >= 6 || this.action == 4) {
         return;
      }

      // Any airborne state shows the jump animation, including walking off a ledge.
      if(!this.onGround) {
         if(this.action != 2) {
            this.setAnim(2);
         }
      } else if(this.canvas.moveDir != 0) {
         this.setFacing(this.canvas.moveDir == 1 ? GameCanvas.dirLeft : GameCanvas.dirRight);
         if(this.action != 1) {
            this.setAnim(1);
         }
      } else if(this.action != 0) {
         this.setAnim(0);
      }
   }

   public final void move() {
      // Jump drift counts only in the air; for animations 0-2 a held walking key overrides it, so
      // the hero can steer mid-jump, while an attack or flinch on the ground gives no horizontal
      // motion.
      int dx = this.onGround ? 0 : this.jumpX;
      if(this.action <= 2) {
         if(this.canvas.moveDir == 1) {
            dx = -this.speed;
         } else if(this.canvas.moveDir == 2) {
            dx = this.speed;
         }
      }

      this.posX += dx;
      // last is the index of the final sub-area of the current area.
      int last = this.canvas.mapNames[this.canvas.mapIndex].length - 1;
      int sub = this.canvas.mapSubIndex;
      // Right edge: the last sub-area of area 0 leads to the world map, any earlier sub-area leads
      // on, and the last sub-area of other areas clamps at mapWidth - 20. Left edge: a later
      // sub-area leads back, the first of any area but 0 leads to the world map, and area 0's
      // first clamps at 20.
      if(dx > 0 && this.posX >= this.canvas.worldMap.mapWidth - 20) {
         if(this.canvas.mapIndex == 0 && sub == last) {
            this.leave(-1, true);
         } else if(sub < last) {
            this.leave(0, false);
         } else {
            this.posX = this.canvas.worldMap.mapWidth - 20;
         }
      } else if(dx < 0 && this.posX <= 20) {
         if(sub > 0) {
            this.leave(1, false);
         } else if(this.canvas.mapIndex != 0) {
            this.leave(-1, true);
         } else {
            this.posX = 20;
         }
      }

      this.fall();
   }

   // off an edge: to the next (0) or previous (1) sub-area, or to the world map
   private void leave(int direction, boolean worldMap) {
      // Only flags the change on the canvas and stops walking; direction is -1 on every call that
      // goes to the world map.
      this.canvas.worldMap.direction = direction;
      this.canvas.firstWipe = worldMap;
      this.canvas.transitioning = true;
      this.canvas.moveDir = 0;
   }

   public final void update() {
      this.tick();
      if(this.done) {
         // At an animation's end a queued combo goes 6 to 7 or 7 to 8, and any other animation
         // 4-13 returns to idle; 0-2 loop and death (14) stays on its last state.
         if(this.comboQueued && (this.action == 6 || this.action == 7)) {
            this.setAnim(this.action + 1);
         } else if(this.action >= 4 && this.action <= 13) {
            this.setAnim(0);
         }

         this.comboQueued = false;
      }

      if(this.showAura) {
         ++this.auraTick;
         // The aura tick keeps counting only while skillActive; once that is cleared, the aura
         // goes off on this call.
         this.showAura = this.skillActive;
      }
   }

   public final void touchObject(int i) {
      Actor actor = (Actor)this.canvas.objects.elementAt(i);
      if(actor instanceof Monster) {
         // the blow lands in the second frame of a combo hit or skill
         if(this.action >= 6 && this.action <= 13 && this.animFrame == 1 && actor.action != 5 && this.inReach(actor, this.action == 11 ? 180 : (this.action >= 9 ? 120 : 60))) {
            // Example with attack 20: combo hits deal 20, skills 40, the strong attack 100; any
            // but the strong attack doubles when randomBelow(100) is under luck, and a doubled or
            // strong hit is shown with style 2.
            int damage = this.action >= 9 ? this.attack * 2 : this.attack;
            int style = 0;
            if(this.action == 11) {
               damage = this.attack * 5;
               style = 2;
            } else if(GameUtil.randomBelow(100) < this.luck) {
               damage *= 2;
               style = 2;
            }

            actor.hp -= damage;
            if(actor.hp <= 0) {
               actor.hp = 0;
               actor.setAnim(5);
            } else {
               actor.setAnim(3);
            }

            GameCanvas.addEffect(1, i, damage, style);
            // Each landed blow adds 10 mp up to maxMp, so ten blows fill the starting 100.
            this.mp = Math.min(this.maxMp, this.mp + 10);
         }
      } else {
         // Any object that is not a Monster is taken to be a Pickup; only categories up to 7, 18
         // and 20 within isTargetValid's range become the canvas's selected target.
         byte category = ((Pickup)actor).category;
         if((category <= 7 || category == 18 || category == 20) && this.isTargetValid(actor)) {
            this.canvas.targetObjectIndex = i;
            this.canvas.selectionIcon = 0;
            this.canvas.selectionTimer = -1;
         }
      }
   }

   private boolean inReach(Actor actor, int reach) {
      // dx is measured in the facing direction: positive ahead, and up to 20 pixels behind still
      // counts.
      int dx = this.facing == GameCanvas.dirRight ? actor.posX - this.posX : this.posX - actor.posX;
      return dx >= -20 && dx <= reach && Math.abs(actor.posY - this.posY) < 60;
   }

   public final boolean isTargetValid(Actor actor) {
      return Math.abs(actor.posX - this.posX) < 50 && Math.abs(actor.posY - this.posY) < 60;
   }

   // box is {x1, y1, x2, y2}
   public final boolean collides(int[] box, Actor actor) {
      // The actor's box is 30 pixels wide centred on posX and 60 tall up from its feet; strict
      // comparisons mean boxes that only touch do not collide.
      return box[0] < actor.posX + 15 && box[2] > actor.posX - 15 && box[1] < actor.posY && box[3] > actor.posY - 60;
   }

   public final void addItem(int id, int count) {
      // Items never stack: a full bag sets bagFull and the item is lost.
      if(this.itemCount >= this.items.length) {
         this.bagFull = true;
         return;
      }

      this.items[this.itemCount][0] = id;
      this.items[this.itemCount][1] = count;
      ++this.itemCount;
      GameCanvas game = this.canvas;
      // During a task whose target kind is 2, adding the target item counts toward targetCount;
      // reaching it caps killCount and sets targetType to -1, so further items no longer match.
      if(game.taskTargets[game.taskIndex] == 2 && id == game.targetType && (game.killCount += count) >= game.targetCount) {
         game.killCount = game.targetCount;
         game.targetType = -1;
      }
   }

   public final void removeItem(int slot) {
      // Expects 0 <= slot < itemCount; later rows shift down one and the freed last row is zeroed.
      --this.itemCount;

      for(int i = slot; i < this.itemCount; ++i) {
         this.items[i][0] = this.items[i + 1][0];
         this.items[i][1] = this.items[i + 1][1];
      }

      this.items[this.itemCount][0] = 0;
      this.items[this.itemCount][1] = 0;
   }

   public final void draw(Graphics g) {
      this.drawFrame(g);
      if(this.action >= 8 && this.action <= 13) {
         // Animations 8-13 also draw an effect from sprites[1], picked through effectOf, at the
         // same position, frame index and mirroring.
         this.canvas.sprites[1].draw(this.posX - GameCanvas.cameraX + this.canvas.shakeOffX, this.posY - GameCanvas.cameraY + this.canvas.shakeOffY, effectOf[this.action - 8], this.animFrame, this.frame, g);
      }
   }
}
