package dev.invar;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeViews {
	static volatile Direct direct;
	static volatile int textureMost;
	static final ConcurrentHashMap<Integer,NView> views = new ConcurrentHashMap<>();

	public static byte[] still ( int id ) {
		NView view = views.get( id );
		// An unknown id gives an empty array, never null.
		if ( view == null ) return new byte[0];
		return view.grab.takeStill();
	}

	// what: 1 script, 2 touch mode and slop, 3 site settings as JSON,
	// 4 touch areas as groups of four numbers in dp, 5 raise, 6 direct source
	public static void tell ( int id, int what, String arg ) {
		NView view = views.get( id );
		if ( view == null ) {
			// A raise for an id that has no view goes to the stream layer.
			if ( what == 5 ) StreamLayer.raise( id );
			return;
		}
		if ( what == 5 ) {
			Host.main.post( () -> {
				TouchFrame clip = view.clip;
				if ( clip != null ) clip.bringToFront();
			} );
			return;
		}
		if ( what == 1 ) {
			view.script( arg );
			return;
		}
		if ( what == 2 ) {
			String[] parts = arg.split( " " );
			float slop = 0;
			try {
				if ( parts.length > 1 ) slop = Float.parseFloat( parts[1] );
			} catch ( NumberFormatException e ) {}
			// A missing or unreadable slop counts as 0. It is turned from dp to pixels before the
			// post.
			float scaled = slop * Host.view.density;
			Host.main.post( () -> {
				TouchFrame clip = view.clip;
				if ( clip == null ) return;
				clip.mode = parts[0];
				clip.slop = scaled;
			} );
			return;
		}
		if ( what == 4 ) {
			String[] parts = arg.isEmpty() ? new String[0] : arg.split( " " );
			float density = Host.view.density;
			// Only whole groups of four are kept: ten numbers give eight, and the last two are
			// dropped. One unreadable number clears every area.
			int count = parts.length - parts.length % 4;
			float[] areas = new float[count];
			for ( int at = 0; at < count; at++ ) {
				try {
					areas[at] = Float.parseFloat( parts[at] ) * density;
				} catch ( NumberFormatException e ) {
					areas = new float[0];
					break;
				}
			}
			final float[] given = areas;
			Host.main.post( () -> {
				TouchFrame clip = view.clip;
				if ( clip != null ) clip.areas = given;
			} );
			return;
		}
		if ( what == 6 && view instanceof Video ) {
			// A direct source is kept only while a Direct is set and the text isn't empty.
			if ( direct != null && !arg.isEmpty() ) ( (Video) view ).direct = arg;
		} else if ( what == 3 && view instanceof Site ) {
			try {
				JSONObject object = new JSONObject( arg );
				Site site = (Site) view;
				// Keys that are absent leave the current values as they were.
				site.headWaitMs = object.optLong( "head_wait_ms", site.headWaitMs );
				site.backlog = object.optLong( "backlog", site.backlog );
			} catch ( JSONException e ) {
				Host.log( "view " + id + ": settings unread: " + e );
			}
		}
	}

	// placed as soon as the view has its frame; until then it's kept pending
	private static void tellPut ( NView view, float[] to, boolean shown ) {
		Host.main.post( () -> {
			// A closed view takes no placement. A later call replaces any pending one.
			if ( view.closed ) return;
			if ( view.clip == null ) {
				view.pendingTo = to;
				view.pendingShown = shown;
				return;
			}
			put( view, to, shown );
		} );
	}

	public static String text ( int id, int what ) {
		NView view = views.get( id );
		if ( view instanceof Video ) {
			Video video = (Video) view;
			if ( what == 1 ) return video.frames;
			return Integer.toString( video.grab.state() );
		}
		// For a Video, every what other than 1 gives the grab state. Other views give it only for
		// what 2 and a kind other than 1.
		if ( view != null && view.kind != 1 && what == 2 ) return Integer.toString( view.grab.state() );
		return null;
	}

	// reads the GL limit once, on the GL thread; 2048 when it gives nothing
	public static void textureMostRead () {
		// The value is kept after the first read; a reset to 0 makes the next call query GL again.
		if ( textureMost != 0 ) return;
		int[] most = { 0 };
		GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, most, 0 );
		int size = most[0];
		textureMost = size <= 0 ? 2048 : size;
	}

	public static void textureMostReset () { textureMost = 0; }

	public static native void part ( int id, float x, float y );

	public static native void texture ( int id, int texture );

	// a video's bytes for ExoPlayer, read through the view
	public static final class ViewSource extends BaseDataSource {
		boolean opened;
		long position;
		long remaining;
		Uri uri;
		final Video.Pace pace = new Video.Pace();
		final byte[] probe = new byte[1];
		final Video v;

		public ViewSource ( Video v, boolean player ) {
			// true marks this source as a network source for its transfer listeners.
			super( true );
			this.v = v;
			pace.player = player;
		}

		public ViewSource ( Video video ) {
			this( video, false );
		}

		@Override
		public void close () {
			// The transfer end is reported once per open; closing a source that was never opened
			// does nothing.
			if ( opened ) {
				opened = false;
				transferEnded();
			}
		}

		@Override
		public Map<String,List<String>> getResponseHeaders () {
			return Collections.emptyMap();
		}

		@Override
		public Uri getUri () { return uri; }

		@Override
		public long open ( DataSpec spec ) throws IOException {
			uri = spec.uri;
			long position = spec.position;
			this.position = position;
			transferInitializing( spec );
			// a read that finds nothing at the start while the size is unknown sets it there
			if ( v.total < 0 && v.bytesAt( position, probe, 0, 1, pace ) < 0 && v.total < 0 ) v.total = position;
			v.awaitTotal( pace );
			if ( position > v.total ) throw new IOException(
					"the file is " + v.total + " bytes, opened at " + position );
			long length = spec.length;
			// With total 1000 and an open at 400, an unset length gives 600 and a length of 100
			// gives 100. Opening exactly at total is allowed and gives 0.
			remaining = length == C.LENGTH_UNSET ? v.total - position : Math.min( length, v.total - position );
			opened = true;
			transferStarted( spec );
			return remaining;
		}

		@Override
		public int read ( byte[] to, int into, int many ) throws InterruptedIOException {
			// A zero-length request returns 0 even at the end of the data, before remaining is
			// checked.
			if ( many == 0 ) return 0;
			long remaining = this.remaining;
			if ( remaining <= 0 ) return C.RESULT_END_OF_INPUT;
			// The cast cannot overflow, because the minimum is never above many, which is an int.
			int got = v.bytesAt( position, to, into, (int) Math.min( many, remaining ), pace );
			if ( got < 0 ) return C.RESULT_END_OF_INPUT;
			position += got;
			this.remaining -= got;
			bytesTransferred( got );
			return got;
		}
	}

	public static final class Video extends NView {
		static final int AHEAD = 2;
		static final int BLOCK = 262144;
		static final long NEAR_US = 1_000_000;
		static final int RUN = 16;
		static boolean swept;
		/**
		 * 120 seconds in nanoseconds.
		 */
		static final long STALL_NS = 120_000_000_000L;
		static final ExecutorService keepers = Executors.newCachedThreadPool( runnable -> keeperThread( runnable ) );
		/**
		 * Seeks may land up to one second before or after the asked time.
		 */
		static final SeekParameters NEAR = new SeekParameters( 1_000_000, 1_000_000 );
		File cacheDir;
		volatile String direct;
		FileChannel disk;
		File diskFile;
		volatile boolean exoBuffering;
		volatile String frames;
		volatile boolean framesAsked;
		volatile boolean noDisk;
		int pieces;
		volatile boolean playWhenReady;
		ExoPlayer player;
		double waitBytes;
		final ConcurrentLinkedQueue<Read> asked = new ConcurrentLinkedQueue<>();
		final ConcurrentLinkedQueue<Integer> lettingGo = new ConcurrentLinkedQueue<>();
		final ConcurrentHashMap<Integer,Read> waiting = new ConcurrentHashMap<>();
		final ConcurrentHashMap<Integer,Runnable> directs = new ConcurrentHashMap<>();
		final AtomicInteger nextRead = new AtomicInteger();
		volatile long total = -1;
		long waitSince = -1;
		final AtomicBoolean sampleAsked = new AtomicBoolean();
		final Runnable sample = () -> takeSample();
		// samples while playing: often when there's no video track, slowly otherwise
		final Runnable tick = new Runnable() {
			@Override
			public void run () {
				if ( closed || player == null ) return;
				sample.run();
				boolean hasVideo = player.getCurrentTracks().containsType( C.TRACK_TYPE_VIDEO );
				// 33 ms is about 30 samples a second.
				Host.main.postDelayed( this, playing > 0 && !hasVideo ? 33 : 250 );
			}
		};
		final Object keptLock = new Object();
		final BitSet have = new BitSet();
		final HashMap<Integer,Read> coming = new HashMap<>();
		final AtomicInteger bytesWaited = new AtomicInteger();
		final String type;

		public Video ( int id, String type ) {
			super( id, 1 );
			this.type = type;
		}

		// a YUV 420 image as an ARGB bitmap, BT.601 or BT.709, limited or full range,
		// turned by the given degrees; fixed point with 10 fraction bits
		public static Bitmap bitmapOf ( Image image, MediaFormat format, int degrees ) {
			Rect crop = image.getCropRect();
			int width = crop.width();
			int height = crop.height();
			if ( width <= 0 || height <= 0 ) return null;
			Image.Plane[] planes = image.getPlanes();
			if ( planes.length < 3 ) return null;
			ByteBuffer yBuffer = planes[0].getBuffer();
			ByteBuffer uBuffer = planes[1].getBuffer();
			ByteBuffer vBuffer = planes[2].getBuffer();
			int yRowStride = planes[0].getRowStride();
			int yPixelStride = planes[0].getPixelStride();
			int uRowStride = planes[1].getRowStride();
			int uPixelStride = planes[1].getPixelStride();
			int vRowStride = planes[2].getRowStride();
			int vPixelStride = planes[2].getPixelStride();
			// A value of 1 is the platform's BT.709 standard and full range. Without either key
			// the image is read as BT.601 and limited range.
			boolean bt709 = format != null && format.containsKey( "color-standard" )
					&& format.getInteger( "color-standard" ) == 1;
			boolean full = format != null && format.containsKey( "color-range" )
					&& format.getInteger( "color-range" ) == 1;
			double kr = bt709 ? 0.2126 : 0.299;
			double kb = bt709 ? 0.0722 : 0.114;
			double notKr = 1.0 - kr;
			double kg = notKr - kb;
			double yScale = full ? 1.0 : 1.1643835616438356;
			double cScale = full ? 1.0 : 1.1383928571428572;
			// Limited range stretches 219 luma steps and 224 chroma steps to 255. For BT.601
			// limited, yMul is 1192 and vToR is 1634, which is 1.164 and 1.596 in fixed point.
			int yMul = (int) Math.round( yScale * 1024.0 );
			double rFactor = notKr * 2.0;
			int vToR = (int) Math.round( rFactor * cScale * 1024.0 );
			double bFactor = ( 1.0 - kb ) * 2.0;
			int uToB = (int) Math.round( bFactor * cScale * 1024.0 );
			int uToG = (int) Math.round( bFactor * kb / kg * cScale * 1024.0 );
			int vToG = (int) Math.round( rFactor * kr / kg * cScale * 1024.0 );
			int yOffset = full ? 0 : 16;
			int[] pixels = new int[width * height];
			for ( int row = 0; row < height; row++ ) {
				int y = crop.top + row;
				// In 4:2:0, one chroma sample covers a 2 by 2 block of luma, so both chroma
				// coordinates are halved.
				int cy = y / 2;
				for ( int col = 0; col < width; col++ ) {
					int x = crop.left + col;
					int cx = x / 2;
					byte luma = yBuffer.get( x * yPixelStride + y * yRowStride );
					int u = ( uBuffer.get( cx * uPixelStride + cy * uRowStride ) & 0xff ) - 128;
					int v = ( vBuffer.get( cx * vPixelStride + cy * vRowStride ) & 0xff ) - 128;
					// Luma below 16 in limited range makes base negative; the channels are clamped
					// to 0 further down.
					int base = yMul * ( ( luma & 0xff ) - yOffset );
					// The shift binds after the sum, so the whole sum is scaled down by 1024 and
					// not just base; clamping to 0..255 comes after.
					int r = vToR * v + base >> 10;
					// Same rule: both chroma terms are taken from base before the shift.
					int g = base - uToG * u - v * vToG >> 10;
					int b = uToB * u + base >> 10;
					int red = r < 0 ? 0 : Math.min( r, 255 );
					// Alpha is always 0xff, so the bitmap is opaque.
					pixels[row * width + col] = ( g < 0 ? 0 : Math.min( g, 255 ) ) << 8 | ( red << 16 | 0xff000000 )
							| ( b < 0 ? 0 : Math.min( b, 255 ) );
				}
			}
			Bitmap bitmap = Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888 );
			// Any multiple of 360, negative ones included, returns the unrotated bitmap.
			if ( degrees % 360 == 0 ) return bitmap;
			Matrix matrix = new Matrix();
			matrix.postRotate( degrees );
			Bitmap turned = Bitmap.createBitmap( bitmap, 0, 0, width, height, matrix, true );
			// createBitmap can hand back the same bitmap, so the source is recycled only when a
			// new one was made.
			if ( turned != bitmap ) bitmap.recycle();
			return turned;
		}

		private void grabbedShown ( int grabId, Bitmap bitmap, int width, int height ) {
			// The bitmap belongs to this call, so a grab that is no longer current recycles it and
			// finishes nothing.
			if ( !grab.isCurrent( grabId ) ) {
				if ( bitmap != null ) bitmap.recycle();
				return;
			}
			if ( bitmap == null ) {
				finishGrab( grabId, null, null );
				return;
			}
			try {
				// Encoding runs on its own thread. If that thread cannot start, the bitmap is
				// recycled and the grab still finishes, with no bytes.
				new Thread( () -> encodeShown( grabId, bitmap, width, height ), "mbui-grab" ).start();
			} catch ( Throwable e ) {
				bitmap.recycle();
				Host.log( "view " + id + ": the frame shown not grabbed: " + e );
				finishGrab( grabId, null, null );
			}
		}

		private void answer ( Read read, byte[] bytes, double at, boolean last ) {
			NativeViews.answered( this, read, bytes, at, last );
		}

		private void queueAsked ( Read read ) {
			asked.add( read );
		}

		private void keepAsked ( Read read ) {
			keepAsItComes( read );
		}

		private static boolean isDone ( Read read ) {
			return read.done;
		}

		// the frame at ms as PNG: the system's retriever first, the codec after
		private void grabAt ( double ms, int grabId ) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			Media media = new Media();
			Bitmap bitmap = null;
			try {
				retriever.setDataSource( media );
				// Milliseconds become microseconds here, e.g. 1500.5 ms is 1500500 us.
				bitmap = retriever.getFrameAtTime( (long) ( 1000.0 * ms ), MediaMetadataRetriever.OPTION_CLOSEST );
				if ( bitmap == null ) Host.log( "view " + id + ": no frame at " + ms + " ms from the system's retriever" );
			} catch ( Throwable e ) {
				Host.log( "view " + id + ": no frame at " + ms + " ms from the system's retriever: " + e );
			} finally {
				try {
					retriever.release();
				} catch ( Exception e ) {}
				media.close();
			}
			String via = "";
			byte[] bytes;
			try {
				// The codec is tried only when the retriever gave nothing and the grab is still
				// current.
				if ( bitmap == null && grab.isCurrent( grabId ) ) {
					bitmap = grabByCodec( ms );
					via = " via codec";
				}
				// A grab that went stale returns without finishing, and the finally block still
				// recycles the bitmap.
				if ( !grab.isCurrent( grabId ) ) return;
				if ( bitmap == null ) throw new IOException( "no frame at " + ms + " ms" );
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				if ( !bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream ) ) throw new IOException( "PNG compress failed" );
				bytes = stream.toByteArray();
			} catch ( Throwable e ) {
				Host.log( "view " + id + ": frame not grabbed: " + e );
				bytes = null;
			} finally {
				if ( bitmap != null ) bitmap.recycle();
			}
			finishGrab( grabId, bytes, bytes != null
					? "view " + id + ": frame at " + ms + " ms grabbed" + via + " (" + bytes.length + " bytes)" : null );
		}

		private void readShown ( int grabId, Picture picture, int width, int height ) {
			if ( !grab.isCurrent( grabId ) ) return;
			Bitmap bitmap;
			try {
				bitmap = picture.read();
			} catch ( Throwable e ) {
				Host.log( "view " + id + ": the frame shown not grabbed: " + e );
				bitmap = null;
			}
			grabbedShown( grabId, bitmap, width, height );
		}

		// the frame shown, scaled and as JPEG
		private void encodeShown ( int grabId, Bitmap bitmap, int width, int height ) {
			Bitmap scaled = null;
			byte[] bytes;
			try {
				if ( grab.isCurrent( grabId ) ) {
					scaled = Bitmap.createScaledBitmap( bitmap, width, height, true );
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bytes = scaled.compress( Bitmap.CompressFormat.JPEG, 90, stream ) ? stream.toByteArray() : null;
				} else {
					bytes = null;
				}
			} catch ( Throwable e ) {
				Host.log( "view " + id + ": the frame shown not grabbed: " + e );
				bytes = null;
			} finally {
				// A scaled bitmap of the same size can be the input itself, and that one must not
				// be recycled twice.
				if ( scaled != null && scaled != bitmap ) scaled.recycle();
				bitmap.recycle();
			}
			finishGrab( grabId, bytes, bytes != null
					? "view " + id + ": the frame shown grabbed (" + bytes.length + " bytes)" : null );
		}

		private DataSource makeSource () {
			return new ViewSource( this, true );
		}
	}
}
