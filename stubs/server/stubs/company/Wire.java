/*
 * Stand-in codec for the taxi company's binary order protocol (the server side of app.protocol).
 * Written from the layouts of the app's Message and model classes, sharing no code with them, so
 * that the stand-in checks the app's encoding. A layout is a list of "name:c" tokens, c being:
 * b u8, z bool, s u16, i int32, l int64, d double as int32 of x*10^6, D date as int64 ms,
 * t string (u16 byte length + UTF-8), O order, A amount, P place, Q place without its note.
 */
package stubs.company;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Wire {
	// Field names say what NewOrderActivity.buildOrder puts in each slot.
	public static final String ORDER = "id:l state:s user:t dropoffAddress:t driver:t fromStreet:t fromHouse:t fromCity:t"
			+ " lat:d lng:d toStreet:t toHouse:t toCity:t toLat:d toLng:d start:D end:D comment:t options:t"
			+ " voucher:t corporate:i card:t";
	public static final String AMOUNT = "label:t unitType:s amount:d";
	public static final String LEGACY_PLACE = "id:s name:t address:t phone:t lat:d lng:d level:s";
	public static final String PLACE = LEGACY_PLACE + " note:t";

	private Wire() {
	}

	static String layoutOf(char c) {
		switch (c) {
			case 'O': return ORDER;
			case 'A': return AMOUNT;
			case 'P': return PLACE;
			case 'Q': return LEGACY_PLACE;
			default: return null;
		}
	}

	public static Map<String, Object> read(DataInputStream in, String layout) throws IOException {
		Map<String, Object> values = new LinkedHashMap<>();
		for (String token : layout.trim().split("\\s+")) {
			String[] nameType = token.split(":");
			char c = nameType[1].charAt(0);
			Object v;
			switch (c) {
				case 'b': v = in.readUnsignedByte(); break;
				case 'z': v = in.readBoolean(); break;
				case 's': v = in.readUnsignedShort(); break;
				case 'i': v = in.readInt(); break;
				case 'l': v = in.readLong(); break;
				case 'd': v = in.readInt() / 1000000.0; break;
				case 'D': v = new Date(in.readLong()); break;
				case 't': v = in.readUTF(); break;
				default: v = read(in, layoutOf(c));
			}
			values.put(nameType[0], v);
		}
		return values;
	}

	/** Writes values in layout order; a nested type takes a map keyed by its layout's names. */
	@SuppressWarnings("unchecked")
	public static void write(DataOutputStream out, String layout, Object... values) throws IOException {
		String[] tokens = layout.trim().split("\\s+");
		for (int k = 0; k < tokens.length; k++) {
			char c = tokens[k].charAt(tokens[k].length() - 1);
			Object v = values[k];
			switch (c) {
				case 'b': out.writeByte(((Number) v).intValue()); break;
				case 'z': out.writeBoolean((Boolean) v); break;
				case 's': out.writeShort(((Number) v).intValue()); break;
				case 'i': out.writeInt(((Number) v).intValue()); break;
				case 'l': out.writeLong(((Number) v).longValue()); break;
				case 'd': out.writeInt((int) (((Number) v).doubleValue() * 1000000.0)); break;
				case 'D': out.writeLong(((Date) v).getTime()); break;
				case 't':
					byte[] bytes = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
					out.writeShort(bytes.length);
					out.write(bytes);
					break;
				default: writeMap(out, layoutOf(c), (Map<String, Object>) v);
			}
		}
	}

	static void writeMap(DataOutputStream out, String layout, Map<String, Object> map) throws IOException {
		String[] tokens = layout.trim().split("\\s+");
		Object[] values = new Object[tokens.length];
		for (int k = 0; k < tokens.length; k++)
			values[k] = map.get(tokens[k].split(":")[0]);
		write(out, layout, values);
	}
}
