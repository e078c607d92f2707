package dev.invar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.text.SubtitleParser;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeViews {

	public static final class Video extends NView {
		static final long STALL_NS = 30_000_000_000L;

		File cacheDir;

		FileChannel disk;

		File diskFile;

		volatile boolean noDisk;

		ExoPlayer player;

		final ConcurrentHashMap<Integer, Read> waiting = new ConcurrentHashMap<>();

		volatile long total = -1;

		final Object keptLock = new Object();

		final BitSet have = new BitSet();

		final HashMap<Integer, Read> coming = new HashMap<>();

		public static final class Pace {
			boolean player;
			Read read;
			int end = -1;
			int run = 1;
			final ArrayList<Read> ahead = new ArrayList<>();
		}

		@Override
		public void destroy() {
			grab.close();
			Host.main.removeCallbacks(tick);
			// Wakes readers blocked in wait so they see closed and return.
			for (Read right: waiting.values()) { synchronized (right) { right.notifyAll(); } }
			var _player = player;
			if (_player != null) _player.release();
			player = null;
			// Under keptLock so keep cannot open a new disk file after this close. keep checks
			// closed under the same lock.
			synchronized (keptLock) {
				try { if (disk != null) disk.close(); } catch (IOException ignore) {}
				disk = null;
				if (diskFile != null) diskFile.delete();
			}
		}

		public void done(Pace out) {
			synchronized (keptLock) {
				dropAhead(out);
				leave(out);
			}
		}

		public void dropAhead(Pace until) {
			for (Read _left: until.ahead) {
				// A read still used by another Pace is left running.
				if (_left.users > 0) continue;
				boolean atLast = false;
				synchronized (_left) {
					// Only unfinished, incomplete reads are cancelled. letGo runs outside the
					// read's monitor.
					if (!_left.done && _left.got < _left.length) {
						atLast = true;
						_left.done = true;
						_left.gone = true;
						_left.notifyAll();
					}
				}
				if (atLast) letGo(_left);
			}
			until.ahead.clear();
		}

		public boolean fromDisk(long at, byte[] into, int from, int at1) {
			final FileChannel _disk = disk;
			if (_disk == null) {
				return false;
			}
			try {
				ByteBuffer _in = ByteBuffer.wrap(into, from, at1);
				while (_in.hasRemaining()) {
					// wrap starts the position at from, so position - from is the count already
					// filled. A short read loops, and end of file gives false.
					int got = _disk.read(_in, at + _in.position() - from);
					if (got < 0) return false;
				}
				return true;
			} catch (IOException down) {
				return false;
			}
		}

		public void grab(final double whereMs) {
			final int grab = this.grab.begin();
			try {
				new Thread(new Runnable() {
					public void run() {
						Throwable error = null;
						Bitmap shown = null;
						try {
							shown = grabByCodec(whereMs);
						} catch (Throwable gone) {
							error = gone;
						}
						final Throwable error2 = error;
						final Bitmap shown2 = shown;
						Host.main.post(new Runnable() {
							public void run() {
								commitGrab(grab, shown2, error2);
							}
						});
					}
				}, "mbui-grab").start();
			} catch (Throwable didnt) {
				Host.log("view " + id + ": frame not grabbed: " + didnt);
				// The thread did not start, so the token from begin is still committed, with no
				// bitmap.
				commitGrab(grab, null, null);
			}
		}

		public Bitmap grabByCodec(double whereMs) throws IOException {
			Media _source = new Media();
			MediaExtractor _down = new MediaExtractor();
			MediaCodec _codec = null;
			try {
				_down.setDataSource(_source);
				int used = -1;
				MediaFormat form = null;
				for (int got = 0; got < _down.getTrackCount(); got++) {
					MediaFormat form2 = _down.getTrackFormat(got);
					String mime = form2.getString(MediaFormat.KEY_MIME);
					if (mime != null && mime.startsWith("video/")) { used = got; form = form2; break; }
				}
				if (used < 0) throw new IOException("no video track");
				_down.selectTrack(used);
				String mime = form.getString(MediaFormat.KEY_MIME);
				int rotated = form.containsKey(MediaFormat.KEY_ROTATION)
						? form.getInteger(MediaFormat.KEY_ROTATION) : 0;
				_codec = MediaCodec.createDecoderByType(mime);
				try {
					MediaFormat to = new MediaFormat(form);
					to.setInteger(MediaFormat.KEY_COLOR_FORMAT,
							MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
					_codec.configure(to, null, null, 0);
				} catch (Exception ignored) {
					_codec.reset();
					_codec.configure(form, null, null, 0);
				}
				_codec.start();
				// milliseconds to microseconds
				long seek = Math.max(0, Math.round(whereMs * 1000.0));
				// Decoding must start at a sync frame. Frames before the target are decoded and
				// only the newest is kept in before.
				_down.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				MediaCodec.BufferInfo _last = new MediaCodec.BufferInfo();
				MediaFormat to = _codec.getOutputFormat();
				boolean asked = false;
				Bitmap before = null;
				while (true) {
					// Checked every pass so destroy ends this thread within about one 100 ms
					// dequeue timeout.
					if (closed) {
						if (before != null) before.recycle();
						throw new InterruptedIOException("view " + id + " closed");
					}
					boolean nice = false;
					if (!asked) {
						int get = _codec.dequeueInputBuffer(100000);
						if (get >= 0) {
							ByteBuffer at = _codec.getInputBuffer(get);
							int read = at == null ? -1 : _down.readSampleData(at, 0);
							// No more samples: end of stream is queued once, and input stops.
							if (read < 0) {
								_codec.queueInputBuffer(get, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								asked = true;
							} else {
								_codec.queueInputBuffer(get, 0, read, _down.getSampleTime(), 0);
								_down.advance();
							}
						}
					}
					int got = _codec.dequeueOutputBuffer(_last, 100000);
					if (got == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						to = _codec.getOutputFormat();
						continue;
					}
					if (got < 0) continue;
					nice = (_last.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					Bitmap shown = null;
					if (_last.size > 0) {
						Image _image = _codec.getOutputImage(got);
						shown = _image == null ? null : bitmapOf(_image, to, rotated);
						if (_image != null) _image.close();
					}
					_codec.releaseOutputBuffer(got, false);
					// The first frame at or after the target wins. Any earlier kept frame is
					// recycled.
					if (shown != null && _last.presentationTimeUs >= seek) {
						if (before != null) before.recycle();
						return shown;
					}
					if (shown != null) {
						if (before != null) before.recycle();
						before = shown;
					}
					// The stream ended before the target, so the last earlier frame is returned,
					// or null if none decoded.
					if (nice) break;
				}
				return before;
			} finally {
				// Codec, extractor and source are released on every path, including exceptions.
				if (_codec != null) { try { _codec.stop(); } catch (Exception ignored) {} _codec.release(); }
				_down.release();
				_source.close();
			}
		}

		public void grabShown(double freeSpace) {
			final int grab = this.grab.begin();
			final Picture picture = this.picture;
			if (picture == null || framed <= 0 || nw <= 0 || nh <= 0 || Host.view == null) {
				commitGrab(grab, null, null);
				return;
			}
			// s is capped at 1, so frames are never enlarged. Example: 1920x1080 with freeSpace
			// 480 gives 480x270.
			double s = Math.min(1, freeSpace / Math.max(nw, nh));
			final int wide = Math.max(1, (int) Math.round(nw * s));
			final int high = Math.max(1, (int) Math.round(nh * s));
			MBView.toRender(new Runnable() {
				public void run() {
					Throwable error = null;
					Bitmap shown = null;
					try {
						shown = Bitmap.createBitmap(wide, high, Bitmap.Config.ARGB_8888);
						picture.draw(new Canvas(shown), wide, high);
					} catch (Throwable gone) {
						error = gone;
					} finally {
						commitGrab(grab, shown, error);
					}
				}
			});
		}

		public long[] indexTimes(ViewSource source) throws IOException {
			Mp4Extractor down = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 0);
			final int[] got = { -1 };
			final boolean[] done = { false };
			down.init(new ExtractorOutput() {
				@Override
				public void endTracks() {
				}
				@Override
				public TrackOutput track(int id, int type) {
					if (type == C.TRACK_TYPE_VIDEO && got[0] < 0) got[0] = id;
					return new DiscardingTrackOutput();
				}
				@Override
				public void seekMap(SeekMap to) {
					// A seek map means the index is parsed, which ends the loop.
					done[0] = true;
				}
			});
			Uri uri = Uri.parse("mbview://" + id + "/index");
			PositionHolder at = new PositionHolder();
			long left = 0;
			boolean began = false;
			while (!done[0]) {
				long end = source.open(new DataSpec.Builder().setUri(uri).setPosition(left).build());
				try {
					DefaultExtractorInput _input = new DefaultExtractorInput(source, left, end == -1 ? -1 : left + end);
					if (!began) {
						// Sniffing happens only on the first open. Later opens continue the same
						// parse.
						if (!down.sniff(_input)) return null;
						_input.resetPeekPosition();
						began = true;
					}
					int asked = Extractor.RESULT_CONTINUE;
					while (asked == Extractor.RESULT_CONTINUE && !done[0])
						asked = down.read(_input, at);
					if (done[0]) break;
					// Any result other than a seek request before the index ends means no index.
					if (asked != Extractor.RESULT_SEEK) return null;
					left = at.position;
				} finally {
					source.close();
				}
			}
			if (got[0] < 0) return new long[0];
			var all = down.tracks;
			if (all.length <= got[0]) return new long[0];
			return all[got[0]].sampleTable.timestampsUs;
		}

		public void keep(Read of, int from, int bid, int got) {
			// After one disk failure nothing more is written.
			if (noDisk) return;
			try {
				synchronized (keptLock) {
					if (closed) return;
					if (disk == null) {
						File where = new File(cacheDir, "mbui-views");
						if (!where.isDirectory() && !where.mkdirs())
							throw new IOException("no " + where);
						diskFile = new File(where, "view-" + android.os.Process.myPid() + "-" + id);
						disk = new RandomAccessFile(diskFile, "rw").getChannel();
					}
				}
				// blocks are 256 KiB each
				int at = from * 262144;
				// Example: from = 1, bid = 3, got = 600000 writes bytes 262144 to 600000 of the
				// buffer, at file offset read.offset + 262144.
				int span = Math.min(bid * 262144, got);
				ByteBuffer _out = ByteBuffer.wrap(of.data, at, span - at);
				while (_out.hasRemaining())
					disk.write(_out, of.offset + _out.position());
			} catch (IOException down) {
				if (!closed) Host.log("view " + id
						+ ": its bytes not kept on the disk: " + down);
				noDisk = true;
				return;
			}
			synchronized (keptLock) {
				// Blocks are marked held only after their bytes are fully written.
				for (int gid = from; gid < bid; gid++)
					have.set(of.block + gid);
			}
		}

		public void keepAsItComes(Read read) {
			int keptTo = 0;
			while (true) {
				boolean done = false;
				int got = 0;
				synchronized (read) {
					try {
						// Sleeps until the next whole block has arrived, or the read ends or the
						// view closes.
						while (!read.done && read.got < (keptTo + 1) * 262144 && !closed) {
							long waited = System.nanoTime() - read.heard;
							if (waited >= STALL_NS) {
								Host.log("view " + id + ": nothing for the read at " + read.offset
										+ " in " + waited / 1_000_000_000 + " s");
								read.failed = true;
								read.done = true;
								read.notifyAll();
								break;
							}
							// Waits 1 ms to 1 s, never past the stall deadline. Example: 29.5 s
							// waited gives 500 ms.
							read.wait(Math.max(1, Math.min(1000, (STALL_NS - waited) / 1_000_000)));
						}
					} catch (InterruptedException over) {
						return;
					}
					got = read.got;
					done = read.done || closed;
				}
				// a last partial block is kept only when it ends the whole stream
				boolean clean = total >= 0 && read.offset + got >= total;
				// Full 256 KiB blocks only, unless the read is done and reaches the stream end.
				// Example: got = 600000 keeps 2 blocks, or 3 when clean.
				int bid = done && clean ? (got + 262143) / 262144 : got / 262144;
				if (bid > keptTo) {
					keep(read, keptTo, bid, got);
					keptTo = bid;
				}
				if (done) break;
			}
			synchronized (keptLock) {
				// Only the caller that takes the read out of waiting stops it, so a failed read is
				// stopped at most once.
				if (read.failed && waiting.remove(read.id) != null && !closed) stop(read);
				for (int gid = 0; gid < read.blocks; gid++) {
					// Two-argument remove drops a block only while it still maps to this read, not
					// to another read that took it over.
					coming.remove(read.block + gid, read);
				}
			}
		}

		public void leave(Pace out) {
			Read _right = out.read;
			if (_right == null) return;
			out.read = null;
			// The last user of an incomplete read cancels it.
			if (--_right.users <= 0) {
				boolean atLast = false;
				synchronized (_right) {
					if (!_right.done && _right.got < _right.length) {
						atLast = true;
						_right.done = true;
						_right.gone = true;
						_right.notifyAll();
					}
				}
				if (atLast) letGo(_right);
			}
		}

		public void letGo(Read read) {
			Host.log("view " + id + ": the read at " + read.offset
					+ " let go of, " + read.got + " of its " + read.length + " bytes here");
			waiting.remove(read.id);
			for (int gid = 0; gid < read.blocks; gid++) {
				// Same rule: entries now owned by another read stay.
				coming.remove(read.block + gid, read);
			}
			stop(read);
		}
	}
}
