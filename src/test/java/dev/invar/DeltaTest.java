/*
 * Checks Delta's repack and apply commands end to end. A one-entry deflated zip is repacked
 * through main and read back with ZipFile. It is then rebuilt from an unrelated old blob by a
 * delta assembled here byte by byte. The delta's one record holds the repacked zip with its entry
 * inflated, minus the old bytes, so apply has to add the old bytes back and turn the entry into
 * its deflated form to match the target exactly. A second test feeds apply a delta for other old
 * bytes and one with a wrong magic, and checks the messages and that no output is left.
 */
package dev.invar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** APK deltas: repack, apply and the command line. */
public class DeltaTest {
    /**
     * Gives each test its own directory, deleted after it, so the fixed names src.zip, old.apk and
     * d never clash between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 8800 bytes of one repeated 22-byte line, so the deflated entry is much smaller than the
     * inflated one and the record's length differs from the target's.
     */
    static final byte[] TEXT = "a line of the new app\n".repeat(400).getBytes();

    /** A zip of one deflated entry, a.txt holding TEXT. */
    static byte[] zip() throws IOException {
        // Closing the ZipOutputStream at the end of the try writes the central directory, so the
        // bytes are taken only after it; the entry uses ZipOutputStream's default deflate method.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("a.txt"));
            z.write(TEXT);
        }
        return b.toByteArray();
    }

    /**
     * A delta from old to the repacked zip target, whose one entry is its first: the made bytes
     * hold the entry inflated, one copy record adds them to the old bytes.
     */
    static byte[] delta(byte[] old, byte[] target) throws Exception {
        // The entry is first, so its local header starts at 0 and its data follows the fixed
        // 30-byte header, the name (length at 26) and the extra field (length at 28); for a.txt
        // with no extra field that is 35.
        int data = 30 + Delta.le16(target, 26) + Delta.le16(target, 28);
        // Compressed size of the entry: the central directory offset sits 6 bytes before the end
        // of an end record with no comment, and the compressed size is at byte 20 of the first
        // central directory header.
        int packed = (int) Delta.le32(target, (int) Delta.le32(target, target.length - 6) + 20);
        // The target with the compressed bytes swapped for TEXT: the header as is, the inflated
        // data, then everything after the compressed data.
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        made.write(target, 0, data);
        made.write(TEXT);
        made.write(target, data + packed, target.length - data - packed);
        byte[] m = made.toByteArray();
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // The record is the made length as 8 little-endian bytes, 16 zero bytes, then each made
        // byte minus the old byte at that index, or minus 0 past the old blob's end.
        rec.write(le(m.length, 8));
        rec.write(new byte[16]);
        // write keeps only the low 8 bits, so the difference wraps: made 0x50 against old 0x74
        // gives -36, stored as 0xDC, and 0xDC + 0x74 = 0x150 gives back 0x50 modulo 256.
        for (int i = 0; i < m.length; i++) rec.write(m[i] - (i < old.length ? old[i] : 0));
        byte[] raw = rec.toByteArray();
        // Raw deflate with no zlib header or trailer at level 6; one deflate call with finish set
        // writes into chunk, sized at the input plus 1024 bytes, and n is the count it wrote.
        Deflater d = new Deflater(6, true);
        d.setInput(raw);
        d.finish();
        byte[] chunk = new byte[raw.length + 1024];
        int n = d.deflate(chunk);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: magic, two 4-byte zero fields, the old blob's length and SHA-256, then a record
        // count of 1.
        out.write(Delta.MAGIC);
        out.write(le(0, 4));
        out.write(le(0, 4));
        out.write(le(old.length, 8));
        out.write(MessageDigest.getInstance("SHA-256").digest(old));
        out.write(le(1, 4));
        // Per record: the entry data offset in the target and its inflated length, then the made
        // length, the raw record length and the compressed length before the compressed bytes; 8
        // zero bytes close the delta.
        out.write(le(data, 8));
        out.write(le(TEXT.length, 8));
        out.write(le(m.length, 8));
        out.write(le(raw.length, 4));
        out.write(le(n, 4));
        out.write(chunk, 0, n);
        out.write(new byte[8]);
        return out.toByteArray();
    }

    /**
     * Little-endian encoding of v's low n bytes: le(258, 4) gives {2, 1, 0, 0}.
     */
    static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * i));
        return b;
    }

    @Test
    public void repackedZipReadsBackAndDeltaRebuildsIt() throws Exception {
        File src = tmp.newFile("src.zip"), out = tmp.newFile("out.zip");
        Files.write(src.toPath(), zip());
        // The repack command writes out.zip from src.zip; reading a.txt back through ZipFile shows
        // the result is still a readable zip.
        Delta.main(new String[] {"repack", src.getPath(), out.getPath()});
        try (ZipFile z = new ZipFile(out)) {
            assertArrayEquals(TEXT, z.getInputStream(z.getEntry("a.txt")).readAllBytes());
        }
        byte[] target = Files.readAllBytes(out.toPath());
        // made.apk is only a File, never created here, so apply has to create the output itself.
        File old = tmp.newFile("old.apk"), delta = tmp.newFile("d"), made = new File(tmp.getRoot(), "made.apk");
        Files.write(old.toPath(), "the old app's bytes".getBytes());
        // The delta is built from old.apk's real bytes so its SHA-256 matches when applied.
        Files.write(delta.toPath(), delta(Files.readAllBytes(old.toPath()), target));
        Delta.main(new String[] {"apply", old.getPath(), delta.getPath(), made.getPath()});
        assertArrayEquals(target, Files.readAllBytes(made.toPath()));
    }

    @Test
    public void badDeltaFailsWithItsMessageAndLeavesNoApk() throws Exception {
        File src = tmp.newFile("src.zip"), old = tmp.newFile("old.apk"), delta = tmp.newFile("d");
        File made = tmp.newFile("made.apk");
        Files.write(src.toPath(), zip());
        Files.write(old.toPath(), "the old app's bytes".getBytes());
        // The delta carries the SHA-256 of other bytes than old.apk holds, so apply must reject
        // it.
        Files.write(delta.toPath(), delta("the new app's bytes".getBytes(), zip()));
        try {
            Delta.apply(old, delta, made, tmp.getRoot());
            fail();
        } catch (IOException e) {
            assertEquals("the old blob is not the one the delta was made from (sha256)",
                    e.getMessage());
        }
        // made.apk existed before, from newFile, so its absence shows the failed apply removed the
        // file it would have written.
        assertFalse(made.exists());
        // Eight bytes that do not match Delta.MAGIC, so apply stops at the magic check.
        Files.write(delta.toPath(), "SFDELTA2".getBytes());
        try {
            Delta.apply(old, delta, made, tmp.getRoot());
            fail();
        } catch (IOException e) {
            assertEquals("not a delta (bad magic)", e.getMessage());
        }
    }
}
