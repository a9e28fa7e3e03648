package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a world file (".phy") from a resource of the jar. All numbers are big-endian:
 * <ul>
 * <li>header: one int, the file version, read when the reader opens; {@link #getVersion()}
 * returns it (Model.read accepts versions whose high byte is 1 to 10, 256 to 2560);</li>
 * <li>byte: 1 byte, signed; short: 2 bytes, signed; int: 4 bytes;</li>
 * <li>fixed: an int holding a 12-bit fixed-point value (4096 = 1.0);</li>
 * <li>vec2: two fixed values, x then y;</li>
 * <li>varint: a zigzag-coded int in groups of 7 bits, low group first, each byte but the last with
 * its top bit set (0 is 0x00, -1 is 0x01, 1 is 0x02, 64 is 0x80 0x01);</li>
 * <li>optional record: a varint byte count followed by that many bytes, which
 * {@link #skipBlock()} passes over.</li>
 * </ul>
 * After the header, the records follow in the order Model.read and the read methods of the
 * engine classes consume them (see WorldWriter in the tests).
 */
public final class BitReader {
	private DataInputStream in;
	private int version;

	public BitReader(String resource) {
		// A missing resource gives null here, and the header read below then fails.
		InputStream stream = getClass().getResourceAsStream(resource);
		this.in = new DataInputStream(stream);
		// The header is read at once, so getVersion is valid as soon as the reader exists.
		this.version = readInt();
	}

	/** The file's version, from the header. */
	public final int getVersion() {
		return this.version;
	}

	public final int readByte() {
		try {
			return this.in.readByte();
		} catch (IOException e) {
			// Read errors, end of file included, become unchecked exceptions, so callers declare
			// none.
			throw new RuntimeException(e.toString());
		}
	}

	public final int readShort() {
		try {
			return this.in.readShort();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final int readInt() {
		try {
			return this.in.readInt();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final int readFixed() {
		return readInt();
	}

	public final Vec2 readVec2() {
		int x = readFixed();
		// x is read into a local first, which keeps the file order x then y explicit.
		return new Vec2(x, readFixed());
	}

	public final int readVarInt() {
		int value = 0, b;
		int shift = 0;
		do {
			// Masked to 0..255 because readByte is signed.
			b = readByte() & 0xFF;
			value |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		// Zigzag decoding: byte 0x03 gives value 3, and (3 >>> 1) ^ -1 = -2.
		return (value >>> 1) ^ -(value & 1);
	}

	/** Skips one optional record: a varint length, then that many bytes. */
	public final void skipBlock() {
		int length = readVarInt();
		try {
			while (length > 0) {
				// skip may pass fewer bytes than asked, so it repeats until the count is used up.
				length -= (int) this.in.skip(length);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final void close() {
		try {
			this.in.close();
		} catch (IOException e) {
		}
	}
}
