/*
 * Wraps one RMS record store, opened lazily on first use, that holds fixed-layout binary records.
 * Record 1 is either the 21 ints written by save or the one boolean written by setLoaded, and
 * record 2 holds pairs of ints for equipment slots and bag items. Each write replaces a whole
 * record, so save and setLoaded overwrite each other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// one record store: record 1 holds the saved values (or the activation flag), record 2 the equipment and the bag
public final class SaveStore {
   private String name;
   private RecordStore store;

   public SaveStore(String name) {
      this.name = name;
   }

   public final boolean isReady() {
      return this.store != null;
   }

   public final void open() {
      try {
         if(this.store == null) {
            // Passing true creates the store if it is absent; if opening fails, store stays null
            // and later reads and writes end in their catch blocks.
            this.store = RecordStore.openRecordStore(this.name, true);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void write(int record, ByteArrayOutputStream bytes) {
      this.open();

      try {
         byte[] data = bytes.toByteArray();
         // Pads the store with empty records until the wanted ID exists: in a new store (next ID
         // 1), writing record 2 first adds records 1 and 2, then calls setRecord.
         while(this.store.getNextRecordID() <= record) {
            this.store.addRecord(null, 0, 0);
         }

         this.store.setRecord(record, data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private DataInputStream read(int record) {
      this.open();

      try {
         byte[] data = this.store.getRecord(record);
         return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         // A missing record ID or an unopened store reads as null, and getRecord also returns null
         // for a record that holds no data.
         return null;
      }
   }

   public final void save(int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9, int v10, int v11, int v12, int v13, int v14, int v15, int v16, int v17, int v18, int v19, int v20) {
      int[] values = new int[]{v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20};
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.write(1, bytes);
   }

   public final int[] readSave() {
      int[] values = new int[21];
      DataInputStream in = this.read(1);

      try {
         for(int i = 0; i < values.length; ++i) {
            // If the record is absent or shorter than 84 bytes, the exception stops the loop and
            // the remaining values stay 0.
            values[i] = in.readInt();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return values;
   }

   public final int[] readProgress() {
      int[] values = this.readSave();
      // Returns the first three saved values.
      return new int[]{values[0], values[1], values[2]};
   }

   public final boolean isEmpty() {
      return this.read(1) == null;
   }

   public final void saveEquip(int[] levels, int[] bonuses, int[][] items) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // The order is level then bonus for each slot, followed by both fields of each item;
         // loadEquip reads in the same order, so its arrays must have the same lengths as when the
         // data was saved.
         for(int i = 0; i < levels.length; ++i) {
            out.writeInt(levels[i]);
            out.writeInt(bonuses[i]);
         }

         for(int i = 0; i < items.length; ++i) {
            out.writeInt(items[i][0]);
            out.writeInt(items[i][1]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.write(2, bytes);
   }

   public final void loadEquip(int[] levels, int[] bonuses, int[][] items) {
      DataInputStream in = this.read(2);

      try {
         for(int i = 0; i < levels.length; ++i) {
            levels[i] = in.readInt();
            bonuses[i] = in.readInt();
         }

         for(int i = 0; i < items.length; ++i) {
            items[i][0] = in.readInt();
            items[i][1] = in.readInt();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void setLoaded(boolean flag) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      try {
         new DataOutputStream(bytes).writeBoolean(flag);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.write(1, bytes);
   }

   public final boolean hasSave() {
      DataInputStream in = this.read(1);

      try {
         // Only the first byte is read, and any nonzero byte counts as true; a missing record
         // gives false.
         return in != null && in.readBoolean();
      } catch (Exception e) {
         return false;
      }
   }
}
