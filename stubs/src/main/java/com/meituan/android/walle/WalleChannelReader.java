/*
 * Stand-in for Walle's channel reader, which is not served. It reads the channel that Walle writes
 * into the APK Signing Block of the app's own APK: an ID-value pair with the ID 0x71777777 whose
 * value is JSON such as {"channel":"huawei"}. Without such a block the channel is null.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        try {
            String json = readChannelBlock(new File(context.getApplicationInfo().sourceDir));
            if (json == null) {
                return null;
            }
            JSONObject info = new JSONObject(json);
            return info.has("channel") ? info.getString("channel") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readChannelBlock(File apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDirOffset = findCentralDirOffset(file);
            if (centralDirOffset < 24) {
                return null;
            }
            // The signing block ends with its size (8 bytes) and the magic (16 bytes), right before
            // the central directory.
            ByteBuffer footer = read(file, centralDirOffset - 24, 24);
            long blockSize = footer.getLong();
            if (!SIGNING_BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }
            long blockStart = centralDirOffset - blockSize - 8;
            if (blockStart < 0) {
                return null;
            }
            ByteBuffer pairs = read(file, blockStart + 8, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                int length = (int) pairs.getLong();
                int id = pairs.getInt();
                byte[] value = new byte[length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** Finds the End of Central Directory record from the end (it may carry a comment). */
    private static long findCentralDirOffset(RandomAccessFile file) throws Exception {
        int tailSize = (int) Math.min(file.length(), 22 + 0xffff);
        ByteBuffer tail = read(file, file.length() - tailSize, tailSize);
        for (int pos = tailSize - 22; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_SIGNATURE) {
                return tail.getInt(pos + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
