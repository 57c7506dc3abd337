/*
 * Streams a MIDI resource through a javax.microedition.media Player. play closes any earlier
 * player and only prefetches the new one; resume starts it, pause stops it keeping its position,
 * reset rewinds to the start without playing, and stop closes and drops it. Errors are swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// plays the MIDI files of the jar through the host's media Manager; a machine without sound plays nothing
public final class MusicPlayer {
   public Player player;

   public final void play(String path, int loops) {
      this.stop();

      try {
         // On any failure stop runs, leaving player null, so later calls do nothing.
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         this.player.setLoopCount(loops);
         this.player.prefetch();
      } catch (Exception e) {
         this.stop();
      }
   }

   public final void resume() {
      try {
         if(this.player != null) {
            this.player.start();
         }
      } catch (Exception e) {
      }
   }

   public final void pause() {
      try {
         if(this.player != null) {
            this.player.stop();
         }
      } catch (Exception e) {
      }
   }

   public final void stop() {
      this.pause();
      if(this.player != null) {
         this.player.close();
         this.player = null;
      }
   }

   public final void reset() {
      this.pause();

      try {
         if(this.player != null) {
            // Only rewinds; playback needs resume afterwards.
            this.player.setMediaTime(0L);
         }
      } catch (Exception e) {
      }
   }
}
