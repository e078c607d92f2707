package dev.invar;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Rebuilds a new APK from an old APK and a delta, and repacks an APK so
 * that each of its deflated entries is deflated again by {@link Deflating}.
 *
 * The delta names ranges of the old APK that are inflated into an "old
 * blob", a stream of records that add to or insert into that blob, and
 * ranges of the made bytes that are deflated again on the way out.
 */
public final class Delta {

	static final int BUF = 65536;

	static final int LEVEL = 6;

	static final int MEM_LEVEL = 8;

	static final int WINDOW_BITS = 15;

	/**
	 * The delta's eight magic bytes.
	 */
	static final byte[] MAGIC = "SFDELTA1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * a chunk of made bytes is at most 1048576 bytes.
	 */
	static final int CHUNK = 1 << 20;

	/**
	 * upper bound on a chunk's packed bytes.
	 */
	static final int PACKED_MAX = CHUNK + 4096;

	/**
	 * a buffered writer on a {@link RandomAccessFile} that knows its
	 * position and can patch bytes already written.
	 */
	public static final class Writer {
		private final RandomAccessFile f;
		// Small writes are gathered in a block before they go to the file.
		private static final int BUF = 65536;
		private final byte[] buf = new byte[BUF];
		private int fill;
		private long flushed;	// the file offset of the block's first byte

		public Writer(RandomAccessFile f) throws IOException {
			this.f = f;
			flushed = f.getFilePointer();
		}

		/**
		 * the offset of the next byte to be written, including bytes
		 * still in the block.
		 */
		public long pos() {
			return flushed + fill;
		}

		public void write(byte[] chunk, int fromIndex, int len)
			throws IOException
		{
			// a big one goes straight on, not through the block.
			if (len >= buf.length) {
				// The block is emptied first so that bytes reach the file in the order they were
				// written.
				flush();
				f.write(chunk, fromIndex, len);
				flushed += len;
				return;
			}
			if (fill + len > buf.length)
				flush();
			System.arraycopy(chunk, fromIndex, buf, fill, len);
			fill += len;
		}

		/**
		 * empties the block into the file.
		 */
		public void flush() throws IOException {
			if (fill > 0) {
				f.write(buf, 0, fill);
				flushed += fill;
				fill = 0;
			}
		}

		/**
		 * writes data at an earlier offset; the block is emptied first
		 * and the file pointer goes back to the end.
		 */
		public void patch(long offset, byte[] data)
			throws IOException
		{
			flush();
			f.seek(offset);
			f.write(data);
			// The block is empty after flush(), so flushed is where the next byte goes.
			f.seek(flushed);
		}
	}

	/**
	 * a byte sink.
	 */
	public interface Sink {
		void write(byte[] a, int fromIndex, int len) throws IOException;
	}

	/**
	 * the old blob's bytes read on demand through a cache.
	 */
	public static final class OldReader {
		private static final int BUF = 1 << 18;
		private final RandomAccessFile f;
		private final long size;
		private final byte[] buf = new byte[BUF];
		private long start = -1;
		private int len;

		public OldReader(RandomAccessFile f, long size) {
			this.f = f;
			this.size = size;
		}

		/**
		 * the {@code len} bytes that begin at offset {@code at} into
		 * {@code out}; bytes before the start or past the end read as zero.
		 */
		public void read(long at, byte[] out, int len)
			throws IOException
		{
			int done = 0;
			while (done < len) {
				if (at < 0 || at >= size) {
					int n = len - done;
					// The zero run stops at offset 0, so the bytes from there on come from the
					// file.
					if (at < 0)
						n = (int) Math.min(n, -at);
					Arrays.fill(out, done, done + n, (byte) 0);
					done += n;
					at += n;
					continue;
				}
				// A miss refills the cache starting at at. A forward pass through the blob
				// therefore reads each 262144-byte block once.
				if (start < 0 || at < start || at >= start + this.len) {
					start = at;
					// The cache never holds bytes past the blob's end. at is below size here, so
					// this.len is at least 1.
					this.len = (int) Math.min(buf.length, size - at);
					f.seek(start);
					f.readFully(buf, 0, this.len);
				}
				int n = (int) Math.min(len - done, start + this.len - at);
				System.arraycopy(buf, (int) (at - start), out, done, n);
				done += n;
				at += n;
			}
		}
	}

	/**
	 * the delta's record stream, read chunk by chunk: each chunk is a
	 * raw length, a packed length and a raw deflate stream of the packed
	 * length; a chunk of raw length 0 ends the stream.
	 */
	public static final class Chunks {
		private final DataInputStream in;
		private final Inflater inf = new Inflater(true);
		/**
		 * This holds one byte more than a chunk may, so a stream that inflates past 1048576 bytes
		 * reaches a got of 1048577 and fails the raw_len check. Without it, such a stream would
		 * stop quietly at the limit.
		 */
		private final byte[] raw = new byte[CHUNK + 1];
		private byte[] packed = new byte[BUF];
		private int len, pos;	// the current chunk's length, and the read position in it

