/*
 * Tests the save point, continue from the title, and the attribute, system and crafting menus by
 * keys. SaveStore writes and reads the store that continue reads, so a test can prepare a save and
 * check what the game wrote. bag fills a fixed 12-slot bag with one of each id in order; more than
 * twelve ids overflow it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SaveAndMenuTest {
   private Play play = new Play();
   private GameCanvas game = this.play.game;

   @After
   public void close() {
      this.play.close();
   }

   private static int[][] bag(int... ids) {
      int[][] items = new int[12][2];
      for(int i = 0; i < ids.length; ++i) {
         items[i][0] = ids[i];
         items[i][1] = 1;
      }

      return items;
   }

   @Test
   public void savePointSavesOnTheLeftSoftKeyOnly() {
      int[] save = Play.saved(0, 0, 5, 3);
      save[6] = 40;
      save[13] = 321;
      save[20] = 1;
      this.play.continueFrom(save, bag(6));
      SaveStore store = new SaveStore("GCD2");
      // Zeroing the store first proves that the values checked later come from the save point.
      store.save(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      this.play.talkTo(22);
      assertEquals(5, this.game.targetObjectIndex);
      assertEquals(10, this.game.gameState);
      // The right soft key leaves without saving: slot 13 is still the zero written above.
      this.play.keys(-7);
      assertEquals(4, this.game.gameState);
      assertEquals(0, store.readSave()[13]);
      // 5 reopens the prompt, and the left soft key saves. It also heals: hp was 40 in the save.
      this.play.keys(53, -6);
      assertTrue(this.game.saveMessageShown);
      assertEquals(100, this.game.hero.hp);
      int[] saved = store.readSave();
      assertEquals(321, saved[13]);
      assertEquals(3, saved[15]);
      assertEquals(5, saved[19]);
      assertEquals(1, saved[20]);
      int[][] items = new int[12][2];
      store.loadEquip(new int[5], new int[5], items);
      assertEquals(6, items[0][0]);
   }

   @Test
   public void continueWithoutASaveStartsANewGame() {
      this.play.toTitle(false);
      // With no save, continue starts a new game (gameState 3) instead of loading (2).
      this.play.keys(-4, -5);
      assertEquals(3, this.game.gameState);
   }

   @Test
   public void continueLoadsTheSavedGame() {
      this.play.toTitle(false);
      SaveStore store = new SaveStore("GCD2");
      // The asserted values are distinct, so their slots are certain: level 3 from slot 3, max hp
      // 120 from 7, gold 77 from 13, task 7 from 15 and story 8 from 19.
      store.save(1, 1, 1, 3, 100, 100, 90, 120, 26, 4, 3, 30, 200, 77, 5, 7, 0, 0, -1, 8, 1);
      store.saveEquip(new int[]{1, 0, 0, 0, 0}, new int[5], bag(15));
      this.play.keys(-4, -5);
      assertEquals(2, this.game.gameState);
      this.play.inWorld();
      Hero hero = this.game.hero;
      assertEquals(1, this.game.mapCount);
      assertEquals(1, this.game.mapIndex);
      assertEquals(1, this.game.mapSubIndex);
      assertEquals(3, hero.level);
      assertEquals(120, hero.maxHp);
      assertEquals(77, hero.gold);
      assertEquals(15, hero.items[0][0]);
      assertEquals(1, hero.levels[0]);
      assertEquals(7, this.game.taskIndex);
      assertEquals(8, this.game.storyId);
   }

   @Test
   public void attributeTabsTurnAndTheTaskTextScrolls() {
      this.play.continueSaved(0, 0, 5, 3);
      MenuScreen menu = this.game.gameMenu;
      this.play.keys(-6);
      // Both 54 and -3 advance the tab, and there are four tabs: -3 takes it from 1 to 3, then 54
      // wraps 3 to 0.
      this.play.keys(54);
      assertEquals(1, menu.tab);
      this.play.keys(-3);
      this.play.keys(-3);
      assertEquals(3, menu.tab);
      // On tab 3 the task text scrolls with no key pressed.
      this.play.until("the task text scrolling", () -> this.game.taskScroll < -3);
      this.play.keys(54);
      assertEquals(0, menu.tab);
      this.play.keys(-7);
      assertEquals(4, this.game.gameState);
   }

   @Test
   public void systemMenuMovesAndOpensItsScreens() {
      this.play.continueSaved(0, 0, 5, 3);
      MenuScreen menu = this.game.gameMenu;
      // Keys are pressed only once the menu has finished sliding in, at slideX 0.
      this.play.keys(-7);
      this.play.until("the menu slid in", () -> menu.slideX == 0);
      this.play.keys(56);
      assertEquals(2, menu.cursor);
      // Each 50 raises the cursor by one, from 2 to 4.
      this.play.keys(50, 50);
      assertEquals(4, menu.cursor);
      this.play.keys(-5);
      assertEquals(9, menu.state);
      this.play.keys(-6);
      assertEquals(0, menu.state);
      // The help box is state 4. It must finish opening (phase 1) before 56 and the right soft key
      // act on it.
      this.play.keys(50, -5);
      assertEquals(4, menu.state);
      this.play.until("the help open", () -> menu.phase == 1);
      this.play.keys(56, -7);
      this.play.until("the help closed", () -> menu.state == 0);
      // The next entry is state 1, where select turns the music on.
      this.play.keys(50, -5, -5);
      assertEquals(1, menu.state);
      assertTrue(GameCanvas.soundOn);
      // The next two entries in turn: one returns to the world, the other leaves for the title.
      this.play.keys(-7, 50, -5);
      this.play.until("the menu slid out", () -> this.game.gameState == 4);
      this.play.keys(-7);
      this.play.until("the menu slid in", () -> menu.slideX == 0);
      this.play.keys(50, -5, -7);
      assertEquals(1, this.game.gameState);
   }

   @Test
   public void craftingNeedsTheRecipesMaterials() {
      int[] save = Play.saved(0, 0, 5, 3);
      save[20] = 5;
      this.play.continueFrom(save, bag(11, 7, 4, 9, 2));
      MenuScreen menu = this.game.gameMenu;
      Hero hero = this.game.hero;
      // Two tabs on from the attribute menu is crafting, state 11.
      this.play.keys(-6, 54, 54, -5);
      assertEquals(11, menu.state);
      this.play.keys(-5, 54, 54, -5);
      assertEquals(3, menu.resultCode);
      this.play.until("the popup gone", () -> menu.resultCode == 0);
      this.play.keys(56, 54, 54, 54, -5, 54, -5, 50, 54, 54, -5);
      // Code 2 leaves all five items, so this choice of materials was refused.
      assertEquals(2, menu.resultCode);
      assertEquals(5, hero.itemCount);
      this.play.until("the popup gone", () -> menu.resultCode == 0);
      this.play.keys(56, -5, 54, -5, 54, -5, 50, 54, 54, -5);
      // Code 1 crafts. Three materials are used (five items become two), item 9 is now first, and
      // the first level rises to 1.
      assertEquals(1, menu.resultCode);
      assertEquals(1, hero.levels[0]);
      assertEquals(2, hero.itemCount);
      assertEquals(9, hero.items[0][0]);
      this.play.keys(-7);
      assertEquals(0, menu.state);
   }
}
