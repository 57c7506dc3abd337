/*
 * Checks the purchase screen that a continue into area 0, sub-area 2 at story 6 runs into.
 * BillingService.answerPaid sets how that purchase is answered. Both tests keep one in-memory
 * store set, so a new Play on it acts as a phone restart.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class PurchaseTest {
   private MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
   private Play play = new Play(this.stores);

   @After
   public void close() {
      // Puts back the unpaid answer that paidActivatesForGoodEvenAfterARestart set.
      BillingService.answerPaid(false);
      this.play.close();
   }

   private void enterTheMountainFoot() {
      this.play.continueSaved(0, 2, 6, 4);
      this.play.until("the purchase screen", () -> this.play.emu.current() instanceof PurchaseScreen);
   }

   @Test
   public void unpaidBuyingOrDecliningReturnsToTheTitleAndAsksAgain() {
      this.enterTheMountainFoot();
      // Buying unpaid returns to the title, paused, and no save has been written yet.
      this.play.keys(-6);
      this.play.until("the title, paused", () -> this.play.emu.current() == this.play.game && this.play.game.gameState == 1 && this.play.game.paused);
      this.play.keys(-5);
      assertFalse(this.play.game.saveStore.hasSave());
      this.play.keys(-4, -5);
      this.play.until("the purchase screen", () -> this.play.emu.current() instanceof PurchaseScreen);
      // Continue asks again, and the right soft key declines. A new game still starts from story
      // 0.
      this.play.keys(-7);
      this.play.until("the title", () -> this.play.emu.current() == this.play.game && this.play.game.gameState == 1);
      this.play.keys(-5);
      this.play.newGameFromTheTitle();
      assertEquals(0, this.play.game.storyId);
   }

   @Test
   public void paidActivatesForGoodEvenAfterARestart() {
      BillingService.answerPaid(true);
      this.enterTheMountainFoot();
      this.play.keys(-6);
      this.play.until("the game, paused", () -> this.play.emu.current() == this.play.game && this.play.game.paused);
      this.play.keys(-5);
      this.play.inWorld();
      assertEquals(2, this.play.game.mapSubIndex);
      assertTrue(this.play.game.saveLoaded);
      // The restart is unpaid, so only what the first run stored can keep the purchase screen
      // away.
      this.play.close();
      BillingService.answerPaid(false);
      this.play = new Play(this.stores);
      this.play.continueSaved(0, 2, 6, 4);
      this.play.inWorld();
      this.play.frames(5);
      assertSame(this.play.game, this.play.emu.current());
   }
}
