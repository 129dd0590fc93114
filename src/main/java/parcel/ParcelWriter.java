/*
 * Walks and writes keyed entries in a Parcel. Each entry starts with an int length and an int key,
 * and the length counts from the entry's start, header included. writeKey writes a placeholder
 * length for each new key and fills in the previous key's length once the next key begins. seekKey
 * reads those headers forward from the current position, stopping at the key or at the first key
 * ordered after it.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import ai.onnxruntime.b_2;

import collection.CompactMap;

public final class ParcelWriter extends ParcelBase {
    public final int end;
    public final Parcel parcel;
    public final String indent;
    public int position;
    public final int start;
    public final SparseIntArray offsets = new SparseIntArray();
    public int currentKey = -1;
    public int entryKey = -1;

    public ParcelWriter(Parcel parcel) {
        // The range starts at the parcel's current position and runs to its data size. The new
        // writer begins with empty maps and no indent.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CompactMap(0), new CompactMap(0), new CompactMap(0));
    }

    public ParcelWriter(Parcel parcel, int start, int end, String indent, CompactMap first, CompactMap second, CompactMap third) {
        super(first, second, third);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    @Override
    public final ParcelWriter createChild() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int i = this.position;
        // If this writer has not moved yet, the child inherits the full end instead of the current
        // position.
        if (i == this.start) {
            i = this.end;
        }
        // Each child level adds two spaces of indent and shares the same three maps.
        return new ParcelWriter(parcel, dataPosition, i, b_2.r(new StringBuilder(), this.indent, "  "), this.first, this.second, this.third);
    }

    @Override
    public final boolean seekKey(int key) {
        while (this.position < this.end) {
            int i = this.entryKey;
            if (i == key) {
                return true;
            }
            // Keys are compared as decimal strings, not numbers. For example, when seeking key 9,
            // an entry key of 10 does not stop the scan, because "10" sorts before "9".
            if (String.valueOf(i).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            parcel.setDataPosition(this.position);
            int i2 = parcel.readInt();
            this.entryKey = parcel.readInt();
            // The position jumps by the stored length, which lands on the next entry's header.
            this.position += i2;
        }
        return this.entryKey == key;
    }

    @Override
    public final void writeKey(int key) {
        int i = this.currentKey;
        SparseIntArray sparseIntArray = this.offsets;
        Parcel parcel = this.parcel;
        // Backpatches the previous entry's length. If that entry began at 100 and the parcel is
        // now at 140, 40 is written at 100 and the position returns to 140.
        if (i >= 0) {
            int i2 = sparseIntArray.get(i);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(i2);
            parcel.writeInt(dataPosition - i2);
            parcel.setDataPosition(dataPosition);
        }
        this.currentKey = key;
        sparseIntArray.put(key, parcel.dataPosition());
        // A length of 0 is a placeholder until the next writeKey fills it in, so the last entry
        // keeps 0 unless another key follows it.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
