/*
 * Plays in the world from saved games through the Play harness, checking walking and jumps against
 * the camera, the combo and skill keys, the soft-key menus, and moves between sub-areas and onto
 * the world map. Each test loads a save with continueSaved or continueFrom, presses or holds keys
 * on the emulator, then waits with until before reading GameCanvas and Hero fields. frameDelay is
 * raised around steps whose outcome depends on how many frames pass, then set back to 20 ms.
 * cameraX and screenWidth are static on GameCanvas.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class WorldTest {
   private Play play = new Play();
   /**
    * Field initializers run in order, so this reads the canvas of the Play created just above.
    */
   private GameCanvas game = this.play.game;

   @After
   public void close() {
      this.play.close();
   }

   @Test
   public void villageHudWalkingAndJumps() {
      this.play.continueSaved(0, 0, 2, 0);
      Hero hero = this.game.hero;
      // This save starts in sub-area 0 of the village, whose name is shown and then slides off
      // until hintOffset is negative.
      assertEquals("桃园村", this.game.mapNames[this.game.mapIndex][this.game.mapSubIndex]);
      this.play.until("the name sliding away", () -> this.game.hintOffset < 0);
      assertEquals(6, this.game.objects.size());
      assertEquals(11, ((Actor)this.game.objects.elementAt(0)).type);
      // Held for five steps, -3 leaves the hero at x 20 with the camera still at 0.
      this.play.hold(-3, 5);
      assertEquals(20, hero.posX);
      assertEquals(0, GameCanvas.cameraX);
      // 54 walks right and stays pressed until posX passes 520, by which point the camera has
      // started to follow.
      this.play.emu.press(54);
      this.play.until("the hero under the ledge", () -> hero.posX > 520);
      // slow frames while the key goes up, so that the hero stops under the ledge on any machine
      this.game.frameDelay = 200L;
      this.play.emu.release(54);
      this.game.frameDelay = 20L;
      assertEquals(0, this.game.moveDir);
      assertTrue(hero.posX > 500 && hero.posX < 660);
      assertTrue(GameCanvas.cameraX > 0);
      // From under the ledge, 50 lands the hero on it at y 240, and 56 drops back to the ground at
      // y 303.
      this.play.keys(50);
      this.play.until("the hero on the ledge", () -> hero.onGround);
      assertEquals(240, hero.posY);
      this.play.keys(56);
      this.play.until("the hero on the ground", () -> hero.onGround && hero.posY == 303);
      int x = hero.posX;
      // 49 jumps left and lands more than 30 pixels left of x, then 51 jumps right and lands right
      // of that mark.
      this.play.keys(49);
      this.play.until("the hero landing", () -> hero.onGround);
      assertTrue(hero.posX < x - 30);
      this.play.keys(51);
      this.play.until("the hero landing", () -> hero.onGround);
      assertTrue(hero.posX > x - 30);
      // After 70 steps right the camera stops at mapWidth minus screenWidth while the hero stays
      // more than 20 pixels inside the map.
      this.play.hold(54, 70);
      assertTrue(hero.posX < this.game.worldMap.mapWidth - 20);
      assertEquals(this.game.worldMap.mapWidth - GameCanvas.screenWidth, GameCanvas.cameraX);
   }

   @Test
   public void comboSkillsAndTheStrongAttackOnlyWithFullShen() {
      this.play.continueSaved(0, 0, 2, 0);
      Hero hero = this.game.hero;
      // At 300 ms a frame, the second 53 arrives during the first hit (action 6), so the combo
      // goes on to action 7.
      this.game.frameDelay = 300L;
      this.play.keys(53, 53);
      assertEquals(6, hero.action);
      this.play.until("the second hit", () -> hero.action == 7);
      this.game.frameDelay = 20L;
      int[] skillKeys = {55, 57, 42, 35};
      int[] skills = {9, 10, 12, 13};
      // Each skill key is pressed only once the hero is idle again, and its action must already be
      // set when press returns.
      for(int i = 0; i < skillKeys.length; ++i) {
         this.play.until("the hero idle", () -> hero.action == 0);
         this.play.emu.press(skillKeys[i]);
         assertEquals(skills[i], hero.action);
      }

      this.play.until("the hero idle", () -> hero.action == 0);
      // Before mp is refilled, 48 leaves the hero idle and starts no attack.
      this.play.keys(48);
      assertEquals(0, hero.action);
      assertFalse(this.game.attacking);
      hero.mp = hero.maxMp;
      // the strong attack lasts 15 frames: slow ones, so that the 5 frames below fall inside it
      this.game.frameDelay = 100L;
      int cameraX = GameCanvas.cameraX;
      this.play.emu.press(48);
      assertEquals(11, hero.action);
      // The strong attack spends all of mp and sets the attack, lock, aura and shake flags at
      // once.
      assertEquals(0, hero.mp);
      assertTrue(this.game.attacking && this.game.attackLocked && hero.showAura && this.game.shaking);
      // The right key is pressed during the lock, and for five frames neither the camera nor
      // moveDir changes.
      this.play.emu.press(54);
      this.play.frames(5);
      assertEquals(cameraX, GameCanvas.cameraX);
      assertEquals(0, this.game.moveDir);
      this.play.until("the strong attack over", () -> !this.game.attacking);
      assertFalse(hero.showAura || this.game.attackLocked);
      // The shake outlasts the attack and ends with shakeOffX back at 0.
      this.play.until("the shake over", () -> !this.game.shaking);
      assertEquals(0, this.game.shakeOffX);
   }

   @Test
   public void softKeysOpenTheAttributesAndSystemMenus() {
      this.play.continueSaved(0, 0, 2, 0);
      MenuScreen menu = this.game.gameMenu;
      // -6 opens state 5 at subState 0, -7 there goes to state 4, and a second -7 returns to state
      // 5 at subState 1, whose menu slides in until slideX is 0.
      this.play.keys(-6);
      assertEquals(5, this.game.gameState);
      assertEquals(0, menu.subState);
      this.play.keys(-7);
      assertEquals(4, this.game.gameState);
      this.play.keys(-7);
      assertEquals(5, this.game.gameState);
      assertEquals(1, menu.subState);
      this.play.until("the menu slid in", () -> menu.slideX == 0);
   }

   @Test
   public void edgesLeadToTheNextAndPreviousSubArea() {
      this.play.continueSaved(0, 0, 2, 0);
      Hero hero = this.game.hero;
      // Walking right off the sub-area starts the wipe, and once loaded the hero stands at x 40 in
      // sub-area 1, area 1.
      this.play.emu.press(54);
      this.play.until("the wipe", () -> this.game.transitioning);
      this.play.emu.release(54);
      this.play.until("the loading", () -> this.game.gameState == 2);
      this.play.inWorld();
      assertEquals(1, this.game.mapSubIndex);
      assertEquals(1, this.game.worldMap.areaIndex);
      assertEquals(40, hero.posX);
      // The test waits for the name to show before walking back left, which reloads sub-area 0
      // with the hero 80 pixels from its right end, facing left.
      this.play.until("the name shown", () -> this.game.hintTick > 0);
      this.play.hold(52, 10);
      this.play.until("the loading", () -> this.game.gameState == 2);
      this.play.inWorld();
      assertEquals(0, this.game.mapSubIndex);
      assertEquals(this.game.worldMap.mapWidth - 80, hero.posX);
      assertEquals(GameCanvas.dirLeft, hero.facing);
   }

   @Test
   public void outerEndLeadsToTheWorldMap() {
      int[] save = Play.saved(2, 0, 17, 12);
      save[0] = 3;
      this.play.continueFrom(save);
      // Holding 52 at this map's outer end opens the world map (state 18) with map 2 selected.
      this.play.hold(52, 10);
      this.play.until("the world map", () -> this.game.gameState == 18);
      assertEquals(2, this.game.mapIndex);
      // 50 moves the selection from 2 to 3, then 50, 56, 56 bring it to 1, and -5 loads map 1 at
      // sub-area 0, area 3.
      this.play.keys(50);
      assertEquals(3, this.game.mapIndex);
      this.play.keys(50, 56, 56);
      assertEquals(1, this.game.mapIndex);
      this.play.keys(-5);
      this.play.until("the loading", () -> this.game.gameState == 2);
      this.play.inWorld();
      assertEquals(1, this.game.mapIndex);
      assertEquals(0, this.game.mapSubIndex);
      assertEquals(3, this.game.worldMap.areaIndex);
   }
}
