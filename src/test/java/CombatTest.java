/*
 * Drives the running game through Play to check combat end to end. Each test builds a save with
 * Play.saved, changes some of its values, continues from it, then fights or holds keys and checks
 * the hero's stats, the task's kill count, on-screen effects or the game state. close shuts the
 * game down after every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class CombatTest {
   private Play play = new Play();
   private GameCanvas game = this.play.game;

   @After
   public void close() {
      this.play.close();
   }

   /**
    * Row column 0 is the effect kind: the game adds kind 1 for the hero's hits on monsters and
    * kind 2 for blows on the hero.
    */
   private boolean effectShown(int kind) {
      for(int i = 0; i < GameCanvas.effects.length; ++i) {
         if(GameCanvas.effects[i][0] == kind) {
            return true;
         }
      }

      return false;
   }

   /** In 桃园村外 every object is a pig: takes all but the first out, with the game's thread held between frames. */
   private void leaveOneMonster() {
      this.game.paused = true;
      this.play.frames(1);
      this.game.objects.setSize(1);
      this.game.paused = false;
   }

   @Test
   public void killingAPigHurtsFillsShenDropsAndLevelsUp() {
      int[] save = Play.saved(0, 1, 4, 2);
      save[17] = 10;
      save[18] = 5;
      save[12] = 10;
      save[9] = 100;
      this.play.continueFrom(save);
      // one pig: no second pig dies in the same blow or strikes after the level-up
      this.leaveOneMonster();
      Hero hero = this.game.hero;
      this.play.fight(5);
      // mp is above zero because every landed blow adds 10.
      assertTrue(hero.mp > 0);
      assertEquals(1, this.game.killCount);
      assertEquals(2, hero.level);
      assertEquals(22, hero.attack);
      assertEquals(2, hero.skill);
      assertEquals(110, hero.hp);
      assertTrue(hero.levelUp);
      this.play.until("the coin picked up", () -> hero.luck >= 10);
      assertTrue(this.game.pickupMessages.size() > 0 || !this.game.showPickupMsg);
   }

   @Test
   public void hitsShowTheirNumbers() {
      int[] save = Play.saved(0, 1, 4, 2);
      save[6] = save[7] = 100000;
      this.play.continueFrom(save);
      // an effect lives seven paints: the fight ends on the frame the test sees one
      this.play.fight(5, pig -> this.effectShown(1));
      assertEquals(4, this.game.gameState);
   }

   @Test
   public void monstersStrikeBackUntilGameOver() {
      int[] save = Play.saved(0, 1, 4, 2);
      save[6] = 20;
      this.play.continueFrom(save);
      Hero hero = this.game.hero;
      // 54 is Canvas.KEY_NUM6, which walks the hero right, toward the monsters.
      this.play.hold(54, 30);
      this.play.until("a blow's number", () -> this.effectShown(2));
      assertTrue(hero.hp < 20);
      this.play.until("the game over", () -> this.game.gameState == 7);
      assertEquals(0, hero.hp);
      // At game over, key -7 must lead to gameState 1.
      this.play.keys(-7);
      assertEquals(1, this.game.gameState);
   }

   @Test
   public void killTaskCountsOnlyItsMonsters() {
      int[] save = Play.saved(0, 1, 10, 8);
      save[6] = save[7] = 100000;
      save[17] = 10;
      save[18] = 8;
      this.play.continueFrom(save);
      this.play.fight(5);
      // The monsters fought are not the task's target, so the count stays at zero.
      assertEquals(0, this.game.killCount);
   }

   @Test
   public void pigKingWaitsDuringTaskFiveAndEndsIt() {
      int[] save = Play.saved(0, 1, 7, 5);
      save[6] = save[7] = 100000;
      save[8] = 400;
      save[17] = 1;
      save[18] = 10;
      this.play.continueFrom(save);
      Monster king = this.play.fight(10);
      assertEquals(2000, king.maxHp);
      assertEquals(1, this.game.killCount);
      // targetType -1 marks the task's target as reached, as Hero.addItem sets it for item tasks.
      assertEquals(-1, this.game.targetType);
   }

   @Test
   public void banditKingsDeathStartsItsScene() {
      int[] save = Play.saved(2, 1, 15, 12);
      save[6] = save[7] = 100000;
      save[8] = 800;
      this.play.continueFrom(save);
      this.play.until("scene 15", () -> this.game.gameState == 20);
      // Advances the dialogue until the scene's state 20 ends.
      while(this.game.gameState == 20) {
         this.play.nextLine();
      }

      assertEquals(16, this.game.storyId);
      this.play.fight(6);
      this.play.until("scene 16", () -> this.game.gameState == 20);
      assertEquals(8, this.game.speaker);
   }
}
