/*
 * Drives the shop and the fishing screen with key presses through Play and checks the canvas's
 * public fields. Each test continues from a built save, so the hero starts in a known sub-area
 * with a known bag. openShop expects a type-15 person in that sub-area.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PeopleShopFishingTest {
   private Play play = new Play();
   private GameCanvas game = this.play.game;

   @After
   public void close() {
      this.play.close();
   }

   /**
    * talkTo presses 5 until the dialogue opens. Speaker 4 must be talking, and one more line leads
    * to the shop: gameState 5 with the menu in state 10.
    */
   private void openShop() {
      this.play.talkTo(15);
      assertTrue(this.game.textActive);
      assertEquals(4, this.game.speaker);
      this.play.nextLine();
      this.play.until("the shop", () -> this.game.gameState == 5);
      assertEquals(10, this.game.gameMenu.state);
   }

   @Test
   public void shopBuysWithGoldAndSellsAtHalfPrice() {
      this.play.continueSaved(0, 0, 5, 3);
      MenuScreen shop = this.game.gameMenu;
      Hero hero = this.game.hero;
      this.openShop();
      this.play.keys(-3);
      assertEquals(2, shop.selectedItem);
      this.play.keys(54, -5);
      assertEquals(1, shop.subState);
      this.play.keys(54, 56, 50, 54, 54, 54, 54, 54);
      assertEquals(6, shop.selectedItem);
      this.play.keys(-5, 54, 54);
      assertEquals(3, shop.quantity);
      this.play.keys(-5);
      // Three bought for 60 gold: the save's 100 gold becomes 40, and the first bag slot holds
      // three of item 6.
      assertEquals(40, hero.gold);
      assertEquals(6, hero.items[0][0]);
      assertEquals(3, hero.items[0][1]);
      // This purchase is refused. The sub-state stays 1 and a warning timer starts, which must run
      // out before the right soft key leaves the shop.
      this.play.keys(-3, -3, -5);
      assertEquals(1, shop.subState);
      assertTrue(shop.warnTimer > 0);
      this.play.until("the warning gone", () -> shop.warnTimer == 0);
      this.play.keys(-7);
      assertEquals(4, this.game.gameState);
      this.play.inWorld();
      this.openShop();
      this.play.keys(54, -5, -5);
      assertEquals(4, shop.subState);
      this.play.keys(-5);
      // Selling pays half the 20-gold price, so 40 + 10 = 50, and the stack drops from 3 to 2.
      assertEquals(50, hero.gold);
      assertEquals(2, hero.items[0][1]);
   }

   @Test
   public void fishingWithBaitCatchesAFishIntoTheBag() {
      int[] save = Play.saved(1, 1, 8, 6);
      save[17] = 1;
      save[18] = 15;
      save[20] = 1;
      int[][] bag = new int[12][2];
      bag[0][0] = 6;
      // bait enough for the fish that get away and the other kind of fish
      bag[0][1] = 30;
      this.play.continueFrom(save, bag);
      Hero hero = this.game.hero;
      // Slower frames than Play's 20 ms give fish() time to turn with the fish.
      this.game.frameDelay = 40L;
      while(this.game.killCount == 0) {
         this.play.talkTo(26);
         assertEquals(14, this.game.gameState);
         this.play.fish();
         this.play.until("back in the world", () -> this.game.gameState == 4);
         this.play.inWorld();
      }

      assertEquals(15, hero.items[hero.itemCount - 1][0]);
      assertEquals(-1, this.game.targetType);
   }

   @Test
   public void aFishThatLeavesTheBoxGetsAway() {
      int[] save = Play.saved(1, 1, 8, 6);
      save[20] = 1;
      int[][] bag = new int[12][2];
      bag[0][0] = 6;
      bag[0][1] = 1;
      this.play.continueFrom(save, bag);
      this.play.talkTo(26);
      // The single bait is already gone here, taken when the fishing screen opens.
      assertEquals(0, this.game.hero.itemCount);
      this.play.until("the instructions", () -> this.game.wipeInX > GameCanvas.screenWidth);
      this.play.keys(53);
      this.play.until("the fish gone", () -> this.game.fishState == 2);
      this.play.until("back in the world", () -> this.game.gameState == 4);
      this.play.inWorld();
      // With an empty bag, 5 at the prop shows the no-bait message and the game stays in the
      // world.
      this.play.keys(53);
      assertTrue(this.game.noBaitMessage);
      assertEquals(4, this.game.gameState);
   }
}
