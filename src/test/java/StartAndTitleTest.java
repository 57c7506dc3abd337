/*
 * Checks the start: the white logo, the music prompt, the title menu's cursor, boxes and exit,
 * pausing while the canvas is hidden, and taps acting as keys. Colours come from the emulator's
 * screen through Play.rgb.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartAndTitleTest {
   private Play play = new Play();

   @After
   public void close() {
      this.play.close();
   }

   @Test
   public void logoThenMusicPromptLeadsToTitleWithLights() {
      GameCanvas game = this.play.game;
      assertEquals(0, game.gameState);
      // The logo state paints the corner white.
      assertEquals(0xFFFFFF, this.play.rgb(5, 5));
      this.play.until("the prompt", () -> game.introTimer >= 31);
      this.play.frames(2);
      // Once introTimer passes 31, two frames later the corner is black.
      assertEquals(0, this.play.rgb(5, 5));
      this.play.keys(-6);
      assertTrue(GameCanvas.soundOn);
      assertEquals(1, game.gameState);
      this.play.until("a falling light", () -> game.particles[0] != null);
   }

   @Test
   public void noMusicAndTheMenuCursorWrapsRound() {
      this.play.toTitle(false);
      assertFalse(GameCanvas.soundOn);
      MenuScreen title = this.play.game.titleScene;
      // The cursor runs 1 to 6. -3 wraps 1 to 6, and two 54s go 6, 1, 2.
      assertEquals(1, title.cursor);
      this.play.keys(-3);
      assertEquals(6, title.cursor);
      this.play.keys(54, 54);
      assertEquals(2, title.cursor);
   }

   @Test
   public void soundScreenTogglesMusic() {
      this.play.toTitle(false);
      MenuScreen title = this.play.game.titleScene;
      // Each entry opens the state of its number: entry 3 is the sound screen, where select turns
      // music on and 5 turns it off.
      this.play.keys(54, 54, -5);
      assertEquals(1, title.state);
      this.play.keys(-5);
      assertTrue(GameCanvas.soundOn);
      this.play.keys(53);
      assertFalse(GameCanvas.soundOn);
      this.play.keys(-7);
      assertEquals(0, title.state);
   }

   @Test
   public void helpAndAboutBoxesZoomScrollAndClose() {
      this.play.toTitle(false);
      MenuScreen title = this.play.game.titleScene;
      this.play.keys(54, 54, 54, -5);
      assertEquals(4, title.state);
      this.play.until("the box open", () -> title.phase == 1);
      this.play.keys(56);
      // Once the box is open, 56 scrolls down one scrollStep and 50 back to 0.
      assertEquals(title.scrollStep, title.scrollOffset);
      this.play.keys(50);
      assertEquals(0, title.scrollOffset);
      this.play.keys(-7);
      this.play.until("the box closed", () -> title.state == 0);
      this.play.keys(54, -5);
      assertEquals(5, title.state);
      this.play.until("the about box open", () -> title.phase == 1);
      this.play.keys(-7);
      this.play.until("the about box closed", () -> title.state == 0);
   }

   @Test
   public void exitAsksFirst() {
      this.play.toTitle(false);
      MenuScreen title = this.play.game.titleScene;
      // The exit question is entry 6. The left soft key backs out; select then the right soft key
      // quits, stopping the game and replacing the canvas on the display.
      this.play.keys(-3, -5);
      assertEquals(6, title.state);
      this.play.keys(-6);
      assertEquals(0, title.state);
      this.play.keys(-5, -7);
      assertTrue(GameCanvas.stopped);
      assertNotSame(this.play.game, this.play.emu.current());
   }

   @Test
   public void hiddenCanvasPausesUntilSelectResumesWithMusic() {
      this.play.toTitle(true);
      GameCanvas game = this.play.game;
      this.play.until("a falling light", () -> game.particles[0] != null);
      // hideNotify runs on the emulator's event thread. The game pauses, drops its music player
      // and shows black, and the lights stand still until select resumes.
      this.play.emu.onEventThread(() -> game.hideNotify());
      assertTrue(game.paused);
      assertNull(game.music.player);
      int y = game.particles[0].y;
      this.play.frames(3);
      assertEquals(y, game.particles[0].y);
      assertEquals(0, this.play.rgb(5, 5));
      this.play.keys(-5);
      assertFalse(game.paused);
      assertNotNull(game.music.player);
      this.play.frames(3);
      assertNotEquals(y, game.particles[0].y);
   }

   @Test
   public void tapsOnTheSoftKeyAndSelectAreasActAsKeys() {
      GameCanvas game = this.play.game;
      this.play.until("the music prompt", () -> game.introTimer >= 30);
      // Taps near the bottom act as keys: x 10 as the left soft key (music on), and x 180 as
      // select on the first entry, a new game.
      this.play.emu.tap(10, 350);
      assertTrue(GameCanvas.soundOn);
      assertEquals(1, game.gameState);
      this.play.emu.tap(180, 350);
      assertEquals(3, game.gameState);
   }
}
