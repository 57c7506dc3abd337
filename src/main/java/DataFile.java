/*
 * Loads a whole text resource into memory as a list of trimmed lines, which the read methods then
 * pick by index and split into numbers. load must return true before any read, and close drops the
 * lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// A data file is UTF-8 text, one record a line (record i is line i).
// readString: the line as it is; readShorts: numbers separated by spaces;
// readRows: rows separated by ';', each row numbers separated by spaces (an empty line has no rows).
public final class DataFile {
   private Vector records;

   public final boolean load(String name) {
      this.records = null;

      try {
         InputStream in = this.getClass().getResourceAsStream(name);
         if(in == null) {
            return false;
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         int n;
         // The whole file is buffered before decoding, so a multi-byte UTF-8 character is never
         // split across two reads.
         while((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
         }

         in.close();
         String text = new String(bytes.toByteArray(), "UTF-8");
         this.records = new Vector();
         int start = 0;

         for(int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            // trim also strips the carriage return of a CRLF line end.
            this.records.addElement(text.substring(start, end).trim());
            start = end + 1;
         }

         // A last line without a newline is still kept, while a file ending in a newline gets no
         // empty final record.
         if(start < text.length()) {
            this.records.addElement(text.substring(start).trim());
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void close() {
      this.records = null;
   }

   public final String readString(int i) {
      // An index past the end reads as an empty line, so readShorts then gives an empty array and
      // readRows gives null.
      return i < this.records.size() ? (String)this.records.elementAt(i) : "";
   }

   public final short[] readShorts(int i) {
      return parseNumbers(this.readString(i));
   }

   public final short[][] readRows(int i) {
      String record = this.readString(i);
      if(record.length() == 0) {
         return null;
      }

      Vector rows = new Vector();
      int start = 0;

      for(int end = record.indexOf(';'); end >= 0; end = record.indexOf(';', start)) {
         rows.addElement(parseNumbers(record.substring(start, end)));
         start = end + 1;
      }

      // The piece after the last ';' is always added, so "1 2;3" gives {{1,2},{3}} and a trailing
      // ';' gives an empty last row.
      rows.addElement(parseNumbers(record.substring(start)));
      short[][] result = new short[rows.size()][];
      rows.copyInto(result);
      return result;
   }

   private static short[] parseNumbers(String text) {
      Vector numbers = new Vector();
      int start = -1;

      // Running i one past the end closes a number that ends the text, and runs of spaces are
      // skipped, so "  4  12" yields {4, 12}.
      for(int i = 0; i <= text.length(); ++i) {
         boolean inNumber = i < text.length() && text.charAt(i) != ' ';
         if(inNumber && start < 0) {
            start = i;
         } else if(!inNumber && start >= 0) {
            numbers.addElement(text.substring(start, i));
            start = -1;
         }
      }

      short[] result = new short[numbers.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = Short.parseShort((String)numbers.elementAt(i));
      }

      return result;
   }
}
