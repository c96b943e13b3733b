/*
 * Stand-in for Google's APK expansion zip-file library: only the members that the project calls,
 * written from those calls.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The entries of one or more zip files, each read in place: only stored (uncompressed) entries can be opened. */
public class ZipResourceFile {
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;
    private static final int STORED = 0;

    private static class Entry {
        File file;
        int method;
        long localHeaderOffset;
        long size;
    }

    private final Map<String, Entry> mEntries = new HashMap<String, Entry>();

    /** Adds a zip file's entries; they hide earlier entries of the same name. */
    void addPatchFile(File zipFile) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(zipFile, "r");
        try {
            long eocd = findEndOfCentralDirectory(raf);
            raf.seek(eocd + 10);
            int count = readShort(raf);
            raf.seek(eocd + 16);
            long offset = readInt(raf);
            for (int i = 0; i < count; i++) {
                raf.seek(offset);
                if (readInt(raf) != CENTRAL_DIRECTORY_ENTRY) {
                    throw new IOException("Bad central directory in " + zipFile);
                }
                Entry entry = new Entry();
                entry.file = zipFile;
                raf.seek(offset + 10);
                entry.method = readShort(raf);
                raf.seek(offset + 20);
                entry.size = readInt(raf);
                raf.seek(offset + 28);
                int nameLength = readShort(raf);
                int extraLength = readShort(raf);
                int commentLength = readShort(raf);
                raf.seek(offset + 42);
                entry.localHeaderOffset = readInt(raf);
                byte[] name = new byte[nameLength];
                raf.readFully(name);
                mEntries.put(new String(name, StandardCharsets.UTF_8), entry);
                offset += 46 + nameLength + extraLength + commentLength;
            }
        } finally {
            raf.close();
        }
    }

    private static long findEndOfCentralDirectory(RandomAccessFile raf) throws IOException {
        for (long pos = raf.length() - 22; pos >= Math.max(0, raf.length() - 65557); pos--) {
            raf.seek(pos);
            if (readInt(raf) == END_OF_CENTRAL_DIRECTORY) {
                return pos;
            }
        }
        throw new IOException("Not a zip file");
    }

    private static int readShort(RandomAccessFile raf) throws IOException {
        return raf.read() | raf.read() << 8;
    }

    private static long readInt(RandomAccessFile raf) throws IOException {
        return (readShort(raf) | (long) readShort(raf) << 16) & 0xffffffffL;
    }

    /** A descriptor over a stored entry's bytes, or null when no zip holds the name or the entry is compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || entry.method != STORED) {
            return null;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(entry.file, "r");
            long dataOffset;
            try {
                raf.seek(entry.localHeaderOffset + 26);
                dataOffset = entry.localHeaderOffset + 30 + readShort(raf) + readShort(raf);
            } finally {
                raf.close();
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, dataOffset, entry.size);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
