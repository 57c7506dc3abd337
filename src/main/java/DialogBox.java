/*
 * Wraps a string into lines no wider than a pixel width, then draws them, optionally outlined,
 * inside a horizontal band of the screen. setText has to run before drawLine or drawText, because
 * both read the lines array it fills; until then lines is empty and lineCount is zero. Line
 * spacing is the font height plus two pixels. drawText narrows the clip for the band and restores
 * it afterwards, so callers keep their own clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogBox {
   public Font font;
   public String[] lines = new String[0];
   public int lineCount;
   public int lineHeight;
   public int textColor = 16777215;
   public int outlineColor = 0;

   public DialogBox(Font font) {
      this.font = font;
      this.lineHeight = font.getHeight() + 2;
   }

   // wraps text from index start into lines no wider than width; a '/' starts a new line
   public final void setText(String text, int width, int start) {
      Vector wrapped = new Vector();
      StringBuffer line = new StringBuffer();

      for(int i = start; i < text.length(); ++i) {
         char c = text.charAt(i);
         if(c == '/') {
            wrapped.addElement(line.toString());
            line.setLength(0);
         } else {
            // Wrapping is per character, not per word: a character that would push a non-empty
            // line past width goes to a fresh line. The length check stops a character wider than
            // width from producing an empty line; it gets a line to itself instead.
            if(line.length() > 0 && this.font.stringWidth(line.toString() + c) > width) {
               wrapped.addElement(line.toString());
               line.setLength(0);
            }

            line.append(c);
         }
      }

      // A trailing '/' leaves line empty, so no blank last line is added, but two '/' in a row do
      // add an empty line, since the '/' branch stores line even when it is empty.
      if(line.length() > 0) {
         wrapped.addElement(line.toString());
      }

      this.lines = new String[wrapped.size()];
      wrapped.copyInto(this.lines);
      this.lineCount = this.lines.length;
   }

   public final void setColors(int text, int outline) {
      this.textColor = text;
      this.outlineColor = outline;
   }

   public final void drawLine(Graphics g, int x, int y, int i) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the top-left of the line.
      this.drawString(g, this.lines[i], x, y, 20);
   }

   private void drawString(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(this.font);
      // With equal colours the text is drawn once; otherwise two copies in the outline colour, one
      // pixel left and right, sit under it.
      if(this.outlineColor != this.textColor) {
         g.setColor(this.outlineColor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x + 1, y, anchor);
      }

      g.setColor(this.textColor);
      g.drawString(text, x, y, anchor);
   }

   // draws every line from y down inside the band clipTop .. clipTop + clipHeight;
   // true while some line has not yet scrolled above the band's top
   public final boolean drawText(Graphics g, int x, int y, int anchor, int clipTop, int clipHeight, int align) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipH = g.getClipHeight();
      // clipRect intersects with the current clip, so the band can only shrink what is already
      // clipped; the old clip is saved first for the restore below.
      g.clipRect(clipX, clipTop, clipWidth, clipHeight);

      for(int i = 0; i < this.lineCount; ++i) {
         int lineY = y + i * this.lineHeight;
         if(lineY + this.lineHeight > clipTop && lineY < clipTop + clipHeight) {
            // align 1 swaps the anchor for 17, Graphics.TOP | Graphics.HCENTER, centring each line
            // on x.
            this.drawString(g, this.lines[i], x, lineY, align == 1 ? 17 : anchor);
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipH);
      // Compares the bottom of the last line with clipTop; with no lines it reduces to y >
      // clipTop.
      return y + this.lineCount * this.lineHeight > clipTop;
   }
}
