/*
 * Drives a new game through its opening story with the Play harness, reading GameCanvas fields
 * after key presses and waiting on state changes with until. One test follows the title through
 * the chapter poem and title card, story loading and scene 0 up to the tutorial. Another checks
 * that a new game after a game over starts again at level 1 with 100 gold and no items. A third
 * checks that the tutorial prompts end in a loading screen with a tip.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StoryTest {
   private Play play = new Play();

   @After
   public void close() {
      // JUnit runs this after every test, passed or failed, so each test's harness is closed
      // before the next one starts.
      this.play.close();
   }

   @Test
   public void newGamePoemChapterTitleLoadingAndFirstScene() {
      GameCanvas game = this.play.game;
      this.play.toTitle(false);
      this.play.keys(-5);
      assertEquals(3, game.gameState);
      // In the poem phase (chapterPhase 0) the title holds eight lines, and the soft key moves on
      // to phase 1, the chapter title and subtitle.
      this.play.until("the poem", () -> game.chapterPhase == 0);
      assertEquals(8, game.chapterTitle.lineCount);
      this.play.keys(-7);
      assertEquals(1, game.chapterPhase);
      assertEquals("第", game.chapterTitle.lines[0]);
      assertEquals("魂", game.chapterSubtitle.lines[1]);
      this.play.until("the story loading", () -> game.gameState == 19);
      this.play.until("story scene 0", () -> game.gameState == 20);
      assertEquals(25, game.npcs[0].type);
      assertEquals(6, game.npcs[1].type);
      assertEquals(6, game.speaker);
      this.play.nextLine();
      assertEquals(1, game.lineIndex);
      assertEquals(8, game.speaker);
      // Four presses in all, counting the one above, end scene 0, after which storyId is 1.
      for(int i = 1; i < 4; ++i) {
         this.play.nextLine();
      }

      assertEquals(1, game.storyId);
      this.play.until("the tutorial", () -> game.gameState == 20);
      assertEquals(0, game.npcs[0].type);
   }

   @Test
   public void newGameAfterAGameOverStartsFromTheBeginning() {
      GameCanvas game = this.play.game;
      // The save and its single filled bag slot give the hero progress to lose, so the checks
      // after the new game show a reset and not carried-over values.
      int[] save = Play.saved(0, 1, 4, 2);
      save[3] = 3;
      save[6] = 1;
      save[13] = 500;
      save[20] = 1;
      int[][] bag = new int[12][2];
      bag[0][0] = 6;
      bag[0][1] = 5;
      this.play.continueFrom(save, bag);
      this.play.hold(54, 30);
      // After state 7, one -7 press comes before the title's new-game path is taken.
      this.play.until("the game over", () -> game.gameState == 7);
      this.play.keys(-7);
      this.play.newGameFromTheTitle();
      assertEquals(0, game.storyId);
      assertEquals(-1, game.taskIndex);
      assertEquals(0, game.mapCount);
      this.play.sceneZeroToTutorialPrompts();
      this.play.tutorialPrompts();
      // Lines are advanced only while the story scene (state 20) holds, so the loop ends whichever
      // state follows.
      while(game.gameState == 20) {
         this.play.nextLine();
      }

      this.play.inWorld();
      assertEquals(1, game.hero.level);
      assertEquals(100, game.hero.gold);
      assertEquals(0, game.hero.itemCount);
   }

   @Test
   public void tutorialKeyPromptsThenLoadingWithTip() {
      GameCanvas game = this.play.game;
      this.play.toTutorialPrompts();
      assertEquals(220, game.npcs[0].posX);
      assertEquals(18, game.lineIndex);
      assertEquals(3, game.questStep);
      this.play.tutorialPrompts();
      assertEquals(12, game.questStep);
      assertTrue(game.npcs[0].posX < 220);
      assertEquals(192, game.npcs[0].posY);
      assertEquals(19, game.lineIndex);
      while(game.gameState == 20) {
         this.play.nextLine();
      }

      // After the last line the game loads (state 2) with a non-empty tip and story 2, and then
      // starts in map 0.
      assertEquals(2, game.gameState);
      assertTrue(game.hintBox.lineCount > 0);
      assertEquals(2, game.storyId);
      this.play.inWorld();
      assertEquals(0, game.mapIndex);
   }
}