		public Chunks(DataInputStream in) {
			this.in = in;
		}

		private boolean next() throws IOException {
			long rawLen, packedLen;
			try {
				rawLen = u32(in);
				packedLen = u32(in);
			} catch (EOFException e) {
				throw new IOException("the delta has no end chunk");
			}
			if (rawLen == 0) {
				// the end chunk: it must be empty and the last thing in the delta.
				if (packedLen != 0 || in.read() >= 0)
					throw new IOException("the delta goes on after its end chunk");
				return false;
			}
			if (rawLen > CHUNK)
				throw new IOException("a chunk of " + rawLen
					+ " bytes, more than 1048576");
			if (packedLen > PACKED_MAX)
				throw new IOException("a chunk of " + packedLen
					+ " packed bytes, more than a chunk can be");
			if (packed.length < packedLen)
				packed = new byte[(int) packedLen];
			readFully(in, packed, (int) packedLen,
				"the delta has no end chunk (a chunk is cut short)");
			inf.reset();
			inf.setInput(packed, 0, (int) packedLen);
			int got = 0;
			try {
				while (!inf.finished() && got < raw.length) {
					int n = inf.inflate(raw, got, raw.length - got);
					// With no input left the inflater can give nothing more, so the loop ends here
					// instead of spinning; the check below reports the short chunk.
					if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
						break;
					got += n;
				}
			} catch (DataFormatException e) {
				throw new IOException("a chunk does not inflate: "
					+ e.getMessage());
			}
			// A getRemaining() other than 0 means bytes follow the deflate stream inside the
			// chunk's packed length.
			if (!inf.finished() || got != rawLen || inf.getRemaining() != 0)
				throw new IOException("a chunk does not inflate to its raw_len");
			len = got;
			pos = 0;
			return true;
		}

		/**
		 * the end of the stream: all of the current chunk is read and
		 * the end chunk follows.
		 */
		public void end() throws IOException {
			try {
				// finally ends the inflater and releases its native memory, even when the check
				// throws.
				if (pos != len || next())
					throw new IOException("the delta's stream goes on past made_size");
			} finally {
				inf.end();
			}
		}

		/**
		 * the next {@code len} bytes of the stream, across chunk
		 * borders, into {@code out}.
		 */
		public void read(byte[] out, int len) throws IOException {
			int done = 0;
			while (done < len) {
				while (pos == this.len)
					if (!next())
						throw new IOException("the delta's stream ends early");
				int n = Math.min(len - done, this.len - pos);
				System.arraycopy(raw, pos, out, done, n);
				pos += n;
				done += n;
			}
		}
	}

	/**
	 * deflates what is written to it into {@code out} as one deflate
	 * stream; {@link #finish()} ends the stream and returns the number of
	 * bytes it came to.
	 */
	public static final class Deflating {
		private final Sink out;
		private final Deflater z;
		private final byte[] in = new byte[BUF], o = new byte[BUF];
		private int fill;
		long written;	// output of the deflate stream so far

		public Deflating(Sink out) {
			this.out = out;
			z = new Deflater();
			// Raw deflate, as zip entries hold it.
			z.init(LEVEL, WINDOW_BITS, MEM_LEVEL, JZlib.W_NONE);
		}

		/**
		 * hands the input block to the deflater with {@code flush}; with
		 * Z_NO_FLUSH it stops once the output buffer is no longer filled,
		 * with Z_FINISH it runs to the end of the stream.
		 */
		private void run(int flush) throws IOException {
			z.setInput(in, 0, fill, false);
			for (;;) {
				z.setOutput(o);
				int ret = z.deflate(flush);
				int got = z.getNextOutIndex();
				if (got > 0) {
					out.write(o, 0, got);
					written += got;
				}
				if (ret == JZlib.Z_STREAM_END)
					break;
				if (ret != JZlib.Z_OK && ret != JZlib.Z_BUF_ERROR)
					throw new IOException("the deflater failed: " + ret);
				// With Z_NO_FLUSH, room left in the output means the deflater has taken the whole
				// input block, so the block may be filled again from its start.
				if (flush == JZlib.Z_NO_FLUSH && z.getAvailOut() > 0)
					break;
				// Z_BUF_ERROR with nothing written is no progress; going round again would loop
				// for ever.
				if (ret == JZlib.Z_BUF_ERROR && got == 0)
					throw new IOException("the deflater went no further");
			}
			fill = 0;
		}

