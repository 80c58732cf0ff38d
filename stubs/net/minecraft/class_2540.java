package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's PacketByteBuf: a netty buffer with varints and UTF-8 strings. */
@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    public class_2540(ByteBuf buf) {
        super(buf);
    }

    public class_2540 method_10804(int value) {
        for (; (value & ~0x7F) != 0; value >>>= 7) {
            writeByte(value & 0x7F | 0x80);
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    public class_2540 method_10814(String value) {
        return method_10788(value, Short.MAX_VALUE);
    }

    /**
     * maxLength is never checked here or on reading, where Minecraft's PacketByteBuf throws on a
     * string over the limit.
     */
    public class_2540 method_10788(String value, int maxLength) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length).writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        return method_10800(Short.MAX_VALUE);
    }

    public String method_10800(int maxLength) {
        byte[] bytes = new byte[method_10816()];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
