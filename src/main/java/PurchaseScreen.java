/*
 * A full-screen canvas shows the title, a scrollable promo text, the price and the service phone.
 * The soft keys either send a billing message or decline, and in both cases control returns to the
 * game canvas along with the result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the one-time purchase that unlocks the game beyond 桃园村山下: left soft key buys, right soft key declines
public final class PurchaseScreen extends Canvas {
   public GameCanvas canvas;
   public MainMidlet midlet;
   public String message;
   public int price;
   public String gameTitle;
   public String servicePhone;
   public DialogBox promoBox;
   public int scrollOffset;

   public PurchaseScreen(MainMidlet midlet, GameCanvas canvas, String codeA, String codeB, String codeC, String codeD, int price, String gameTitle, String promoText, String servicePhone) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.canvas = canvas;
      // The four codes are joined into the one message that is sent on purchase.
      this.message = codeA + codeB + codeC + codeD;
      this.price = price;
      this.gameTitle = gameTitle;
      this.servicePhone = servicePhone;
      this.promoBox = new DialogBox(Font.getFont(0, 0, 8));
      this.promoBox.setText(promoText, GameCanvas.screenWidth - 40, 0);
   }

   protected final void paint(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(16776960);
      g.drawString(this.gameTitle, GameCanvas.centerX, 10, 17);
      // The promo text moves up by one line height for each scroll step.
      this.promoBox.drawText(g, 20, 40 - this.scrollOffset * this.promoBox.lineHeight, 20, 40, 200, 0);
      g.setColor(16777215);
      g.drawString("资费：" + this.price + "元", 20, 250, 20);
      g.drawString("客服电话：" + this.servicePhone, 20, 275, 20);
      g.drawString("购买", 0, GameCanvas.screenHeight - 4, 36);
      g.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight - 4, 40);
   }

   protected final void keyPressed(int key) {
      if(key == -6) {
         this.close(BillingService.send(this.message, this.price));
      } else if(key == -7) {
         this.close(false);
      } else if((key == 56 || key == -2) && this.scrollOffset < this.promoBox.lineCount - 200 / this.promoBox.lineHeight) {
         ++this.scrollOffset;
         this.repaint();
      } else if((key == 50 || key == -1) && this.scrollOffset > 0) {
         --this.scrollOffset;
         this.repaint();
      }
   }

   private void close(boolean paid) {
      // The game learns whether payment went through before it becomes current again.
      this.canvas.setActivated(paid);
      Display.getDisplay(this.midlet).setCurrent(this.canvas);
   }
}