		public void write(byte[] a, int fromIndex, int len)
			throws IOException
		{
			while (len > 0) {
				int n = Math.min(len, in.length - fill);
				System.arraycopy(a, fromIndex, in, fill, n);
				fill += n;
				fromIndex += n;
				len -= n;
				if (fill == in.length)
					run(JZlib.Z_NO_FLUSH);
			}
		}

		/**
		 * ends the stream and the deflater; the number of bytes written.
		 */
		public long finish() throws IOException {
			run(JZlib.Z_FINISH);
			z.end();
			return written;
		}
	}

	/**
	 * a sink that sums a CRC over its bytes and passes them on to a
	 * {@link Deflating}.
	 */
	private static final class CrcDeflateSink implements Sink {
		private final CRC32 crc;
		private final Deflating d;

		public CrcDeflateSink(CRC32 crc, Deflating d) {
			this.crc = crc;
			this.d = d;
		}

		@Override
		public void write(byte[] a, int fromIndex, int len)
			throws IOException
		{
			crc.update(a, fromIndex, len);
			d.write(a, fromIndex, len);
		}
	}

	/**
	 * Makes the new APK from the old one and the delta, into {@code
	 * apkPath}.
	 *
	 * @param oldApk the old APK
	 * @param delta the delta made against it
	 * @param apkPath the new APK
	 * @param workDir where the old blob's temporary file goes
	 */
	public static void apply(File oldApk, File delta, File apkPath, File workDir)
		throws IOException
	{
		boolean ok = false;
		File oldBlob = null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
			new FileInputStream(delta), BUF)))
		{
			long deltaLength = delta.length();
			byte[] magic = new byte[8];
			readFully(in, magic, "the delta's header is cut short");
			if (!Arrays.equals(magic, MAGIC))
				throw new IOException("not a delta (bad magic)");
			long n_files = u32(in);
			if (n_files != 0)
				throw new IOException("a delta of files, not of an APK (n_files "
					+ n_files + ")");
			long inflateCount = u32(in);
			// the count must fit in the delta before ranges() allocates for it.
			if (16 * inflateCount > deltaLength - 16)
				throw new IOException("the delta's header is cut short");
			long[] inflateRanges = ranges(in, (int) inflateCount, "inflate");
			long oldApkSize = u64(in);
			byte[] oldApkSha = new byte[32];
			readFully(in, oldApkSha, "the delta's header is cut short");
			long deflateCount = u32(in);
			// 60 + 16 * inflateCount is the header so far: 16 bytes, the inflate ranges, 8 for the
			// old size, 32 for the SHA-256 and 4 for deflateCount.
			if (16 * deflateCount > deltaLength - (60 + 16 * inflateCount))
				throw new IOException("the delta's header is cut short");
			long[] deflateRanges = ranges(in, (int) deflateCount, "deflate");
			long made_size = u64(in);
			// The ranges ascend without overlap, so the last one's end is the only one to check.
			if (deflateCount > 0 && deflateRanges[deflateRanges.length - 2]
				+ deflateRanges[deflateRanges.length - 1] > made_size)
				throw new IOException("the delta's deflate ranges go past made_size");
			long oldApkLength = oldApk.length();
			if (inflateCount > 0 && inflateRanges[inflateRanges.length - 2]
				+ inflateRanges[inflateRanges.length - 1] > oldApkLength)
				throw new IOException("the delta's inflate ranges go past the old APK");

			// the old APK with its inflate ranges inflated, checked against
			// the size and SHA-256 in the delta.
			oldBlob = File.createTempFile("delta-old", ".tmp", workDir);
			oldBlob(oldApk, inflateRanges, oldApkSize, oldApkSha, oldBlob);

			try (RandomAccessFile oldBlobIn = new RandomAccessFile(oldBlob, "r");
				RandomAccessFile apkOut = new RandomAccessFile(apkPath, "rw"))
			{
				// Without this, an existing file at apkPath would keep its bytes past the new end.
				apkOut.setLength(0);
				Writer w = new Writer(apkOut);
				DeflatingSink deflator = new DeflatingSink(w, deflateRanges);
				patch(new Chunks(in), new OldReader(oldBlobIn, oldApkSize),
					made_size, deflator);
				deflator.end();
				w.flush();
			}
			ok = true;
		} catch (ArithmeticException e) {
			// an offset sum overflowed
			throw new IOException("a record's number is too large");
		} finally {
			if (oldBlob != null)
				oldBlob.delete();
			// A failed apply leaves no partial APK behind; the old blob is deleted in every case.
			if (!ok)
				apkPath.delete();
		}
	}

	/**
	 * writes the old APK into {@code blob} with its inflate ranges
	 * inflated, and checks the result's size and SHA-256.
	 */
	private static void oldBlob(File oldApk, long[] inflateRanges, long size,
		byte[] sha, File blob) throws IOException
	{
		MessageDigest md = sha256();
		try (InputStream in = new BufferedInputStream(new FileInputStream(oldApk), BUF);
			RandomAccessFile out = new RandomAccessFile(blob, "rw"))
		{
			Writer w = new Writer(out);
			// An array, so that the sink and this method share one count.
			final long[] n = {0};
			DigestWriteSink sink = new DigestWriteSink(n, size, md, w);
			byte[] buf = new byte[BUF];
			long at = 0;
			for (int i = 0; i < inflateRanges.length; i += 2) {
				long offset = inflateRanges[i], length = inflateRanges[i + 1];
				// offset - at is never negative, because ranges() keeps the ranges ascending and
				// apart. inflate() leaves in at exactly offset + length.
				copy(in, offset - at, sink, buf);
				try {
					inflate(in, length, sink);
				} catch (IOException e) {
					throw new IOException("the old APK's bytes at " + offset
						+ " do not inflate (not the APK it was made for): "
						+ e.getMessage());
				}
				at = offset + length;
			}
			// the rest of the old APK goes in as it stands.
			for (int got; (got = in.read(buf)) > 0;)
				sink.write(buf, 0, got);
			w.flush();
			// A blob larger than size fails in the sink as soon as it grows too big; this check
			// catches one that is smaller.
			if (n[0] != size)
				throw new IOException("the old blob is not the size the delta"
					+ " says (not the APK it was made for)");
		}
		if (!Arrays.equals(md.digest(), sha))
			throw new IOException("the old blob is not the one the delta was made"
				+ " from (sha256)");
	}

	/**
	 * a sink that counts, hashes and writes its bytes, and fails once
	 * they come to more than {@code size}.
	 */
	private static final class DigestWriteSink implements Sink {
		private final long[] n;
		private final long size;
		private final MessageDigest md;
		private final Writer w;

		public DigestWriteSink(long[] n, long size, MessageDigest md, Writer w) {
			this.n = n;
			this.size = size;
			this.md = md;
			this.w = w;
		}

		@Override
		public void write(byte[] a, int fromIndex, int len) throws IOException {
			n[0] += len;
			if (n[0] > size)
				throw new IOException("the old blob is larger than the delta says"
					+ " (not the APK it was made for)");
			md.update(a, fromIndex, len);
			w.write(a, fromIndex, len);
		}
	}

	/**
	 * {@code length} bytes from {@code in} into {@code sink} as they stand.
	 */
	private static void copy(InputStream in, long length, Sink sink, byte[] buf)
		throws IOException
	{
		while (length > 0) {
			int got = in.read(buf, 0, (int) Math.min(buf.length, length));
			if (got < 0)
				throw new EOFException("the old APK is shorter than the delta says");
			sink.write(buf, 0, got);
			length -= got;
		}
	}

	/**
	 * inflates exactly {@code packedCount} bytes of a raw deflate stream
	 * from {@code in} into {@code sink}; the stream must end where those
	 * bytes end. Returns the number of inflated bytes.
	 */
	public static long inflate(InputStream in, long packedCount, Sink sink)
		throws IOException
	{
		Inflater inf = new Inflater(true);
		try {
			byte[] packed = new byte[BUF];
			byte[] out = new byte[BUF];
			long total = 0;
			// a raw Inflater may want one byte past the stream's end
			boolean withPad = false;
			for (;;) {
				if (inf.finished()) {
					// Once the stream is finished, every byte given must have been used. Only the
					// one pad byte may be left over, and only if it was given.
					if (packedCount > 0 || inf.getRemaining() > (withPad ? 1 : 0))
						throw new IOException("a deflate stream ends before its bytes do");
					break;
				}
				if (inf.needsInput()) {
					if (packedCount > 0) {
						// Never more than packedCount bytes are taken from in, so a caller that
						// shares the stream is left at the byte right after this deflate stream.
						int got = in.read(packed, 0,
							(int) Math.min(BUF, packedCount));
						if (got < 0)
							throw new EOFException("a deflate stream is cut short");
						packedCount -= got;
						inf.setInput(packed, 0, got);
					} else if (!withPad) {
						// All packedCount bytes are in and the stream is not yet finished, so the
						// single zero pad byte is given, once.
						inf.setInput(new byte[1], 0, 1);
						withPad = true;
					} else {
						// Still wanting input after the pad means the stream goes on past its
						// packedCount bytes.
						throw new IOException("a deflate stream does not end where it should");
					}
				}
				int got;
				try {
					got = inf.inflate(out);
				} catch (DataFormatException e) {
					throw new IOException("a deflate stream is broken: "
						+ e.getMessage());
				}
				if (got > 0) {
					sink.write(out, 0, got);
					total += got;
				} else if (inf.needsDictionary()) {
					throw new IOException("a deflate stream wants a dictionary");
				}
			}
			return total;
		} finally {
			inf.end();
		}
	}

	/**
	 * plays the delta's records against the old blob and writes the
	 * {@code made_size} made bytes into {@code deflator}.
	 */
	private static void patch(Chunks records, OldReader oldBlob, long made_size,
		DeflatingSink deflator) throws IOException
	{
		byte[] hdr = new byte[24];
		byte[] add = new byte[BUF];
		byte[] oldData = new byte[BUF];
		long n = 0;	// made bytes so far
		long oldPos = 0;	// position in the old blob
		while (n < made_size) {
			records.read(hdr, 24);
			long copy = le64(hdr, 0), insert = le64(hdr, 8);
			long gap = le64(hdr, 16);
			// With every number below 2^53, the sums and differences below cannot overflow a long.
			if (Math.abs(copy) >= (1L << 53) || Math.abs(insert) >= (1L << 53)
				|| gap >= (1L << 53) || gap < -(1L << 53))
				throw new IOException("a record's number is too large");
			if (copy < 0 || insert < 0)
				throw new IOException("a record with a negative length");
			// This is written as differences, so n + copy + insert is never formed before it is
			// known to fit in made_size.
			if (copy > made_size - n || insert > made_size - n - copy)
				throw new IOException("a record goes past made_size");
			// COPY: the old blob's bytes plus the delta's bytes.
			for (long left = copy; left > 0;) {
				int part = (int) Math.min(left, BUF);
				records.read(add, part);
				// After a gap, oldPos may lie before 0 or past the old blob; OldReader gives zeros
				// there.
				oldBlob.read(oldPos, oldData, part);
				for (int j = 0; j < part; j++)
					add[j] += oldData[j];
				deflator.write(add, 0, part);
				// addExact turns an overflow into an ArithmeticException, which apply() reports as
				// an IOException.
				oldPos = Math.addExact(oldPos, part);
				left -= part;
			}
			// INSERT: the delta's bytes as they stand.
			for (long left = insert; left > 0;) {
				int part = (int) Math.min(left, BUF);
				records.read(add, part);
				deflator.write(add, 0, part);
				left -= part;
			}
			n += copy + insert;
			oldPos = Math.addExact(oldPos, gap);
		}
		records.end();
	}

	/**
	 * writes the made bytes to {@code out}, deflating each range of
	 * {@code ranges} (offset and length pairs, ascending) into a stream of
	 * its own.
	 */
	public static final class DeflatingSink {
		private final Writer out;
		private final long[] ranges;
		private long o;	// made bytes so far
		private int k;	// next range
		private Deflating range;	// the open range's deflater

		public DeflatingSink(Writer out, long[] ranges) {
			this.out = out;
			this.ranges = ranges;
		}

		// Empty ranges at the current offset get no bytes, so their
		// (empty) streams are written here.
		private void startEmpty() throws IOException {
			// This runs only while no range is open, since an empty range can only start between
			// ranges.
			while (range == null && k * 2 < ranges.length
				&& ranges[k * 2] == o && ranges[k * 2 + 1] == 0)
			{
				Deflating d = new Deflating(out::write);
				d.finish();  // an empty stream
				k++;
			}
		}

		public void write(byte[] a, int fromIndex, int len)
			throws IOException
		{
			startEmpty();
			while (len > 0) {
				int i = k * 2;
				// o lies inside the next range, whose bytes go into a deflate stream of its own.
				if (i < ranges.length && o >= ranges[i]) {
					long end = ranges[i] + ranges[i + 1];
					if (range == null)
						range = new Deflating(out::write);
					int n = (int) Math.min(len, end - o);
					range.write(a, fromIndex, n);
					fromIndex += n;
					len -= n;
					o += n;
					if (o == end) {
						range.finish();
						range = null;
						k++;
					}
				} else {
					// Plain bytes run up to the next range's start, or to the end of this write
					// when no range is left.
					int n = i >= ranges.length ? len
						: (int) Math.min(len, ranges[i] - o);
					out.write(a, fromIndex, n);
					fromIndex += n;
					len -= n;
					o += n;
				}
				startEmpty();
			}
		}

		/**
		 * at the end: every range must have been closed.
		 */
		public void end() throws IOException {
			startEmpty();
			// Every range must have been opened and finished by the time the made bytes end.
			if (range != null || k * 2 != ranges.length)
				throw new IOException("the made bytes end inside a deflate range");
		}
	}

	/**
	 * {@code n} bytes of {@code f} from offset {@code at} as a stream;
	 * each read seeks first.
	 */
	private static InputStream slice(RandomAccessFile f, long at, long n) {
		return new InputStream() {
			private long p = at, left = n;

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] dst, int off, int len) throws IOException {
				if (left == 0)
					return -1;
				int max = (int) Math.min(len, left);
				// Each read seeks first, so the stream can share its file with other users.
				// check() reads the Writer's own file this way.
				f.seek(p);
				f.readFully(dst, off, max);
				p += max;
				left -= max;
				return max;
			}
		};
	}

	/**
	 * copies the zip {@code src} to {@code out} with every deflated entry
	 * deflated again by {@link Deflating}, and sizes and offsets set to
	 * match.
	 */
	public static void repack(File src, File out) throws IOException {
		boolean done = false;
		try (RandomAccessFile in = new RandomAccessFile(src, "r");
			RandomAccessFile o = new RandomAccessFile(out, "rw"))
		{
			o.setLength(0);
			long srcLen = in.length();
			// The end record (22 bytes) and the longest comment (65535 bytes) fit in this tail; a
			// shorter file is read whole.
			int tailLen = (int) Math.min(srcLen, 22 + 0xFFFF);
			byte[] tail = new byte[tailLen];
			long tailPos = srcLen - tailLen;
			in.seek(tailPos);
			in.readFully(tail);
			int eocd = -1;
			// The search runs backward and takes a signature only if its comment length reaches
			// exactly the file's end. With no comment, the record sits at tailLen - 22.
			for (int i = tailLen - 22; i >= 0; i--)
				if (le32(tail, i) == 0x06054B50L
					&& i + 22 + (tail[i + 20] & 0xFF) + ((tail[i + 21] & 0xFF) << 8)
						== tailLen)
				{
					eocd = i;
					break;
				}
			if (eocd < 0)
				throw new IOException("not a zip (no end of central directory)");
			long eocdAbs = tailPos + eocd;
			if (le16(tail, eocd + 4) != 0 || le16(tail, eocd + 6) != 0)
				throw new IOException("a zip of several disks");
			int cdCount = le16(tail, eocd + 10);
			long cdSize = le32(tail, eocd + 12);
			int cdOffsetAt = eocd + 16;
			long cdOffset = le32(tail, cdOffsetAt);
			if (cdCount == 0xFFFF || cdSize == 0xFFFFFFFFL
				|| cdOffset == 0xFFFFFFFFL)
			{
				throw new IOException("a zip64 zip (not taken)");
			}
			// a zip64 end of central directory locator right before it.
			if (eocdAbs >= 20) {
				byte[] want = new byte[4];
				in.seek(eocdAbs - 20);
				in.readFully(want);
				if (le32(want, 0) == 0x07064B50L)
					throw new IOException("a zip64 zip (not taken)");
			}
			int cdCountAt = eocd + 8;
			// The entries on this disk must equal the total, as in a zip of one disk.
			if (le16(tail, cdCountAt) != cdCount)
				throw new IOException("a zip of several disks");
			if (cdOffset + cdSize > eocdAbs)
				throw new IOException("the zip's central directory is broken");
			byte[] cd = new byte[(int) cdSize];
			in.seek(cdOffset);
			in.readFully(cd);
			// each entry: its offset in the central directory and its local header's offset.
			List<long[]> entries = new ArrayList<>();
			int q = 0;
			for (int k = 0; k < cdCount; k++) {
				if (q + 46 > cd.length || le32(cd, q) != 0x02014B50L)
					throw new IOException("the zip's central directory is broken");
				long csize = le32(cd, q + 20);
				long usize = le32(cd, q + 24);
				long localOffset = le32(cd, q + 42);
				if (csize == 0xFFFFFFFFL || usize == 0xFFFFFFFFL
					|| localOffset == 0xFFFFFFFFL)
				{
					throw new IOException("a zip64 entry (not taken)");
				}
				// a disk number of 0xFFFF is a zip64 marker too.
				if (le16(cd, q + 34) == 0xFFFF)
					throw new IOException("a zip64 entry (not taken)");
				entries.add(new long[] {q, localOffset});
				q += 46 + le16(cd, q + 28) + le16(cd, q + 30) + le16(cd, q + 32);
				if (q > cd.length)
					throw new IOException("the zip's central directory is broken");
			}
			// the entries in file order
			List<long[]> ordered = new ArrayList<>(entries);
			// Entries are copied in file order, so the input is read forwards and the bytes
			// between entries can go over as they stand.
			ordered.sort((x, y) -> Long.compare(x[1], y[1]));
			Writer w = new Writer(o);
			// newOffset and newSize are indexed by an entry's offset in the central directory, so
			// arrays of cd.length hold every entry.
			long[] newOffset = new long[cd.length];
			long[] newSize = new long[cd.length];
			byte[] buf = new byte[BUF];
			long outPos = 0;
			for (long[] e : ordered) {
				int cdAt = (int) e[0];
				long offset = e[1];
				if (offset < outPos)
					throw new IOException("the zip's entries overlap");
				// Bytes before the first entry and between entries go over unchanged.
				copyRange(in, outPos, offset - outPos, w, buf);
				byte[] lfh = new byte[30];
				in.seek(offset);
				in.readFully(lfh);
				if (le32(lfh, 0) != 0x04034B50L)
					throw new IOException("a zip entry's local header is missing");
				int flags = le16(lfh, 6);
				int csMethod = le16(cd, cdAt + 10);
				if (le16(lfh, 8) != csMethod)
					throw new IOException("a zip entry's local header says another method");
				long crc = le32(cd, cdAt + 16);
				long csize = le32(cd, cdAt + 20);
				long usize = le32(cd, cdAt + 24);
				int name_len = le16(lfh, 26);
				int extra_len = le16(lfh, 28);
				long namePos = offset + 30;
				long dataPos = namePos + name_len + extra_len;
				long dataEnd = dataPos + csize;
				if (dataEnd > cdOffset)
					throw new IOException("a zip entry's data goes past its end");
				// The entry's new local header offset, taken before any of its bytes are written.
				long at = w.pos();
				newOffset[cdAt] = at;
				// the local header with its name and extra field.
				w.write(lfh, 0, 30);
				copyRange(in, namePos, name_len + extra_len, w, buf);
				if (csMethod == 0) {
					copyRange(in, dataPos, csize, w, buf);
				} else if (csMethod == 8) {
					csize = redeflate(in, dataPos, csize, usize, crc, w);
					// check() reads the deflated bytes back from the file, so they must be out of
					// the block first.
					w.flush();
					// check() puts the file pointer back, which the Writer relies on for its next
					// write.
					check(o, at + 30 + name_len + extra_len, csize, usize, crc);
				} else {
					throw new IOException("a zip entry of method " + csMethod
						+ " (only stored and deflated are taken)");
				}
				newSize[cdAt] = csize;
				// a data descriptor (flag bit 3) gets the new compressed size.
				long cur = dataEnd;
				if ((flags & 0x08) != 0) {
					byte[] dd = new byte[16];
					in.seek(cur);
					int avail = Math.min(16, (int) (cdOffset - cur));
					in.readFully(dd, 0, avail);
					// A data descriptor is 12 bytes, or 16 when it opens with its optional
					// signature. The compressed size follows the signature and the CRC, at offset
					// 8 or 4.
					boolean bigSig = avail >= 4 && le32(dd, 0) == 0x08074B50L;
					int ddLen = bigSig ? 16 : 12;
					if (avail < ddLen)
						throw new IOException("a zip entry's data descriptor is cut short");
					put32(dd, bigSig ? 8 : 4, csize);
					w.write(dd, 0, ddLen);
					cur += ddLen;
				}
				// the local header's compressed size, unless a data descriptor
				// carries it and the header left it zero.
				if (le32(lfh, 18) != 0 || (flags & 0x08) == 0) {
					byte[] sz = new byte[4];
					put32(sz, 0, csize);
					w.patch(at + 18, sz);
				}
				// The next copy begins after this entry's data and any data descriptor.
				outPos = cur;
			}
			if (outPos > cdOffset)
				throw new IOException("the zip's entries overlap its central directory");
			// the bytes between the last entry and the central directory go
			// on unchanged, unless they are an APK signing block, which is
			// dropped.
			if (!signingBlock(in, outPos, cdOffset - outPos))
				copyRange(in, outPos, cdOffset - outPos, w, buf);
			// the central directory with the new sizes and offsets, then
			// the end of central directory with the new offset.
			long pos = w.pos();
			for (long[] e : entries) {
				int cdAt = (int) e[0];
				put32(cd, cdAt + 20, newSize[cdAt]);
				// 0xFFFFFFFF would read as a zip64 marker, so the highest offset kept is
				// 0xFFFFFFFE.
				if (newOffset[cdAt] > 0xFFFFFFFEL)
					throw new IOException(
						"the zip comes to more than zip64-free offsets reach");
				put32(cd, cdAt + 42, newOffset[cdAt]);
			}
			w.write(cd, 0, cd.length);
			// Any bytes between the central directory and its end record are kept.
			copyRange(in, cdOffset + cdSize, eocdAbs - cdOffset - cdSize, w, buf);
			if (pos > 0xFFFFFFFEL)
				throw new IOException(
					"the zip comes to more than zip64-free offsets reach");
			// The end record goes out with the new central directory offset and its comment as it
			// stood.
			put32(tail, cdOffsetAt, pos);
			w.write(tail, eocd, tailLen - eocd);
			w.flush();
			done = true;
		} finally {
			if (!done)
				out.delete();
		}
	}

	/**
	 * whether the area {@code [pos,pos+len)} is an APK signing block (by
	 * the magic at its end).
	 */
	private static boolean signingBlock(RandomAccessFile in, long pos, long len) throws IOException {
		// An APK signing block is at least 32 bytes: two 8-byte sizes and the 16-byte magic.
		if (len < 32)
			return false;
		byte[] got = new byte[16];
		in.seek(pos + len - 16);
		in.readFully(got);
		byte[] magic = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
		return Arrays.equals(got, magic);
	}

	/**
	 * inflates an entry's {@code packedCount} bytes at {@code at} and
	 * deflates them again into {@code out}, checking size and CRC.
	 * Returns the new compressed size.
	 */
	private static long redeflate(RandomAccessFile in, long at, long packedCount,
		long size, long crc, Writer out) throws IOException
	{
		CRC32 c = new CRC32();
		Deflating d = new Deflating(out::write);
		long got = inflate(slice(in, at, packedCount), packedCount,
			new CrcDeflateSink(c, d));
		long csize = d.finish();
		if (got != size || c.getValue() != crc)
			throw new IOException("a zip entry's data is not its size or CRC");
		return csize;
	}

	/**
	 * checks that the written deflate stream inflates to the entry's
	 * size and CRC; the file pointer is kept.
	 */
	private static void check(RandomAccessFile out, long at, long csize, long size, long crc)
		throws IOException
	{
		CRC32 c = new CRC32();
		long pos = out.getFilePointer();
		long got = inflate(slice(out, at, csize), csize, c::update);
		out.seek(pos);
		if (got != size || c.getValue() != crc)
			throw new IOException("the deflater's output does not inflate to the entry");
	}

	private static void copyRange(RandomAccessFile in, long at, long len, Writer out, byte[] buf)
		throws IOException
	{
		in.seek(at);
		while (len > 0) {
			int n = (int) Math.min(buf.length, len);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			len -= n;
		}
	}

	/**
	 * {@code apply OLD_APK DELTA OUT} or {@code repack IN OUT}.
	 */
	public static void main(String[] args) {
		try {
			if (args.length == 4 && args[0].equals("apply")) {
				// getAbsoluteFile() gives a bare file name a parent. The old blob's temporary file
				// then goes into the output's directory, not the default temporary one.
				File apkPath = new File(args[3]).getAbsoluteFile();
				Delta.apply(new File(args[1]), new File(args[2]), apkPath,
					apkPath.getParentFile());
			} else if (args.length == 3 && args[0].equals("repack")) {
				repack(new File(args[1]), new File(args[2]));
			} else {
				System.err.println("usage: dev.invar.Delta apply OLD_APK"
					+ " DELTA OUT | repack IN OUT");
				System.exit(2);
			}
		} catch (IOException | RuntimeException e) {
			String why = e.getMessage() != null ? e.getMessage() : e.toString();
			System.err.println("delta: " + why);
			System.exit(1);
		}
	}

	private static MessageDigest sha256() throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void readFully(DataInputStream in, byte[] dst, int len, String whyEof)
		throws IOException
	{
		try {
			in.readFully(dst, 0, len);
		} catch (EOFException e) {
            throw new IOException(whyEof);
		}
	}

	private static void readFully(DataInputStream in, byte[] dst, String whyEof)
		throws IOException
	{
		Delta.readFully(in, dst, dst.length, whyEof);
	}

	/**
	 * {@code n} offset and length pairs of the {@code kind} ranges; they
	 * must be ascending and not overlap.
	 */
	private static long[] ranges(DataInputStream in, int n, String kind) throws IOException {
		long[] out = new long[n * 2];
		long prevEnd = 0;
		for (int i = 0; i < n; i++) {
			long a = u64(in), b = u64(in);
			if (a < prevEnd)
				throw new IOException("the delta's " + kind + " ranges are not ascending");
			prevEnd = Math.addExact(a, b);
			out[2 * i] = a;
			out[2 * i + 1] = b;
		}
		return out;
	}

	private static long u32(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return le32(b, 0);
	}

	private static long u64(DataInputStream in) throws IOException {
		byte[] b = new byte[8];
		try {
			in.readFully(b);
		} catch (EOFException e) {
			throw new IOException("the delta's header is cut short");
		}
		long v = le64(b, 0);
		// Values are kept below 2^53, so the sum of two of them fits in a long.
		if (v < 0 || v >= (1L << 53))
			throw new IOException("the delta's header has a number too large");
		return v;
	}

	// little-endian numbers in byte arrays.

	public static int le16(byte[] b, int i) {
		return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
	}

	public static long le32(byte[] b, int i) {
		// le16 gives non-negative ints, and the mask keeps the result an unsigned 32-bit value.
		return (le16(b, i) | ((long) le16(b, i + 2) << 16)) & 0xFFFFFFFFL;
	}

	public static long le64(byte[] b, int i) {
		return le32(b, i) | (le32(b, i + 4) << 32);
	}

	public static void put32(byte[] b, int i, long v) {
		for (int k = 0; k < 4; k++)
			b[i + k] = (byte)(v >>> (8 * k));
	}

	private Delta() {}
}
