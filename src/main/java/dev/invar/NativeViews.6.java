package dev.invar;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeViews {
	public static final class Video extends NView {
		// Frame production started, so it is asked for only once.
		volatile boolean framesAsked;
		ExoPlayer player;
		// Frames still being produced, by their reads' ids, so stopping a read can end them.
		final ConcurrentHashMap<Integer, Runnable> directs = new ConcurrentHashMap<>();
		// The source's length, once learned.
		volatile long total = -1L;

		@Override public void pictureAnew() {
			// Re-attach the player's video output to the picture's current surface.
			ExoPlayer player = this.player;
			if (player == null) return;
			Surface surface = picture.surface;
			ExoPlayerImpl impl = (ExoPlayerImpl) player;
			impl.verifyApplicationThread();
			impl.setVideoOutputInternal(surface);
			// With no surface the size is reported as 0 by 0; with one, -1 marks it as not yet
			// known, as the player's own surface setter does.
			int size = surface == null ? 0 : -1;
			impl.maybeNotifySurfaceSizeChanged(size, size);
		}

		// Frame production starts once, on its own thread.
		public void readFrames() {
			if (framesAsked) return;
			framesAsked = true;
			new Thread(this::frame, "mbui-frames").start();
		}

		// Stops a read: its own frame production if it has one, else on the app thread.
		public void stop(Read read) {
			// Removing first means a production is run at most once, even if stop is called twice.
			Runnable production = directs.remove(read.id);
			if (production != null) {
				production.run();
				return;
			}
			askApp(() -> stopOnApp(read));
		}

		/**
		 * Throws a checked exception without declaring it; it never returns, and the return type
		 * only lets callers write "throw rethrow$(e)".
		 */
		private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
			throw (T) thrown;
		}

		public static final class Pace {
			boolean player;
			Read read;
			int end = -1;
			int run = 1;
			final ArrayList<Read> ahead = new ArrayList<>();
		}

		// The player's view of the source, read through this video's own reads.
		public final class Media extends MediaDataSource {
			final Pace pace = new Pace();

			@Override public void close() {
				Video.this.done(pace);
			}

			@Override public long getSize() throws IOException {
				if (Video.this.total < 0L) {
					// Reading the first byte makes the source's length known.
					Video.this.bytesAt(0L, new byte[1], 0, 1, pace);
					Video.this.awaitTotal(pace);
				}
				return Video.this.total;
			}

			@Override public int readAt(long position, byte[] buffer, int offset, int size)
					throws InterruptedIOException {
				// An empty request returns 0, because -1 would tell the player the stream has
				// ended.
				if (size == 0) return 0;
				int read = 0;
				while (read < size) {
					int bytes = Video.this.bytesAt(position + read, buffer, offset + read, size - read, pace);
					if (bytes < 0) break;
					read += bytes;
				}
				// -1 means end of stream only when nothing was read; a short read returns its
				// count.
				return read == 0 ? -1 : read;
			}
		}
	}

	// Forwards touches to the host view, by mode, and draws its children into the owner's picture.
	public static final class TouchFrame extends FrameLayout {
		long downAt;
		int downId;
		float downX;
		float downY;
		boolean sayNext;
		Rect seen;
		boolean sideways;
		float slop;
		boolean taken;
		String mode = "all";
		// Rectangles as left, top, right, bottom in the host view's coordinates.
		float[] covers = new float[0];
		final NView owner;

		public TouchFrame(Context context, NView owner) {
			super(context);
			this.owner = owner;
			setWillNotDraw(false);
		}

		private boolean covered(MotionEvent event) {
			View view = Host.view;
			if (view == null || covers.length < 4) return false;
			// Maps the touch into the host view's coordinates: frame left 100, translation 20,
			// host left 40 and touch x 10 give x 90.
			float x = getTranslationX() + (event.getX() + getLeft()) - view.getLeft();
			float y = getTranslationY() + (event.getY() + getTop()) - view.getTop();
			// Rectangles are half-open; a trailing group of fewer than four values is ignored.
			for (int at = 0; at + 3 < covers.length; at += 4) {
				if (x >= covers[at] && x < covers[at + 2] && y >= covers[at + 1] && y < covers[at + 3]) {
					return true;
				}
			}
			return false;
		}

		// A single-pointer event for the pointer that went down first.
		private MotionEvent first(MotionEvent event, int action, long time, float x, float y) {
			MotionEvent.PointerProperties[] propertiesList = {new MotionEvent.PointerProperties()};
			MotionEvent.PointerProperties properties = propertiesList[0];
			properties.id = downId;
			properties.toolType = 1;
			MotionEvent.PointerCoords[] coordsList = {new MotionEvent.PointerCoords()};
			MotionEvent.PointerCoords coords = coordsList[0];
			coords.x = x;
			coords.y = y;
			coords.pressure = 1.0F;
			coords.size = 1.0F;
			return MotionEvent.obtain(downAt, time, action, 1, propertiesList, coordsList, event.getMetaState(),
					event.getButtonState(), 1.0F, 1.0F, event.getDeviceId(), 0, event.getSource(), 0);
		}

		// Takes the gesture over: the host view gets the down, a move to the first pointer's
		// place when a second pointer went down, and then this event.
		private boolean take(MotionEvent event) {
			taken = true;
			// The replayed down keeps its original time and place, so the host sees the whole
			// gesture from its start.
			MotionEvent down = first(event, 0, downAt, downX, downY);
			toCanvas(down);
			down.recycle();
			int pointerIndex = event.findPointerIndex(downId);
			// 5 is a second pointer going down; if the first pointer is gone, no move is sent.
			if (event.getActionMasked() == 5 && pointerIndex >= 0) {
				MotionEvent move = first(event, 2, event.getEventTime(), event.getX(pointerIndex),
						event.getY(pointerIndex));
				toCanvas(move);
				move.recycle();
			}
			toCanvas(event);
			return true;
		}

		private void toCanvas(MotionEvent event) {
			View view = Host.view;
			if (view == null) return;
			// Offsetting a copy leaves the event the frame is still dispatching unchanged.
			MotionEvent copy = MotionEvent.obtain(event);
			float dx = getTranslationX() + getLeft() - view.getLeft();
			float dy = getTranslationY() + getTop() - view.getTop();
			copy.offsetLocation(dx, dy);
			view.dispatchTouchEvent(copy);
			copy.recycle();
		}

		@Override public boolean dispatchTouchEvent(MotionEvent event) {
			if (mode.equals("through")) return false;
			// Refusing a down makes Android send this frame nothing more from that gesture.
			if (event.getActionMasked() == 0 && !owner.where()) return false;
			if (event.getActionMasked() == 0) {
				Rect seen = this.seen;
				if (seen != null && !seen.contains((int) event.getX(), (int) event.getY())) return false;
			}
			if (event.getActionMasked() == 0 && covered(event)) return false;
			return super.dispatchTouchEvent(event);
		}

		@Override public void draw(Canvas canvas) {
			NView owner = this.owner;
			Picture picture = owner.picture;
			if (owner.kind == 1 || owner.closed || picture == null) return;
			SurfaceTexture st = picture.st;
			Surface surface = picture.surface;
			int width = getWidth();
			int height = getHeight();
			if (st == null || surface == null || !surface.isValid() || width <= 0 || height <= 0) return;
			// The buffer is resized before locking, so the canvas has the view's current size.
			if (width != picture.w || height != picture.h) {
				st.setDefaultBufferSize(width, height);
			}
			float[] part = owner.drawnPart(height);
			Canvas pictureCanvas;
			try {
				pictureCanvas = surface.lockHardwareCanvas();
			} catch (RuntimeException e) {
				ImagesLog.say("view ", owner.id, ": its picture not drawn: ", String.valueOf(e));
				return;
			}
			try {
				// Clearing keeps the last frame from showing where the children draw nothing.
				pictureCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				super.draw(pictureCanvas);
			} finally {
				picture.w = width;
				picture.h = height;
				picture.drawn(System.nanoTime(), part);
				if (sayNext && owner.partDrawn()) {
					sayNext = false;
					picture.sayAfter = System.nanoTime();
				}
				surface.unlockCanvasAndPost(pictureCanvas);
			}
		}

		@Override public void onDescendantInvalidated(View child, View target) {
			super.onDescendantInvalidated(child, target);
			// Redrawing this frame copies the child's change into the picture.
			invalidate();
		}

		@Override public boolean onInterceptTouchEvent(MotionEvent event) {
			int actionMasked = event.getActionMasked();
			if (actionMasked == 0) {
				downX = event.getX();
				downY = event.getY();
				downId = event.getPointerId(0);
				downAt = event.getEventTime();
				taken = false;
				sideways = false;
				// The down is never intercepted, so the children always receive it.
				return false;
			}
			if (actionMasked == 2) {
				// A vertical drag past the slop is taken, unless it went sideways first.
				if (mode.equals("vertical") && !sideways) {
					float dx = event.getX() - downX;
					float dy = event.getY() - downY;
					if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) return take(event);
					// Once the drag has gone sideways past the slop, it is not taken in this
					// gesture.
					if (Math.abs(dx) > slop) sideways = true;
				}
				return false;
			}
			if (actionMasked == 5 && mode.equals("pinch")) return take(event);
			return false;
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			if (!taken) return false;
			toCanvas(event);
			int actionMasked = event.getActionMasked();
			// Up (1) or cancel (3) ends the takeover.
			if (actionMasked == 1 || actionMasked == 3) taken = false;
			return true;
		}
	}
}
