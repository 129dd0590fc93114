/*
 * Decodes protobuf wire-format data from byte arrays: varints, little-endian fixed-width numbers,
 * length-delimited blocks, embedded and repeated messages, and fields kept as unknown. The parse
 * and varint methods take a start offset and return the offset just past what they consumed. The
 * decoded value comes back through the shared DecodeResult (intValue, longValue or objectValue),
 * so a caller must read it before the next call overwrites it. Message and field parsing build on
 * readVarint32, and parseField recurses for groups.
 */
package wire;

import com.google.protobuf.G_2;
import com.google.protobuf.P_2;
import com.google.protobuf.T_2;
import com.google.protobuf.j_2;
import com.google.protobuf.l0_2;
import com.google.protobuf.u0_2;
import com.google.protobuf.x0_2;

public abstract class WireParser {
    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...) wherever a
        // statement has to end the branch.
        throw (T) throwable;
    }

    /**
     * Reads a varint length and then that many bytes right after it, checked against the end of
     * the array. At offset 0 in 03 0A 0B 0C the length is 3, 3 <= 4 - 1 holds, and 4 is returned.
     */
    public static int parseLengthDelimited(byte[] bytes, int offset, decoding.DecodeResult result) {
        try {
            int position = readVarint32(bytes, offset, result);
            int length = result.intValue;
            if (length < 0) {
                throw T_2.e();
            } else if (length <= bytes.length - position) {
                if (length == 0) {
                    result.objectValue = j_2.n;
                    return position;
                }
                result.objectValue = j_2.d(bytes, position, length);
                return position + length;
            } else {
                throw T_2.g();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Creates a fresh message, fills it through parseMessageInto, then calls schema.c on it before
     * returning it in result.objectValue.
     */
    public static int parseMessage(u0_2 schema, byte[] bytes, int offset, int limit, int endGroup, decoding.DecodeResult result) {
        Object message = schema.newInstance();
        int position = parseMessageInto(message, schema, bytes, offset, limit, endGroup, result);
        schema.c(message);
        result.objectValue = message;
        return position;
    }

    public static int parseMessageInto(Object message, u0_2 schema, byte[] bytes, int offset, int limit, int endGroup, decoding.DecodeResult result) {
        int position = ((l0_2) schema).F(message, bytes, offset, limit, endGroup, result);
        result.objectValue = message;
        return position;
    }

    /**
     * offset must sit just after the first element's tag, which the caller has already read. Each
     * element is created, filled by parseLengthDelimitedMessage, passed to schema.c and appended,
     * so result.objectValue ends as the last one.
     */
    public static int parseRepeatedMessage(u0_2 schema, int tag, byte[] bytes, int offset, int limit, P_2 list, decoding.DecodeResult result) {
        Object message = schema.newInstance();
        int position = parseLengthDelimitedMessage(message, schema, bytes, offset, limit, result);
        schema.c(message);
        result.objectValue = message;
        list.add(message);
        while (position < limit) {
            int afterTag = readVarint32(bytes, position, result);
            // A different tag ends the run, and the offset before it is returned so the caller
            // reads that tag again.
            if (tag != result.intValue) {
                return position;
            }
            Object nextMessage = schema.newInstance();
            position = parseLengthDelimitedMessage(nextMessage, schema, bytes, afterTag, limit, result);
            schema.c(nextMessage);
            result.objectValue = nextMessage;
            list.add(nextMessage);
        }
        return position;
    }

    /**
     * Hands the bytes from position to position + length to schema.h and returns that end. Unlike
     * parseLengthDelimited, the length must fit before limit.
     */
    public static int parseLengthDelimitedMessage(Object message, u0_2 schema, byte[] bytes, int offset, int limit, decoding.DecodeResult result) {
        try {
            int position = offset + 1;
            int length = bytes[offset];
            if (length < 0) {
                position = readVarint32Slow(length, bytes, position, result);
                length = result.intValue;
            }
            if (length < 0 || length > limit - position) {
                throw T_2.g();
            }
            int end = position + length;
            schema.h(message, bytes, position, end, result);
            result.objectValue = message;
            return end;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Parses one field whose tag is already read and stores its value in unknownFields under that
     * tag. Field number 0 and wire types 4, 6 and 7 reach T_2.a(). Tag 0x08, for example, is field
     * 1 with wire type 0, so a varint follows.
     */
    public static int parseField(int tag, byte[] bytes, int position, int limit, x0_2 unknownFields, decoding.DecodeResult result) {
        try {
            if (tag >>> 3 != 0) {
                int wireType = tag & 7;
                int lastTag = 0;
                if (wireType == 0) {
                    position = readVarint64(bytes, position, result);
                    unknownFields.f(tag, Long.valueOf(result.longValue));
                } else if (wireType == 1) {
                    unknownFields.f(tag, Long.valueOf(readFixed64(bytes, position)));
                    position += 8;
                } else if (wireType != 2) {
                    if (wireType != 3) {
                        if (wireType == 5) {
                            unknownFields.f(tag, Integer.valueOf(readFixed32(bytes, position)));
                            position += 4;
                            return position;
                        } else {
                            throw T_2.a();
                        }
                    }
                    // Group: read nested fields until the matching end-group tag.
                    x0_2 groupFields = new x0_2();
                    // The end tag keeps the field number with wire type 4: tag 27 (field 3, type
                    // 3) gives (27 & -8) | 4 = 28.
                    int groupEndTag = (tag & -8) | 4;
                    while (true) {
                        if (position >= limit) {
                            break;
                        }
                        int afterTag = readVarint32(bytes, position, result);
                        int fieldTag = result.intValue;
                        if (fieldTag == groupEndTag) {
                            lastTag = fieldTag;
                            position = afterTag;
                            break;
                        }
                        position = parseField(fieldTag, bytes, afterTag, limit, groupFields, result);
                        lastTag = fieldTag;
                    }
                    // Reaching limit without the end tag fails here, including for an empty group,
                    // since lastTag starts at 0.
                    if (position > limit || lastTag != groupEndTag) {
                        throw T_2.f();
                    }
                    unknownFields.f(tag, groupFields);
                } else {
                    position = readVarint32(bytes, position, result);
                    int length = result.intValue;
                    if (length < 0) {
                        throw T_2.e();
                    } else if (length > bytes.length - position) {
                        throw T_2.g();
                    } else if (length == 0) {
                        unknownFields.f(tag, j_2.n);
                    } else {
                        unknownFields.f(tag, j_2.d(bytes, position, length));
                        position += length;
                    }
                }
                return position;
            }
            throw T_2.a();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Uses the same scheme as parseRepeatedMessage for varint elements, and list must be a G_2.
     * With tag 8 and bytes 05 08 07 10 it passes 5 and 7 to intList.c and returns the offset of
     * the 10, which is a different tag.
     */
    public static int parseRepeatedInt32(int tag, byte[] bytes, int offset, int limit, P_2 list, decoding.DecodeResult result) {
        G_2 intList = (G_2) list;
        int position = readVarint32(bytes, offset, result);
        intList.c(result.intValue);
        while (position < limit) {
            int afterTag = readVarint32(bytes, position, result);
            if (tag != result.intValue) {
                break;
            }
            position = readVarint32(bytes, afterTag, result);
            intList.c(result.intValue);
        }
        return position;
    }

    /**
     * Decodes a base-128 varint, low 7 bits first. A byte from 0 to 127 finishes at once, while a
     * set high bit makes the Java byte negative and defers to readVarint32Slow.
     */
    public static int readVarint32(byte[] bytes, int offset, decoding.DecodeResult result) {
        int position = offset + 1;
        byte first = bytes[offset];
        if (first >= 0) {
            result.intValue = first;
            return position;
        }
        return readVarint32Slow(first, bytes, position, result);
    }

    /**
     * offset points at the second byte. For 0xAC 0x02: 0xAC & 127 = 44, the 0x02 is non-negative,
     * so 44 | 2 << 7 = 300 and offset + 1 is returned.
     */
    public static int readVarint32Slow(int firstByte, byte[] bytes, int offset, decoding.DecodeResult result) {
        int value = firstByte & 127;
        byte current = bytes[offset];
        if (current >= 0) {
            result.intValue = value | current << 7;
            return offset + 1;
        }
        value |= (current & 127) << 7;
        current = bytes[offset + 1];
        if (current >= 0) {
            result.intValue = value | current << 14;
            return offset + 2;
        }
        value |= (current & 127) << 14;
        current = bytes[offset + 2];
        if (current >= 0) {
            result.intValue = value | current << 21;
            return offset + 3;
        }
        value |= (current & 127) << 21;
        current = bytes[offset + 3];
        if (current >= 0) {
            result.intValue = value | current << 28;
            return offset + 4;
        }
        value |= (current & 127) << 28;
        // Skip the remaining continuation bytes of an over-long varint.
        int position = offset + 4;
        int next;
        // Shifting the fifth byte by 28 already dropped everything past 32 bits. This loop stops
        // at the first byte with its high bit clear, so a ten-byte negative int is consumed whole.
        while (true) {
            next = position + 1;
            if (bytes[position] >= 0) {
                break;
            }
            position = next;
        }
        result.intValue = value;
        return next;
    }

    /**
     * Works like readVarint32 but accumulates in a long, adding 7 bits per byte while the high bit
     * is set. For 0x96 0x01: 22 | 1 << 7 = 150, and offset + 2 is returned.
     */
    public static int readVarint64(byte[] bytes, int offset, decoding.DecodeResult result) {
        int position = offset + 1;
        long first = (long) bytes[offset];
        if (first >= 0) {
            result.longValue = first;
            return position;
        }
        int next = position + 1;
        byte current = bytes[position];
        long value = (first & 127) | (((long) (current & Byte.MAX_VALUE)) << 7);
        int shift = 7;
        while (current < 0) {
            int following = next + 1;
            current = bytes[next];
            shift += 7;
            value |= ((long) (current & Byte.MAX_VALUE)) << shift;
            next = following;
        }
        result.longValue = value;
        return next;
    }

    /**
     * Reads four bytes little-endian; masking with 255 stops sign extension, so bytes 01 02 03 04
     * give 0x04030201.
     */
    public static int readFixed32(byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 255) << 24) | (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16);
    }

    /**
     * Each masked byte is widened to long before shifting, so shifts of 32 or more keep their
     * bits.
     */
    public static long readFixed64(byte[] bytes, int offset) {
        return (((long) (bytes[offset + 7] & 255)) << 56) | (((long) (bytes[offset] & 255)) << 0) | (((long) (bytes[offset + 1] & 255)) << 8) | (((long) (bytes[offset + 2] & 255)) << 16) | (((long) (bytes[offset + 3] & 255)) << 24) | (((long) (bytes[offset + 4] & 255)) << 32) | (((long) (bytes[offset + 5] & 255)) << 40) | (((long) (bytes[offset + 6] & 255)) << 48);
    }
}
