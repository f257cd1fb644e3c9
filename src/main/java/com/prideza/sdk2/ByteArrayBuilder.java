/*
 * Collects bytes in a growable array, where count marks how many leading bytes are valid. The
 * append methods can be chained, and toByteArray returns a copy of exactly those bytes.
 */
package com.prideza.sdk2;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteArrayBuilder {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public enum Endian {
        BIG_ENDIAN,
        LITTLE_ENDIAN;
    }

    public byte[] buffer;
    public int count = 0;

    /**
     * 构造函数，初始化缓冲区大小
     *
     * @param size 初始缓冲区大小，如果小于等于0则使用默认大小
     */
    public ByteArrayBuilder(int size) {
        // 确保 size 是正数，如果无效则使用默认值 1024
        int actualSize = (size <= 0) ? 1024 : size;
        this.buffer = new byte[actualSize];
    }

    /**
     * 追加一个字节数组
     */
    public ByteArrayBuilder append(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            ensureCapacity(bytes.length);
            System.arraycopy(bytes, 0, buffer, count, bytes.length);
            count += bytes.length;
        }
        return this;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }

    public ByteArrayBuilder append(String content) {
        if (content != null && !content.isEmpty()) {
            // Strings are encoded as UTF-8; null and empty strings add nothing.
            return append(content.getBytes(UTF8_CHARSET));
        }
        return this;
    }

    public ByteArrayBuilder append(byte b) {
        ensureCapacity(1);
        buffer[count++] = b;
        return this;
    }

    /**
     * 清空缓冲区，允许重新使用构造器
     */
    public void reset() {
        count = 0;
        // The buffer always goes back to 1024 bytes, whatever size the constructor was given.
        buffer = new byte[1024];
    }

    /**
     * 确保缓冲区有足够的容量来写入 minCapacity 个字节
     */
    public final void ensureCapacity(int minCapacity) {
        if (minCapacity > buffer.length - count) {
            // Grows to the needed size plus 1024 spare bytes. For example, with a capacity of 1024
            // and count 1000, appending 100 bytes gives a 2124-byte buffer.
            int newSize = minCapacity + count + 1024;
            byte[] newBuffer = new byte[newSize];
            System.arraycopy(buffer, 0, newBuffer, 0, count);
            buffer = newBuffer;
        }
    }
}
