import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts the game in MicroEmulator and plays it as a player does: keys, taps, frames. */
public final class Play {
   public final Emulator emu;
   public final MainMidlet midlet;
   public final GameCanvas game;

   public Play() {
      this(new MemoryRecordStoreManager());
   }

   /** A start on the given record stores: the same stores again are a restart of the phone. */
   public Play(RecordStoreManager stores) {
      // Static state outlives a test: a previous close() set stopped. Sound off keeps the tests
      // silent.
      GameCanvas.stopped = false;
      GameCanvas.soundOn = false;
      this.emu = new Emulator("MainMidlet", stores);
      this.midlet = (MainMidlet)this.emu.midlet;
      this.game = this.midlet.canvas;
      this.game.frameDelay = 20L;
   }

   public void until(String what, BooleanSupplier condition) {
      // Polls every 5 ms and fails after 20 s.
      for(long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Emulator.sleep(5)) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
      }
   }

   public void keys(int... codes) {
      this.emu.keys(codes);
   }

   /** Answers the music prompt and waits for the title. */
   public void toTitle(boolean music) {
      this.until("the music prompt", () -> this.game.introTimer >= 30);
      // -6 answers yes to music, -7 no.
      this.keys(music ? -6 : -7);
      this.until("the title", () -> this.game.gameState == 1);
   }

   /** The values of a save (SaveStore.save's order) in an area and sub-area at a point of the story. */
   public static int[] saved(int area, int sub, int storyId, int taskIndex) {
      // 21 values: index 1 area, 2 sub-area, 15 taskIndex and 19 storyId.
      return new int[]{1, area, sub, 1, 100, 100, 100, 100, 20, 2, 1, 0, 50, 100, 0, taskIndex, 0, 0, -1, storyId, 0};
   }

   public void continueSaved(int area, int sub, int storyId, int taskIndex) {
      this.continueFrom(saved(area, sub, storyId, taskIndex));
   }

   public void continueFrom(int[] v) {
      this.continueFrom(v, new int[12][2]);
   }

   /** Saves a game and its bag into the store that "continue" reads, then continues it from the title. */
   public void continueFrom(int[] v, int[][] items) {
      this.toTitle(false);
      SaveStore save = new SaveStore("GCD2");
      save.save(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20]);
      save.saveEquip(new int[5], new int[5], items);
      // -4 then -5 on the title menu.
      this.keys(-4, -5);
      this.until("the loading", () -> this.game.gameState == 2);
      // Loading ends in a story scene, a pause, or the world with both wipes finished.
      this.until("the world, a story or the purchase", () -> this.game.gameState == 19 || this.game.paused || this.game.gameState == 4 && this.game.wipeInX >= GameCanvas.screenWidth && this.game.wipeOutX <= 0);
   }

   /** Walks up to the nearest monster of the type and strikes it with 5 until it dies. */
   public Monster fight(int type) {
      return this.fight(type, monster -> !this.game.objects.contains(monster));
   }

   /** Walks towards the nearest monster of the type, lets it come close and strikes it with 5 until the fight is over. */
   public Monster fight(int type, Predicate<Monster> over) {
      Hero hero = this.game.hero;
      Monster target = null;
      for(int i = 0; i < this.game.objects.size(); ++i) {
         Object actor = this.game.objects.elementAt(i);
         if(actor instanceof Monster && ((Monster)actor).type == type && (target == null || Math.abs(((Monster)actor).posX - hero.posX) < Math.abs(target.posX - hero.posX))) {
            target = (Monster)actor;
         }
      }

      // Also ends when the game leaves state 4: game over or a scene.
      for(long end = System.currentTimeMillis() + 30000; !over.test(target) && this.game.gameState == 4; ) {
         int dx = target.posX - hero.posX;
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("the fight did not end");
         } else if(Math.abs(dx) > 150) {
            // Beyond 150 px it walks all but 100 px in one hold: 400 px at speed 6 is 50 frames.
            this.hold(dx > 0 ? 54 : 52, (Math.abs(dx) - 100) / hero.speed);
         } else if((dx > 0) != (hero.facing == GameCanvas.dirRight)) {
            // One frame is enough to turn the hero toward the monster.
            this.hold(dx > 0 ? 54 : 52, 1);
         } else if(Math.abs(dx) <= 60 && (hero.action == 0 || hero.action == 1)) {
            this.keys(53);
         } else {
            Emulator.sleep(5);
         }
      }

      return target;
   }

   /** Holds a key down while the game runs the given number of frames. */
   public void hold(int code, int frames) {
      this.emu.press(code);
      this.frames(frames);
      this.emu.release(code);
   }

   /** Walks up to the first person or prop of the type in this sub-area and presses 5 there till something opens. */
   public void talkTo(int type) {
      Actor target = null;
      // Walking backwards means the lowest index that matches wins.
      for(int i = this.game.objects.size() - 1; i >= 0; --i) {
         if(((Actor)this.game.objects.elementAt(i)).type == type) {
            target = (Actor)this.game.objects.elementAt(i);
         }
      }

      Actor person = target;
      while(Math.abs(person.posX - this.game.hero.posX) > 30) {
         // Aims 20 px short, at least one frame per hold, until within 30 px.
         this.hold(person.posX > this.game.hero.posX ? 54 : 52, Math.max(1, (Math.abs(person.posX - this.game.hero.posX) - 20) / this.game.hero.speed));
      }

      this.until("the target", () -> this.game.targetObjectIndex >= 0 && this.game.objects.elementAt(this.game.targetObjectIndex) == person);
      // a key pressed while the hero flinches from a blow goes unheard: press again
      for(int tries = 0; this.game.gameState == 4 && !this.game.textActive && !this.game.noBaitMessage; ++tries) {
         if(tries == 20) {
            throw new AssertionError("5 did nothing near " + type);
         }

         this.keys(53);
      }
   }

   /** At the fishing screen: starts, then pulls against where the fish is heading until the time is up or it got away. */
   public void fish() {
      this.until("the instructions", () -> this.game.wipeInX > GameCanvas.screenWidth);
      this.keys(53);
      while(this.game.fishState == 1) {
         // Looks 5 frames ahead. 52 pulls left when the fish will be right of centre, 54 pulls
         // right.
         int key = this.game.fishX + this.game.fishVelocity * 5 > GameCanvas.centerX ? 52 : 54;
         this.emu.press(key);
         // The key stays down until the predicted side flips or the fishing ends.
         this.until("the fish turning", () -> this.game.fishState != 1 || (this.game.fishX + this.game.fishVelocity * 5 > GameCanvas.centerX) != (key == 52));
         this.emu.release(key);
      }
   }

   /** Waits for the dialogue's line to show, then pages on with 5. */
   public void nextLine() {
      this.until("a line of dialogue", () -> this.game.textActive && this.game.textPhase == 1);
      this.keys(53);
   }

   /** From the title: a new game, the poem skipped, up to story scene 0. */
   public void newGame() {
      this.toTitle(false);
      this.newGameFromTheTitle();
   }

   /** 新游戏 on the title menu, the poem skipped, up to story scene 0. */
   public void newGameFromTheTitle() {
      this.keys(-5);
      this.until("the poem", () -> this.game.chapterPhase == 0);
      this.keys(-7);
      this.until("story scene 0", () -> this.game.gameState == 20);
   }

   /** From the title: a new game through story scene 0 and the tutorial's lines up to its key prompts. */
   public void toTutorialPrompts() {
      this.newGame();
      this.sceneZeroToTutorialPrompts();
   }

   /** From story scene 0: its lines and the tutorial's lines up to its key prompts. */
   public void sceneZeroToTutorialPrompts() {
      while(this.game.storyId == 0) {
         this.nextLine();
      }

      this.until("the tutorial", () -> this.game.gameState == 20);
      this.nextLine();
      this.until("the hero walked in", () -> this.game.questStep == 2);
      while(this.game.questStep == 2) {
         this.nextLine();
      }
   }

   /** The tutorial's key prompts, each played out: the three hits, the two skills, a walk and two jumps. */
   public void tutorialPrompts() {
      // Three 5s for the combo hits, 7 and 9 for the skills, 4 to walk, 2 twice to jump.
      int[] prompts = {53, 53, 53, 55, 57, 52, 50, 50};
      for(int i = 0; i < prompts.length; ++i) {
         int step = this.game.questStep;
         this.keys(prompts[i]);
         // Waits for the step to advance and the move to release the hero.
         this.until("the prompt's move played", () -> !this.game.actionHeld && this.game.questStep > step);
      }
   }

   public void inWorld() {
      this.until("the world", () -> this.game.gameState == 4 && this.game.wipeInX >= GameCanvas.screenWidth && this.game.wipeOutX <= 0);
   }

   /** Lets the game's thread run the given number of frames. */
   public void frames(int n) {
      // Several frames between two polls count as one, so at least n frames always run.
      int[] seen = {this.game.frameCounter, 0};
      this.until(n + " frames", () -> {
         if(this.game.frameCounter != seen[0]) {
            seen[0] = this.game.frameCounter;
            ++seen[1];
         }

         return seen[1] >= n;
      });
   }

   public int rgb(int x, int y) {
      return this.emu.rgb(x, y);
   }

   public void close() {
      this.emu.close();
      // stopped tells the game's thread to end. The pause gives it time before the next test
      // starts.
      GameCanvas.stopped = true;
      Emulator.sleep(150);
   }
}
