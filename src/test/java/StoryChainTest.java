/*
 * The story is chained through helpers that wait on gameState. afterLoading settles a load, and
 * walkOff and goTo cross sub-areas and the world map. scene pages a scene to its end, and talk
 * pairs talkTo with the scene and task that follow. Each helper expects the state the one before
 * it left.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Plays the whole story from the first task to the credits: each scene started by what it waits for. */
public class StoryChainTest {
   private Play play = new Play();
   private GameCanvas game = this.play.game;

   @After
   public void close() {
      // The test sets answerPaid(true); setting it back keeps it from reaching the next test.
      BillingService.answerPaid(false);
      this.play.close();
   }

   /** The loading ends in the world, a story scene, or the purchase screen, which is bought. */
   private void afterLoading() {
      // Loading is state 2; paused means the purchase screen has taken the display, and the left
      // soft key buys.
      this.play.until("the loading over", () -> this.game.gameState != 2 || this.game.paused);
      if(this.game.paused) {
         this.play.until("the purchase screen", () -> this.play.emu.current() instanceof PurchaseScreen);
         this.play.keys(-6);
         this.play.until("the game again, paused", () -> this.play.emu.current() == this.game && this.game.paused);
         this.play.keys(-5);
      }

      // Only the world has a wipe to wait out; a story scene is left to scene().
      if(this.game.gameState == 4) {
         this.play.inWorld();
      }
   }

   /**
    * The key is released once the edge starts a transition, so the hero stops. The wipe ends in
    * loading (2) or the world map (18).
    */
   private void walkOff(int key) {
      this.play.emu.press(key);
      this.play.until("an edge", () -> this.game.transitioning);
      this.play.emu.release(key);
      this.play.until("the wipe over", () -> this.game.gameState == 2 || this.game.gameState == 18);
   }

   /** Walks through sub-areas and the world map to a sub-area, unless a story scene starts on the way. */
   private void goTo(int area, int sub) {
      // Inside an area, 54 walks toward higher sub-areas and 52 toward lower ones. Across areas,
      // area 0 is left by 54 and every other area by 52. A story scene starting on the way ends
      // the loop.
      while(this.game.gameState == 4 && (this.game.mapIndex != area || this.game.mapSubIndex != sub)) {
         if(this.game.mapIndex == area) {
            this.walkOff(sub > this.game.mapSubIndex ? 54 : 52);
         } else {
            this.walkOff(this.game.mapIndex == 0 ? 54 : 52);
         }

         if(this.game.gameState == 18) {
            // On the world map, 50 moves to a higher area and 56 to a lower one, one per press,
            // and 5 picks it.
            while(this.game.mapIndex != area) {
               this.play.keys(area > this.game.mapIndex ? 50 : 56);
            }

            this.play.keys(53);
            this.play.until("the loading", () -> this.game.gameState == 2);
         }

         this.afterLoading();
      }
   }

   /**
    * storyId must rise by one, so scene 5 ends with storyId 6. Then the helper waits past loading
    * states 2 and 3, or for the purchase state 19.
    */
   private void scene(int id) {
      this.play.until("story scene " + id, () -> this.game.gameState == 20);
      assertEquals(id, this.game.storyId);
      while(this.game.gameState == 20) {
         this.play.nextLine();
      }

      assertEquals(id + 1, this.game.storyId);
      this.play.until("the scene over", () -> this.game.gameState != 20 && this.game.gameState != 2 && this.game.gameState != 3 || this.game.gameState == 19);
      if(this.game.gameState == 4) {
         this.play.inWorld();
      }
   }

   private void talk(int type, int scene, int task) {
      this.play.talkTo(type);
      this.scene(scene);
      assertEquals(task, this.game.taskIndex);
   }

   /**
    * count is a total, not a number to kill in this call: killAll(8, 3), (8, 7) and (8, 10) kill
    * 3, 4 and 3 more.
    */
   private void killAll(int type, int count) {
      while(this.game.killCount < count) {
         this.play.fight(type);
      }
   }

