import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
   public GameCanvas canvas;

   protected final void startApp() {
      // on a resume the display keeps what was current (the purchase screen too)
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      GameCanvas.stopped = true;
   }

   public final void exit() {
      GameCanvas.stopped = true;
      this.canvas.music.stop();
      this.notifyDestroyed();
   }
}