   /** Walks up to the person the task names and reads the colour at the middle of the quest marker over them. */
   private int marker() {
      // The task's monster type names the person. The pixel is 78 above them, shifted by the
      // camera, read two frames after the walk. It returns -1 if nobody matches.
      for(int i = 0; i < this.game.objects.size(); ++i) {
         Actor actor = (Actor)this.game.objects.elementAt(i);
         if(actor.type == this.game.taskMonsterTypes[this.game.taskIndex]) {
            Hero hero = this.game.hero;
            this.play.hold(actor.posX < hero.posX ? 52 : 54, Math.abs(actor.posX - hero.posX) / hero.speed);
            this.play.frames(2);
            return this.play.rgb(actor.posX - GameCanvas.cameraX, actor.posY - 78 - GameCanvas.cameraY);
         }
      }

      return -1;
   }

   @Test
   public void theStoryRunsFromTheFirstTaskToTheCredits() {
      BillingService.answerPaid(true);
      this.play.toTutorialPrompts();
      this.play.tutorialPrompts();
      while(this.game.gameState == 20) {
         this.play.nextLine();
      }

      this.play.inWorld();
      // a hero strong and fast enough that the fights and walks stay short
      Hero hero = this.game.hero;
      hero.hp = hero.maxHp = 100000;
      hero.attack = 5000;
      hero.speed = 10;
      this.talk(15, 2, 1);
      // five baits from the shop
      this.play.talkTo(15);
      this.play.nextLine();
      this.play.until("the shop", () -> this.game.gameState == 5);
      // 5 enters the shop, six 54s and 5 choose the bait, four 54s raise the quantity to 5, and 5
      // buys.
      this.play.keys(53, 54, 54, 54, 54, 54, 54, 53, 54, 54, 54, 54, 53, -7);
      assertEquals(5, hero.items[0][1]);
      this.play.inWorld();
      this.talk(11, 3, 2);
      // Yellow while task 2 is open, green once the ten type-5 kills are done.
      assertEquals(0xFFDC00, this.marker());
      this.goTo(0, 1);
      this.killAll(5, 10);
      this.goTo(0, 0);
      assertEquals(0x00DC00, this.marker());
      this.talk(11, 4, 3);
      this.talk(12, 5, 4);
      this.goTo(0, 2);
      this.talk(16, 6, 5);
      this.goTo(0, 1);
      this.killAll(10, 1);
      this.goTo(0, 2);
      this.talk(16, 7, 6);
      // Areas open as the story goes: mapCount is 1 here, 2 after scene 14 and 3 after scene 19.
      assertEquals(1, this.game.mapCount);
      this.goTo(1, 1);
      // bait enough for the fish that get away and the other kind of fish, and frames slow enough to pull against
      hero.items[0][1] = 30;
      this.game.frameDelay = 40L;
      while(this.game.killCount < 1) {
         this.play.talkTo(26);
         this.play.fish();
         this.play.until("back in the world", () -> this.game.gameState == 4);
         this.play.inWorld();
      }

      // Back to Play's 20 ms frames once the fish is caught.
      this.game.frameDelay = 20L;
      this.goTo(0, 0);
      this.talk(13, 8, 7);
      this.talk(14, 9, 8);
      this.goTo(1, 0);
      this.killAll(8, 3);
      this.goTo(1, 1);
      this.killAll(8, 7);
      this.goTo(1, 2);
      this.killAll(8, 10);
      this.goTo(0, 0);
      this.talk(14, 10, 9);
      this.goTo(1, 2);
      // Killing the type-9 monster starts scene 11 with the hero still in area 1, sub-area 2.
      this.play.fight(9);
      this.scene(11);
      assertEquals(1, this.game.mapIndex);
      assertEquals(2, this.game.mapSubIndex);
      this.goTo(0, 0);
      this.talk(14, 12, 10);
      this.talk(11, 13, 11);
      this.talk(12, 14, 12);
      assertEquals(2, this.game.mapCount);
      this.goTo(2, 1);
      this.scene(15);
      // Here and after scene 20, beating a type-6 monster starts the next scene by itself.
      this.play.fight(6);
      this.scene(16);
      this.goTo(2, 4);
      this.talk(27, 17, 13);
      // A second talk to type 27 starts scene 18, which runs straight into scene 19 and a load.
      this.play.talkTo(27);
      this.scene(18);
      this.scene(19);
      this.afterLoading();
      assertEquals(3, this.game.mapCount);
      this.goTo(3, 4);
      this.scene(20);
      this.play.fight(6);
      this.scene(21);
      // After scene 21 the game is in state 8, and the credits return to the title.
      assertEquals(8, this.game.gameState);
      this.play.until("the title after the credits", () -> this.game.gameState == 1);
   }
}
