/*
 * Hosts the app's GL surface and carries platform input, timing and system services across to the
 * native side through Native. A frame is requested through wantFrame or a pacer wake. In ONE mode
 * it is built on the GL thread in onDrawFrame. Otherwise frameOnApp builds it on the logic thread
 * and hands it over through the static FrameMail, and drawOnGl then uploads glyphs, draws, sets a
 * presentation time and measures the swap for performance hints. Keys, touches, back gestures and
 * IME edits become tasks queued with toApp, and each task rechecks Host.activeViewGen (and
 * Host.appImeEpoch for text) when it runs, so input for a replaced view or field is dropped.
 * MBInput mirrors the focused field in an Editable, while CatchInput forwards raw keys and text
 * while the app catches keys.
 */
package dev.invar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.icu.text.BreakIterator;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PerformanceHintManager;
import android.os.Process;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewStructure;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

// The GLSurfaceView the app draws into. In ONE mode the GL thread also runs the
// app; otherwise app frames are built on a separate logic thread and handed to
// the GL thread through mail.
public class MBView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Vsync callbacks that read Choreographer frame timelines, an API 33 feature; postVsync and
	 * wakeAt check the SDK level before calling in here. They give the pacer the preferred
	 * expected presentation time and keep its frame period in step with the display.
	 */
	public static final class Timelines {
		private Timelines() {
		}

		/**
		 * Hands one vsync, with its preferred presentation time, to the pacer; gen is passed
		 * through as the continuity generation that vsyncCame receives.
		 */
		public static void post(final MBView v, final long gen) {
			Choreographer.getInstance().postVsyncCallback(f -> vsync(v, gen, f));
		}

		/**
		 * One vsync for post, also run by TimelineVsync.
		 */
		static void vsync(final MBView v, final long gen, final Choreographer.FrameData f) {
			final long shows = f.getPreferredFrameTimeline().getExpectedPresentationTimeNanos();
			final Choreographer.FrameTimeline[] fts = f.getFrameTimelines();
			// The gap between the first two timelines' presentation times is one display
			// period. With only one timeline, pd is 0 and the period is left alone.
			final long pd = fts.length > 1 ? fts[1].getExpectedPresentationTimeNanos() - fts[0].getExpectedPresentationTimeNanos() : 0;
			// The period is replaced only when it is off by more than a sixteenth. At a stored
			// 16.67 ms, a measured 8.33 ms gives 8.33×16 = 133 > 16.67 and is taken, while
			// 16.9 ms gives 0.23×16 ≈ 3.7 and is ignored.
			if (pd > 0 && Math.abs(pd - v.pacer.framePeriod) * 16 > v.pacer.framePeriod) v.pacer.framePeriod = pd;
			v.pacer.vsyncCame(f.getFrameTimeNanos(), shows, gen);
		}

		public static void postWake(final MBView v, final FramePacer.WakeReq req) {
			Choreographer.getInstance().postVsyncCallback(new Choreographer.VsyncCallback() {
				@Override
				public void onVsync(final Choreographer.FrameData f) {
					// Once the screenshot is taken, wakes stop and the chain of callbacks ends
					// here.
					if (v.shotTaken) return;
					final long now = f.getFrameTimeNanos();
					final long shows = f.getPreferredFrameTimeline().getExpectedPresentationTimeNanos();
					final Choreographer.FrameTimeline[] fts = f.getFrameTimelines();
					final long pd = fts.length > 1 ? fts[1].getExpectedPresentationTimeNanos() - fts[0].getExpectedPresentationTimeNanos() : 0;
					if (pd > 0 && Math.abs(pd - v.pacer.framePeriod) * 16 > v.pacer.framePeriod) v.pacer.framePeriod = pd;
					// A result of 1 from fireWake posts this same callback again for the next
					// vsync. Any other result ends the chain.
					if (v.pacer.fireWake(req, now, shows) == 1) Choreographer.getInstance().postVsyncCallback(this);
				}
			});
		}
	}

	// Editable-backed input connection; each change goes to the app as the whole
	// text with its selection and composing region.
	public static final class MBInput extends BaseInputConnection {
		/**
		 * Nesting depth of IME batch edits. While it is above zero, edited() holds back its
		 * report, and endBatchEdit sends it when the depth returns to 0.
		 */
		private int batch;
		/**
		 * Set once by invalidate and never cleared, so isStale stays true for this connection from
		 * then on.
		 */
		private boolean invalidated;
		/**
		 * viewGen is copied from the view when the connection is made; isStale compares both this
		 * copy and the view's current value with Host.activeViewGen.
		 */
		final int viewGen, sessionEpoch;
		final MBView view;
		final Editable ed;
		/**
		 * The text, selection and composing range last sent to the app, or accepted from it.
		 * edited() sends nothing when all of these are unchanged, and -1 composing bounds mean no
		 * composing region.
		 */
		String saidText = "";
		int saidA, saidB;
		int saidCs = -1, saidCe = -1;

		/**
		 * Clamps the initial selection into the text. For "abc" with a = 5 and b = -1, the
		 * selection becomes 3 and 0. The said state starts equal to the editable, so the first
		 * edited() call reports nothing.
		 */
		public MBInput(final MBView v, final int s, final String t, final int a, final int b) {
			super(v, true);
			view = v;
			sessionEpoch = s;
			viewGen = v.viewGen;
			final String initial = t != null ? t : "";
			ed = Editable.Factory.getInstance().newEditable(initial);
			final int la = Math.max(0, Math.min(a, initial.length()));
			final int lb = Math.max(0, Math.min(b, initial.length()));
			Selection.setSelection(ed, la, lb);
			saidText = initial;
			saidA = la;
			saidB = lb;
		}

		/**
		 * Takes text pushed by the app into the local Editable. It returns false, and changes
		 * nothing, when the connection is stale or the app only echoes what was last said,
		 * including the case where the echo leaves out the composing text. Composing spans are
		 * removed first so the replaced text carries no composing region, which matches saidCs and
		 * saidCe being reset to -1.
		 */
		public boolean acceptAppEdit(final String text, final int a, final int b) {
			if (isStale() || matchesAppState(text, a, b)) return false;
			BaseInputConnection.removeComposingSpans(ed);
			ed.replace(0, ed.length(), text);
			final int len = text.length();
			Selection.setSelection(ed, Math.max(0, Math.min(a, len)), Math.max(0, Math.min(b, len)));
			saidText = text;
			// The said selection is read back from the Editable, so it holds exactly the clamped
			// values Selection kept.
			saidA = Selection.getSelectionStart(ed);
			saidB = Selection.getSelectionEnd(ed);
			saidCs = -1;
			saidCe = -1;
			return true;
		}

		@Override
		public boolean beginBatchEdit() {
			if (isStale()) return false;
			batch++;
			return true;
		}

		@Override
		public boolean commitText(final CharSequence text, final int cursor) {
			if (isStale()) return false;
			if (Host.imeLog()) Host.log("ime: commitText " + text);
			if (text.toString().equals("\n")) {
				finishComposingText();
				final int s = sessionEpoch, g = viewGen;
				// The session and generation are captured now. If the field or view changed before
				// the task runs on the app thread, the key is dropped.
				view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(7, 0); });
				return true;
			}
			// Other text goes into the Editable through the base class. Its edit is wrapped in
			// beginBatchEdit and endBatchEdit, so the endBatchEdit override below reports it to
			// the app.
			return super.commitText(text, cursor);
		}

		/**
		 * Deletes one user-perceived character when there is no selection, or the whole selection
		 * when there is one. With text "a👍b" and the caret at 3, just after the two-unit emoji, a
		 * backward delete moves a to preceding(3) = 1 and removes [1, 3).
		 */
		public void deleteKey(final boolean backward) {
			if (isStale()) return;
			removeComposingSpans(ed);
			int a = Selection.getSelectionStart(ed);
			int b = Selection.getSelectionEnd(ed);
			// The selection may be reversed (anchor after focus), so it is put in order before the
			// range is used.
			if (a > b) { final int t = a; a = b; b = t; }
			if (a == b) {
				final BreakIterator bi = BreakIterator.getCharacterInstance();
				bi.setText(ed.toString());
				if (backward) {
					// At the start (or the end, going forward) nothing is deleted, but edited()
					// still runs so that removing the composing spans is reported.
					if (a == 0) {
						edited();
						return;
					}
					a = bi.preceding(a);
				} else {
					if (b >= ed.length()) {
						edited();
						return;
					}
					b = bi.following(b);
				}
			}
			// Afterwards the caret collapses to where the deleted range began.
			ed.delete(a, b);
			Selection.setSelection(ed, a);
			edited();
		}

		@Override
		public boolean deleteSurroundingText(final int left, final int right) {
			if (isStale()) return false;
			// edited() runs whether or not the base deletion succeeded; when nothing changed, it
			// returns without sending.
			final boolean ok = super.deleteSurroundingText(left, right);
			edited();
			return ok;
		}

		@Override
		public boolean deleteSurroundingTextInCodePoints(final int left, final int right) {
			if (isStale()) return false;
			final boolean ok = super.deleteSurroundingTextInCodePoints(left, right);
			edited();
			return ok;
		}

		// Sends the current text, selection and composing region to the app when
		// any of them changed since last said.
		public void edited() {
			// While a batch is open, the report is deferred to the endBatchEdit that closes it.
			if (isStale() || batch > 0) return;
			final String t = ed.toString();
			final int a = Selection.getSelectionStart(ed);
			final int b = Selection.getSelectionEnd(ed);
			final int cs0 = getComposingSpanStart(ed);
			final int ce0 = getComposingSpanEnd(ed);
			// Composing bounds are put in order. With no composing span both are -1, so cs and ce
			// are both -1.
			final int cs = Math.min(cs0, ce0);
			final int ce = Math.max(cs0, ce0);
			// Skips sending when text, selection and composing range all match the last report, so
			// repeated callbacks from the IME cost nothing.
			if (t.equals(saidText) && a == saidA && b == saidB && cs == saidCs && ce == saidCe) return;
			saidText = t;
			saidA = a;
			saidB = b;
			saidCs = cs;
			saidCe = ce;
			final int session = sessionEpoch;
			final int gen = viewGen;
			// The session records the same text and selection that the app is about to receive.
			Host.imeSession.recordLocalEdit(session, t, a, b);
			// seq counts edits sent. When the task runs on the app thread it stores its seq in
			// Host.imeTaken, even if the epoch check then drops the edit.
			final int seq = ++Host.imeSent;
			if (Host.imeLog()) Host.log("ime: edited " + a + "," + b + " composing " + cs + "," + ce + " (" + t.length() + ")");
			view.toApp(() -> {
				Host.imeTaken = seq;
				if (Host.appImeEpoch == session && Host.activeViewGen == gen) {
					// The composing range is sent before the text and selection, and both calls
					// sit under a single epoch check, so the app never gets one call without the
					// other.
					Native.text(6, "", cs, ce);
					Native.text(5, t, a, b);
				}
			});
			// Echo the post-edit selection to the IME.
			imm().updateSelection(view, a, b, cs, ce);
		}

		@Override
		public boolean endBatchEdit() {
			if (isStale()) return false;
			if (batch > 0) batch--;
			if (batch == 0) edited();
			return batch > 0;
		}

		@Override
		public boolean finishComposingText() {
			if (isStale()) return false;
			if (Host.imeLog()) Host.log("ime: finishComposingText");
			// The base class removes the composing spans; edited() then reports the cleared
			// composing range.
			final boolean ok = super.finishComposingText();
			edited();
			return ok;
		}

		/**
		 * Runs before this connection is replaced. It closes any open batch or composition and
		 * sends the final state, then records the editable's current text and selection in the
		 * session, even when nothing new was sent.
		 */
		public void flushForReconnect(final ImeSession session) {
			if (isStale()) return;
			final int cs = getComposingSpanStart(ed);
			final int ce = getComposingSpanEnd(ed);
			final boolean composing = cs >= 0 && ce > cs;
			if (batch > 0 || composing) {
				if (composing) removeComposingSpans(ed);
				// batch must be zero before edited() runs, or edited() would return without
				// sending.
				batch = 0;
				edited();
			}
			final String t = ed.toString();
			final int a = Selection.getSelectionStart(ed);
			final int b = Selection.getSelectionEnd(ed);
			session.recordLocalEdit(sessionEpoch, t, a, b);
		}

		@Override
		public Editable getEditable() {
			// A stale connection gets a throwaway empty Editable, so base-class operations from an
			// outdated IME never touch ed.
			return isStale() ? Editable.Factory.getInstance().newEditable("") : ed;
		}

		@Override
		public ExtractedText getExtractedText(final ExtractedTextRequest request, final int flags) {
			if (isStale()) return null;
			final ExtractedText extracted = new ExtractedText();
			extracted.text = ed.toString();
			extracted.startOffset = 0;
			extracted.partialStartOffset = -1;
			extracted.partialEndOffset = -1;
			extracted.selectionStart = Selection.getSelectionStart(ed);
			extracted.selectionEnd = Selection.getSelectionEnd(ed);
			extracted.flags = 0;
			return extracted;
		}

		@Override
		public CharSequence getSelectedText(final int flags) {
			return isStale() ? null : super.getSelectedText(flags);
		}

		@Override
		public CharSequence getTextAfterCursor(final int count, final int flags) {
			return isStale() ? "" : super.getTextAfterCursor(count, flags);
		}

		@Override
		public CharSequence getTextBeforeCursor(final int count, final int flags) {
			return isStale() ? "" : super.getTextBeforeCursor(count, flags);
		}

		/**
		 * True while a batch is open or a non-empty composing region exists.
		 */
		public boolean hasOpenBatchOrComposing() {
			if (isStale()) return false;
			final int cs = getComposingSpanStart(ed);
			final int ce = getComposingSpanEnd(ed);
			return batch > 0 || (cs >= 0 && ce > cs);
		}

		public InputMethodManager imm() {
			return (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		/**
		 * Retires the connection for good: the Editable is cleared and the said state is reset to
		 * empty, with no composing region.
		 */
		public void invalidate() {
			invalidated = true;
			batch = 0;
			removeComposingSpans(ed);
			ed.clear();
			saidText = "";
			saidA = 0;
			saidB = 0;
			saidCs = -1;
			saidCe = -1;
		}

		public boolean isStale() {
			// Stale once invalidated, or when this view is no longer Host.view or no longer holds
			// this connection, when either generation differs from Host.activeViewGen, when no
			// field is active, when the app is catching keys, or when the IME session moved on.
			return invalidated || view != Host.view || view.input != this ||
			        view.viewGen != Host.activeViewGen || viewGen != Host.activeViewGen ||
			        !Host.imeSession.mainActive || Host.imeSession.mainCatching ||
			        Host.imeSession.mainSession != sessionEpoch;
		}

		// A caret inside the composing region compares as the text without it.
		public boolean matchesAppState(final String text, final int a, final int b) {
			// The caret-in-composition case is compared with the composing text removed. For
			// saidText "abcd", composing [1, 3) and the caret at 3, base is "ad" with the caret at
			// 1, so an app report of "ad" with selection (1, 1) matches. Selection ends are
			// compared without regard to order.
			final boolean composing = saidCs >= 0 && saidCe > saidCs && saidA == saidB &&
			        saidA >= saidCs && saidA <= saidCe;
			final int start = composing ? saidCs : saidA;
			final int end = composing ? saidCs : saidB;
			final String base = composing ?
			        saidText.substring(0, saidCs) + saidText.substring(saidCe) : saidText;
			return text.equals(base) &&
			        Math.min(a, b) == Math.min(start, end) &&
			        Math.max(a, b) == Math.max(start, end);
		}

		@Override
		public boolean performContextMenuAction(final int id) {
			if (isStale()) return false;
			final int s = sessionEpoch, g = viewGen;
			if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) view.paste();
			else if (id == android.R.id.selectAll) view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(12, 0); });
			else if (id == android.R.id.copy) view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(13, 0); });
			else if (id == android.R.id.cut) view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(14, 0); });
			return true;
		}

		@Override
		public boolean performEditorAction(final int actionCode) {
			if (isStale()) return false;
			finishComposingText();
			final int s = sessionEpoch, g = viewGen;
			view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(7, 0); });
			return true;
		}

		@Override
		public boolean sendKeyEvent(final KeyEvent event) {
			if (isStale()) return false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_PASTE) {
					view.paste();
					return true;
				}
				if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) &&
				        !event.isShiftPressed() && !event.isCtrlPressed() && !event.isAltPressed()) {
					deleteKey(event.getKeyCode() == KeyEvent.KEYCODE_DEL);
					return true;
				}
				final int s = sessionEpoch, g = viewGen;
				// Mapped keys go to the app together with the event's modifiers, as the physical
				// key path does.
				final int key = keyCode(event.getKeyCode());
				if (key != 0) {
					final int mods = Device.keyMods(event);
					view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(key, mods); });
					return true;
				}
				final int cp = event.getUnicodeChar();
				// A printable character is inserted through the base commitText, which skips this
				// class's newline handling. Enter never gets here, because keyCode maps it above.
				if (cp != 0) super.commitText(new String(Character.toChars(cp)), 1);
			}
			return true;
		}

		@Override
		public boolean setComposingRegion(final int start, final int end) {
			if (isStale()) return false;
			// The new composing region is reported through edited().
			final boolean ok = super.setComposingRegion(start, end);
			edited();
			return ok;
		}

		@Override
		public boolean setComposingText(final CharSequence text, final int cursor) {
			if (isStale()) return false;
			if (Host.imeLog()) Host.log("ime: setComposingText " + text);
			// There is no edited() call here; the base class batches the change, and endBatchEdit
			// reports it.
			return super.setComposingText(text, cursor);
		}

		@Override
		public boolean setSelection(final int start, final int end) {
			if (isStale()) return false;
			// Selection moves made by the IME are reported to the app through edited().
			final boolean ok = super.setSelection(start, end);
			edited();
			return ok;
		}
	}

	// Input connection used while the app catches keys: it keeps no text, and
	// committed text and keys go straight to the app.
	public static class CatchInput extends BaseInputConnection {
		/**
		 * Records whether the IME has an open composition, so finishComposingText only tells the
		 * app when there is one to end.
		 */
		volatile boolean composing;
		volatile String composingText = "";
		/**
		 * catcherGen must match Host.imeSession.mainCatcherGen, or the connection counts as stale.
		 */
		final int viewGen, sessionEpoch, catcherGen;
		final MBView view;

		public CatchInput(final MBView v, final int s, final int cgen) {
			// Not a full editor; this connection keeps no text of its own, and the app holds the
			// state.
			super(v, false);
			view = v;
			sessionEpoch = s;
			catcherGen = cgen;
			viewGen = v.viewGen;
		}

		@Override
		public boolean commitText(final CharSequence text, final int cursor) {
			if (isStale()) return false;
			final String s = text.toString();
			if (Host.imeLog()) Host.log("ime: commitText " + s);
			composing = false;
			composingText = "";
			final int session = sessionEpoch, gen = viewGen;
			if (s.equals("\n")) view.toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.key(7, 0); });
			else view.toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.text(0, s, 0, 0); });
			return true;
		}

		@Override
		public boolean deleteSurroundingText(final int left, final int right) {
			if (isStale()) return false;
			// The deletion counts are passed to the app as they are. A request for 0 and 0 sends
			// nothing but still reports success.
			if (left > 0 || right > 0) {
				final int s = sessionEpoch, gen = viewGen;
				view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == gen) Native.text(4, "", left, right); });
			}
			return true;
		}

		@Override
		public boolean finishComposingText() {
			if (isStale()) return false;
			if (Host.imeLog()) Host.log("ime: finishComposingText (composing " + composing + ")");
			// When nothing is composing, no message is sent.
			if (composing) {
				composing = false;
				composingText = "";
				final int s = sessionEpoch, gen = viewGen;
				view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == gen) Native.text(2, "", 0, 0); });
			}
			return true;
		}

		@Override
		public CharSequence getSelectedText(final int flags) { return null; }

		@Override
		public CharSequence getTextAfterCursor(final int count, final int flags) { return ""; }

		@Override
		public CharSequence getTextBeforeCursor(final int count, final int flags) { return ""; }

		/**
		 * Unlike MBInput this has no invalidated flag; invalidateInputConnections clears
		 * view.catchInput, which makes the identity check fail. It also stays current only while
		 * the app is catching keys under the same catcher generation.
		 */
		public boolean isStale() {
			return view != Host.view || view.catchInput != this || view.viewGen != Host.activeViewGen ||
			        viewGen != Host.activeViewGen ||
			        !Host.imeSession.mainActive || !Host.imeSession.mainCatching ||
			        Host.imeSession.mainSession != sessionEpoch ||
			        Host.imeSession.mainCatcherGen != catcherGen;
		}

		@Override
		public boolean performContextMenuAction(final int id) {
			if (isStale()) return false;
			// Paste is handled in the view before any other check.
			if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
				view.paste();
				return true;
			}
			if (Host.imeSession.mainCatching) return false;
			final int s = sessionEpoch, g = viewGen;
			if (id == android.R.id.selectAll) view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(12, 0); });
			else if (id == android.R.id.copy) view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(13, 0); });
			else if (id == android.R.id.cut) view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(14, 0); });
			return true;
		}

		@Override
		public boolean performEditorAction(final int actionCode) {
			if (isStale()) return false;
			finishComposingText();
			final int s = sessionEpoch, g = viewGen;
			view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(7, 0); });
			return true;
		}

		@Override
		public boolean sendKeyEvent(final KeyEvent event) {
			if (isStale()) return false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (Host.imeSession.mainCatching) {
					view.catchKey(event, false);
					return true;
				}
				if (event.getKeyCode() == KeyEvent.KEYCODE_PASTE) {
					view.paste();
					return true;
				}
				final int session = sessionEpoch, gen = viewGen;
				int key = keyCode(event.getKeyCode());
				if (key == 0) key = shortcutKey(event);
				if (key != 0) {
					final int k = key, m = Device.keyMods(event);
					view.toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.key(k, m); });
					return true;
				}
				final int cp = event.getUnicodeChar();
				if (cp != 0) {
					final String s = new String(Character.toChars(cp));
					view.toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.text(0, s, 0, 0); });
				}
			}
			return true;
		}

		@Override
		public boolean setComposingText(final CharSequence text, final int cursor) {
			if (isStale()) return false;
			final String s = text.toString();
			if (Host.imeLog()) Host.log("ime: setComposingText " + s);
			composingText = s;
			composing = s.length() > 0;
			final int session = sessionEpoch, gen = viewGen;
			view.toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.text(1, s, s.length(), 0); });
			return true;
		}

		@Override
		public boolean setSelection(final int start, final int end) {
			if (isStale()) return false;
			final int s = sessionEpoch, gen = viewGen;
			view.toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == gen) Native.text(3, "", start, end); });
			return true;
		}
	}

	/**
	 * Puts the platform performance hint session behind FramePacer.AdpfSession, so the pacing code
	 * reports work durations and targets through that interface only.
	 */
	public static final class HintsAdapter implements FramePacer.AdpfSession {
		private final PerformanceHintManager.Session session;

		public HintsAdapter(final PerformanceHintManager.Session s) {
			session = s;
		}

		@Override
		public void reportActualWorkDuration(final long n) {
			session.reportActualWorkDuration(n);
		}

		@Override
		public void updateTargetWorkDuration(final long n) {
			session.updateTargetWorkDuration(n);
		}
	}

	/**
	 * One drain on the GL thread runs at most 2 uploads and spends about 2 ms. Whatever is left
	 * waits for the next vsync.
	 */
	private static final int IMAGE_UPLOAD_MAX_PER_FRAME = 2;
	private static final long IMAGE_UPLOAD_BUDGET_NS = 2_000_000;

	static final int TEXT_MENU_OWN = 1835139073;

	// True when the GL thread also runs the app (screenshots, or MBUI_DL set).
	static boolean ONE;
	/**
	 * The logic thread's handler, or null in ONE mode. onApp and postToApp then fall back to the
	 * GL queue.
	 */
	private static Handler logic;
	private static HandlerThread logicThread;
	/**
	 * Set on the logic thread once it runs. It stays 0 until then, and wakeHints skips the hint
	 * setup while it is 0.
	 */
	private static int logicTid;
	/**
	 * Native.start is called only once per process, by the first surface created.
	 */
	private static boolean started;
	// Counts GL contexts set up; a view whose mine lags it must set its own up again.
	private static int setUp;

	/**
	 * ONE and the logic thread are settled once per process, by the first view constructed.
	 */
	private static boolean decided;

	/**
	 * Shared by all views. In two-thread mode, enqueueImageUpload fills it from any thread, and
	 * only the GL thread drains it.
	 */
	private static final ImageUploadQueue imageUploads = new ImageUploadQueue();

	/**
	 * Ensures at most one glUploadsDue event sits on the GL queue at a time.
	 */
	private final AtomicBoolean uploadDrainScheduled = new AtomicBoolean();

	/**
	 * True between surface creation or change and surfaceDestroyed. glSync, trims and hint thread
	 * sets depend on it.
	 */
	private volatile boolean glAlive;

	/**
	 * Ensures at most one upload frame callback is posted on the main thread's Choreographer at a
	 * time.
	 */
	private final AtomicBoolean uploadVsyncScheduled = new AtomicBoolean();

	private final Choreographer.FrameCallback uploadVsync = this::onUploadVsync;

	/**
	 * Merges bursts of settling or picture activity into a single recheckRate task on the app
	 * thread.
	 */
	private final AtomicBoolean liftPending = new AtomicBoolean();

	/**
	 * The pacer calls back into this view to build frames, wait for vsync and set the surface's
	 * frame rate.
	 */
	private final FramePacer pacer = new FramePacer(new PacerFrameSource(this));

	/**
	 * Ensures at most one frameOnApp is posted. It is cleared when that build begins, so a request
	 * made during the build posts the next one.
	 */
	private final AtomicBoolean making = new AtomicBoolean();

	/**
	 * Set while a settle redraw is scheduled on the main thread, so scheduleAdaptiveSettle posts
	 * only once.
	 */
	private final AtomicBoolean settleScheduled = new AtomicBoolean();

	private final Choreographer.FrameCallback settleVsync = this::onSettleVsync;

	/**
	 * GL work time of the last measured swap, in ns. frameOnApp reads it and resets it to 0, so
	 * each swap counts toward one build's report.
	 */
	private final AtomicLong glWorked = new AtomicLong();

	/**
	 * Queued on the GL thread after each draw. GLSurfaceView runs queued events in the next loop,
	 * after this draw's buffer swap, so finishSwap can measure the swap.
	 */
	private final Runnable afterSwap = this::finishSwap;

	private final FramePacer.AdpfState adpf = new FramePacer.AdpfState();

	/**
	 * Rereads the frame period and top rate whenever a display changes. It is registered on attach
	 * and removed on detach.
	 */
	private final DisplayManager.DisplayListener displays = new DisplayManager.DisplayListener() {
		@Override public void onDisplayAdded(final int id) { }
		@Override public void onDisplayChanged(final int id) { readFramePeriod(); }
		@Override public void onDisplayRemoved(final int id) { }
	};

	/**
	 * Back gestures waiting for a frame, each stored as {nanoTime, kind, x, y, id}. The list is
	 * guarded by locking the deque itself and is drained in arrival order by takeBacks.
	 */
	private final ArrayDeque<double[]> backs = new ArrayDeque<>();

	private final TouchMoves touchMoves = new TouchMoves();

	/**
	 * Pixels per dp. Touch points, surface size and the text-menu rectangle are converted with it.
	 */
	final float density;

	/**
	 * The last Native.adaptiveSettling() result after a draw. Pause, trim and surface loss clear
	 * it.
	 */
	volatile boolean glSettling;

	// -1 while no frame is being built.
	volatile double buildingFor = -1;

	// The worker publishes one of these; the render thread adopts it next.
	private static final FrameMail<MBText.Placed> mail = new FrameMail<>(new FrameMail.Frames<MBText.Placed>() {
		// These callbacks let the mail count frames, drop native work, release dropped glyph
		// batches and report failures, without depending on this view.
		@Override public int built() { return Latency.frameBuilt(); }
		@Override public void dropPending() { Native.dropPending(); }
		@Override public void dropped(final List<MBText.Placed> gs) {
			for (final MBText.Placed g : gs) g.release();
		}
		@Override public void failed(final RuntimeException e) {
			Host.log("gl: " + e);
			Log.e("mbui", "gl task", e);
		}
		@Override public String frameName() { return MBText.takeFrameName(); }
		@Override public void merged(final int n, final int d) { Latency.merged(n, d); }
		@Override public boolean publish() { return Native.publish(); }
		@Override public boolean take(final boolean v) { return Native.take(v); }
	});

	private A11y a11y;

	/**
	 * The value passed to mail.awaitFresh at the next draw, reset to 0 after each wait. It is
	 * raised to 100 after a context rebuild or surface change, and set to 1000 after surface
	 * creation.
	 */
	private int fresh;

	/**
	 * Set when GL resources should be trimmed and no context could be used right away. The next
	 * surface change or draw that has a context does the trim.
	 */
	private volatile boolean trimPending;

	/**
	 * The setUp count when this view last set up its native GL state. drawOnGl and onDrawFrame
	 * rebuild that state when the two differ.
	 */
	private int mine;

	/**
	 * Logs slow paced frames at most once every 5 s.
	 */
	private long lastPacedWallLogNs;

	/**
	 * Set by framesPaced during a build and reset to 0 before each build, then handed to the pacer
	 * with the frame's result.
	 */
	private float pacedRate;

	/**
	 * swapPending and the swap fields below are a snapshot of the last draw. finishSwap turns it
	 * into a timing that includes the swap; if the next draw comes first, it is turned into a
	 * draw-only timing.
	 */
	private boolean swapPending;

	private long swapD0;

	private long swapEnd;

	private long swapCpu0;

	private long swapCpuEnd;

	private boolean swapPaced;

	private int swapDropped;

	private int swapCtx;

	private boolean swapHadApp;

	/**
	 * Screenshot state: the simulated clock in ms, the number of frames built and whether the shot
	 * frame was reached. Once taken, frame requests and wakes stop.
	 */
	private double shotClock;

	private int shotFrames;

	private volatile boolean shotTaken;

	ActionMode textMenu;

	/**
	 * Bit flags for the text menu, as ViewHandlers reads them: 1 cut, 2 copy, 4 paste, 8 select
	 * all and 0x40 the items in textMenuOwn.
	 */
	int textMenuCan;

	/**
	 * The field epoch the open text menu belongs to; 0 when no menu is open. Menu actions are
	 * checked against it.
	 */
	int textMenuEpoch;

	final Rect textMenuRect = new Rect();

	String[] textMenuOwn = new String[0];

	/**
	 * At most one of input and catchInput is set at a time. onCreateInputConnection sets one and
	 * clears the other.
	 */
	MBInput input;

	CatchInput catchInput;

	/**
	 * Maps each held Android key code to the app code sent on its key-down, so the key-up reports
	 * the same translated code. Whatever is still held is released when focus is lost.
	 */
	private final HashMap<Integer, Integer> heldKeys = new HashMap<>();

	/**
	 * Run once on the main thread after the first swap of an app-built frame.
	 */
	private volatile Runnable onFirstFrame;

	private boolean firstAppFrameSwapped;

	private volatile boolean paused;

	/**
	 * Time of the last measured swap and of the last upload drain. glUploadsDue uses both to
	 * decide whether to defer uploads.
	 */
	private long lastSwapNs;

	/**
	 * In ONE mode, forces the next onDrawFrame to build a full frame after surface creation or a
	 * size change.
	 */
	private volatile boolean systemFrameNeeded;

	private long lastUploadNs;

	/**
	 * Time of the last picture-only activity, written by notePictureActivity.
	 */
	volatile long lastPictureRedrawNs;

	/**
	 * The GL thread's tid, recorded when the surface is created. wakeHints includes it in the hint
	 * session.
	 */
	private volatile int lastGlTid;

	private volatile FramePacer.GlTiming lastGlTiming;

	/**
	 * Hint session state: the tids it covers, the platform session and its adapter for FramePacer.
	 * hintsFor replaces all three together and closeHints clears them.
	 */
	private int[] hintTids;
	private PerformanceHintManager.Session hints;
	private FramePacer.AdpfSession hintSession;
	private volatile long lastSettleNs;

	/**
	 * Compared with Host.activeViewGen by every queued input task. Key, paste and catch paths
	 * treat 0 as no generation and send nothing.
	 */
	volatile int viewGen;

	public MBView(final Context c) {
		super(c);
		density = c.getResources().getDisplayMetrics().density;
		// Screenshot runs and the MBUI_DL environment variable select single-thread mode. Every
		// other case starts the logic thread at urgent display priority.
		if (!decided) {
			decided = true;
			ONE = Host.shotAt >= 0 || System.getenv("MBUI_DL") != null;
			if (!ONE) {
				logicThread = new HandlerThread("mbui-logic", Process.THREAD_PRIORITY_URGENT_DISPLAY);
				logicThread.start();
				logic = new Handler(logicThread.getLooper());
				// Records the logic thread's id for performance hints.
				logic.post(() -> logicTid = Process.myTid());
			}
		}
		// Requests a GLES 3 context with RGBA8888 and no depth or stencil, on a translucent
		// surface placed above the window.
		setEGLContextClientVersion(3);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		// Keeps the EGL context across pause where the device allows it. mine then still equals
		// setUp, and native GL state is not rebuilt.
		setPreserveEGLContextOnPause(true);
		setRenderer(this);
		// Frames are drawn only on requestRender; the pacer and the mail decide when.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	private long adpfTargetNow() {
		return adpf.targetNanos(pacer.framePeriod, pacer.topRate, pacer.isPacedActive(), pacer.touching, pacer.rateSaid());
	}

	/**
	 * Skipped while paused. When adpf starts a touch boost, the hint session is woken and the
	 * current time counts as a frame worked.
	 */
	private void boostOnTouch(final boolean down) {
		if (paused) return;
		final long now = System.nanoTime();
		if (adpf.beginTouchBoost(down, now, pacer.framePeriod, pacer.topRate)) {
			wakeHints();
			adpf.lastFrameWorkedNs = now;
		}
	}

	final boolean clipHasText() {
		final ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// True when the clipboard holds any primary clip; this decides whether the text menu
		// offers paste.
		return cm != null && cm.hasPrimaryClip();
	}

	private void closeHints() {
		// Hint sessions exist only from API 31. Below that only the references and the adpf state
		// are cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hints != null) {
			hints.close();
			hints = null;
		}
		hintSession = null;
		hintTids = null;
		adpf.reset();
	}

	/**
	 * Called on the GL thread after its native state is set up. The logic thread resets text state
	 * and, for a fresh context, marks images untold and reloads them. It then confirms the
	 * continuity token with the mail and asks for a full app frame.
	 */
	private void contextMade(final boolean fresh) {
		final long continuity = mail.contextMade();
		logic.post(() -> {
			MBText.reset();
			if (fresh) {
				Native.imagesUntold(); // the new context owns nothing yet
				Images.reload();
			}
			mail.contextTold(continuity);
			pacer.appWanted.set(true);
			wantFrame();
		});
	}

	private void drainImageUploads() {
		if (imageUploads.isEmpty()) return;
		// Runs uploads within the per-frame limits. If any remain, the next vsync gets another
		// pass.
		final boolean left = imageUploads.drainBudget(IMAGE_UPLOAD_BUDGET_NS, IMAGE_UPLOAD_MAX_PER_FRAME,
				System::nanoTime, MBView::logGlTaskError);
		lastUploadNs = System.nanoTime();
		if (left) scheduleImageUploadNextVsync();
	}

	private static boolean glCurrent() {
		return EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT;
	}

	private void drawOnGl() {
		// finishSwap did not run after the last draw, so its timing is recorded now as draw-only
		// (swapMeasured false). This happens only if the context is the same one and the view is
		// not paused.
		if (swapPending) {
			swapPending = false;
			if (swapHadApp) notifyFirstFrame();
			if (!paused && mine == swapCtx)
				recordGlTiming(FramePacer.measureGl(swapD0, swapEnd, swapEnd,
						FramePacer.cpuDeltaNanos(swapCpu0, swapCpuEnd), swapPaced, false), swapDropped);
		}
		// setUp has moved past this view's count, so its native GL state is rebuilt on the current
		// context. The logic thread is then told, so text and images are set up again.
		if (mine != setUp) {
			Native.surfaceCreated();
			trimPending = false;
			Native.resize(getWidth(), getHeight());
			mine = ++setUp;
			contextMade(true);
			fresh = Math.max(fresh, 100);
		}
		else if (glAlive && trimPending) {
			trimPending = false;
			Native.trim();
		}
		// fresh is used for one wait only, then cleared.
		mail.awaitFresh(fresh);
		fresh = 0;
		final long drawStart = System.nanoTime();
		final long cpuStart = Debug.threadCpuTimeNanos();
		boolean paced = pacer.isPacedActive();
		final FrameMail.Taken t = mail.take();
		// A taken frame or a redraw carries its own paced flag; otherwise the pacer's current
		// state is used.
		if (t.took || t.redraw) paced = t.paced;
		// GL tasks queued up to this frame's sequence run before it is drawn.
		if (t.took) mail.runTasks(t.seq);
		NativeViews.latch();
		// A new frame uploads its glyphs and draws. Otherwise the last frame is redrawn with any
		// glyphs published on their own.
		if (t.took) {
			MBText.upload(t.glyphs);
			Native.draw();
		} else {
			MBText.upload(mail.takeGlyphs());
			Native.redraw();
		}
		final boolean settling = Native.adaptiveSettling();
		glSettling = settling;
		// While settling and paced, one recheckRate is posted to the app thread. liftPending
		// merges repeats until that task runs.
		if (settling && pacer.isPacedActive() && liftPending.compareAndSet(false, true))
			postToApp(() -> {
				liftPending.set(false);
				pacer.recheckRate();
			});
		if (settling) {
			// Only new app frames move lastSettleNs; onSettleVsync uses it to space settle redraws
			// at least 15 ms apart.
			if (t.took) lastSettleNs = System.nanoTime();
			scheduleAdaptiveSettle();
		}
		// Retire tasks run only after the frame that needed their resources has been drawn.
		mail.runAll(t.retire);
		showAt(t.shows);
		if (t.ref != null) MBText.frameDrawn(t.ref);
		Latency.frameEnds(t.lat);
		// Tasks queued while this frame was drawn also run now, without waiting for the next
		// frame.
		mail.runTasks(mail.pendingSeqNow());
		// The draw's wall and CPU times are kept so that finishSwap, queued next, can measure the
		// swap. swapCtx ties them to this context.
		swapD0 = drawStart;
		swapEnd = System.nanoTime();
		swapCpu0 = cpuStart;
		swapCpuEnd = Debug.threadCpuTimeNanos();
		swapPaced = paced;
		swapDropped = mail.takeDropped();
		swapCtx = mine;
		swapHadApp = t.took;
		swapPending = true;
		queueEvent(afterSwap);
	}

	/**
	 * Runs on the GL thread when its surface is created. The hint session covers the GL thread
	 * alone in ONE mode, or the logic and GL threads otherwise; logicTid is read on the logic
	 * thread, where it was set.
	 */
	private void drawingThread() {
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		} catch (final RuntimeException e) {
			Host.log("drawing thread: priority: " + e);
		}
		final int tid = Process.myTid();
		lastGlTid = tid;
		if (ONE) hintsFor(new int[]{ tid }, adpfTargetNow());
		else logic.post(() -> hintsFor(new int[]{ logicTid, tid }, adpfTargetNow()));
	}

	public static void enqueueImageUpload(final Runnable task) {
		final MBView v = Host.view;
		// In ONE mode the upload is queued straight onto the GL thread, with no budget. Without a
		// view it is dropped.
		if (ONE) {
			if (v != null) v.queueEvent(task);
			return;
		}
		imageUploads.enqueue(task);
		if (v != null) v.requestUploadDrain();
	}

	/**
	 * Runs on the GL thread after the swap. It returns early when drawOnGl already used the
	 * snapshot, and records timing only for the same current context while not paused.
	 */
	private void finishSwap() {
		if (!swapPending) return;
		swapPending = false;
		if (swapHadApp) notifyFirstFrame();
		if (paused || mine != swapCtx || !glCurrent()) return;
		final long swapReturn = System.nanoTime();
		final long cpuSwapEnd = Debug.threadCpuTimeNanos();
		recordGlTiming(FramePacer.measureGl(swapD0, swapEnd, swapReturn,
				FramePacer.cpuDeltaNanos(swapCpu0, cpuSwapEnd), swapPaced, true), swapDropped);
		lastSwapNs = swapReturn;
		// Uploads are drained after the swap, so they add nothing to the frame just shown.
		drainImageUploads();
	}

	// Builds one app frame on the logic thread and hands it to the GL thread.
	private void frameOnApp() {
		// Cleared first, so a makeFrame call during this build posts the next build.
		making.set(false);
		if (Host.view != this || paused) return;
		final FramePacer.Taken t = pacer.takeRender();
		final boolean app = t.app;
		final boolean picture = t.pictured;
		if (!app && !picture) return;
		Latency.frameBegins();
		final int imeBottom = Host.imeBottom;
		final float w = getWidth() / density;
		// The app is laid out above the keyboard, with a height of at least 1 px. A 2400 px
		// surface with a 900 px keyboard at density 3 gives 500 dp.
		final float h = Math.max(1, getHeight() - imeBottom) / density;
		final long[] at = t.vsyncAt;
		// Only pictures changed, so no app frame is built. The GL thread is asked to redraw, and
		// requestRender is called only when the mail accepts the redraw for that vsync.
		if (picture && !app) {
			final boolean paced = pacer.isPacedActive();
			notePictureActivity();
			pacer.recheckRate();
			if (mail.redrawAsked(at[1], paced || t.picturedPaced)) requestRender();
			NativeViews.framed(false);
			pacer.redrawn();
			return;
		}
		final long wallstart = System.nanoTime();
		final FramePacer.Begun b = pacer.begin(at, wallstart, t.external, t.continuityGen);
		final long now = b.vsync;
		// Back gestures stamped before the frame's vsync (or before the wall start when there is
		// none) are applied before the build. backed reports later ones still waiting.
		final boolean backed = takeBacks(now != 0 ? now : wallstart);
		pacer.clearWake();
		// buildingFor is set only during Native.frame, so framesPaced works only inside a build.
		buildingFor = b.now;
		pacedRate = 0;
		final boolean upped = Native.frame(w, h, density, b.now, b.late);
		buildingFor = -1;
		MBText.flushAhead();
		StreamLayer.frameEnded();
		final boolean paced = pacer.isPacedActive();
		final boolean rated = pacer.applyRate(upped, backed, b.following, pacedRate, b.externalDemand);
		// The frame is handed over as paced when pacing is active, a rate was just applied, or the
		// picture request asked for it.
		handOver(b.shows, paced || rated || t.picturedPaced);
		pacer.scheduleNext(upped || backed);
		NativeViews.framed(upped || backed);
		// The logic thread's build time is reported together with the GL time of the last swap,
		// which is consumed here.
		frameWorked(System.nanoTime() - wallstart, glWorked.getAndSet(0));
		// The keyboard moved while this frame was built: build another at once.
		if (Host.imeBottom != imeBottom && Host.view == this && !paused) {
			pacer.wantImmediateFrame();
			makeFrame();
		}
	}

	private void frameWorked(final long workNs, final long glWorkNs) {
		adpf.frameWorked(workNs, glWorkNs, System.nanoTime(), pacer.framePeriod, pacer.topRate, pacer.isPacedActive(),
				pacer.touching, pacer.rateSaid(), hintSession);
	}

	// Waits up to two seconds for the GL thread to take the pending frame and uploads.
	public static boolean glSync() {
		final MBView view = Host.view;
		// Returns false at once when there is no view, no live surface, or the view is paused.
		if (view == null || !view.glAlive || view.paused) return false;
		final Object lock = new Object();
		// done, abandoned
		final boolean[] state = { false, false };
		view.queueEvent(() -> {
			synchronized (lock) {
				// An event that runs after the caller gave up does nothing.
				if (state[1]) return;
				// With no current context, nothing can be uploaded, so the sync counts as done
				// with no work.
				if (!glCurrent()) {
					state[0] = true;
					lock.notify();
					return;
				}
				final FrameMail.Taken t = mail.takeForSync();
				if (t.took) {
					Latency.frameEnds(t.lat);
					mail.runTasks(t.seq);
					MBText.upload(t.glyphs);
				}
				imageUploads.drainAll(MBView::logGlTaskError);
				Native.glSync();
				state[0] = true;
				lock.notify();
			}
			// Reached only after a completed sync; it schedules a draw of the state just uploaded.
			view.requestRender();
		});
		synchronized (lock) {
			final long deadline = System.nanoTime() + 2_000_000_000L;
			// The remaining time is recomputed after every wake. A spurious wake at 1.5 s leaves a
			// 500 ms wait, so the total wait stays about 2 s.
			for (long ms = 2000; !state[0] && ms > 0; ms = (deadline - System.nanoTime()) / 1_000_000) {
				try {
					lock.wait(ms);
				} catch (final InterruptedException e) {
					// An interrupt ends the wait early, and the sync counts as not done.
					break;
				}
			}
			final boolean done = state[0];
			// Marked abandoned under the lock. The GL event has either already finished or will
			// see the mark and skip its work.
			if (!done) state[1] = true;
			return done;
		}
	}

	private static void glTasksDue() {
		// Tasks run only when the calling thread has a current GL context; otherwise the next draw
		// runs them.
		if (!glCurrent()) return;
		mail.runTasks(mail.pendingSeqNow());
	}

	private void glUploadsDue() {
		uploadDrainScheduled.set(false);
		// Uploads wait while a frame is pending in the mail, because that draw's swap drains them
		// afterwards.
		if (paused || !glCurrent() || imageUploads.isEmpty() || mail.pending()) return;
		// Uploads too close to the last swap or the last upload are moved to the next vsync.
		if (ImageUploadQueue.shouldDeferPreDraw(System.nanoTime(), lastSwapNs, lastUploadNs, false)) {
			scheduleImageUploadNextVsync();
			return;
		}
		drainImageUploads();
	}

	public static void glyphsOnly() {
		// In ONE mode glyphs are flushed on the spot. Otherwise they are published through the
		// mail, and a render is asked for only if it accepts them.
		if (ONE) {
			MBText.flush();
			return;
		}
		final GLSurfaceView view = Host.view;
		if (mail.glyphsOnly(MBText.placed) && view != null) view.requestRender();
	}

	private void handOver(final long shows, final boolean paced) {
		if (mail.handOver(shows, MBText.placed, paced)) requestRender();
	}

	private boolean hintsFor(final int[] tids, final long target) {
		// Nothing changes below API 31, or when the same thread set already has a session.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || Arrays.equals(tids, hintTids)) return false;
		if (hints != null) hints.close();
		hints = null;
		hintSession = null;
		// hintTids is stored before the session is made, so a failed creation is not retried for
		// the same set of threads.
		hintTids = tids;
		final PerformanceHintManager phm = getContext().getSystemService(PerformanceHintManager.class);
		try {
			hints = phm == null ? null : phm.createHintSession(tids, target);
		} catch (final RuntimeException e) {
			Host.log("drawing thread: hints: " + e);
		}
		final HintsAdapter adapter = hints != null ? new HintsAdapter(hints) : null;
		hintSession = adapter;
		return adpf.onSessionCreated(target, adapter);
	}

	// Android key code to the app's key code, 0 for none.
	public static int keyCode(final int code) {
		// Enter maps to 7, the same code used for committed newlines and editor actions.
		switch (code) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			return 7;
		case KeyEvent.KEYCODE_DEL:
			return 1;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			return 2;
		case KeyEvent.KEYCODE_MOVE_HOME:
			return 8;
		case KeyEvent.KEYCODE_MOVE_END:
			return 9;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 5;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 6;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 4;
		default:
			return 0;
		}
	}

	static void logGlTaskError(final RuntimeException e) {
		Host.log("gl: " + e);
		Log.e("mbui", "gl task", e);
	}

	final void makeFrame() {
		// In ONE mode the GL thread builds the frame itself. Otherwise at most one build is posted
		// to the logic thread.
		if (ONE) {
			requestRender();
			return;
		}
		if (making.compareAndSet(false, true)) logic.post(this::frameOnApp);
	}

	private void notePictureActivity() {
		// The time is stored, and while pacing is active one recheckRate is posted, as drawOnGl
		// does while settling.
		lastPictureRedrawNs = System.nanoTime();
		if (pacer.isPacedActive() && liftPending.compareAndSet(false, true))
			postToApp(() -> {
				liftPending.set(false);
				pacer.recheckRate();
			});
	}

	private void notifyFirstFrame() {
		// Runs on the GL thread. The callback is taken and cleared, then posted to the main thread
		// only once per view.
		if (firstAppFrameSwapped) return;
		firstAppFrameSwapped = true;
		final Runnable done = onFirstFrame;
		onFirstFrame = null;
		if (done != null) Host.main.post(done);
	}

	public static void onApp(final Runnable task) {
		// Goes to the logic thread when there is one, otherwise to Host.view's GL queue. With
		// neither, the task is dropped.
		final Handler handler = logic;
		if (handler != null) {
			handler.post(task);
			return;
		}
		final GLSurfaceView view = Host.view;
		if (view != null) view.queueEvent(task);
	}

	/**
	 * Runs on the main thread. Settle redraws are at least 15 ms apart: a vsync 8.3 ms after the
	 * last one at 120 Hz re-posts itself and keeps settleScheduled set.
	 */
	void onSettleVsync(final long frameTimeNanos) {
		if (!paused && Host.view == this && Native.adaptiveSettling()) {
			if (frameTimeNanos - lastSettleNs < 15_000_000L) {
				Choreographer.getInstance().postFrameCallback(settleVsync);
				return;
			}
			settleScheduled.set(false);
			lastSettleNs = frameTimeNanos;
			requestRender();
			return;
		}
		// Settling ended, the view paused or the view was replaced, so the schedule is released
		// with no render.
		settleScheduled.set(false);
	}

	void onUploadVsync(final long frameTimeNanos) {
		uploadVsyncScheduled.set(false);
		// An upload drain is queued only if uploads remain and this view is still current.
		if (!paused && Host.view == this && !imageUploads.isEmpty()) requestUploadDrain();
	}

	final void postToApp(final Runnable task) {
		// Instance version of onApp: in ONE mode, or before the logic handler exists, the task
		// goes on this view's own GL queue.
		if (!ONE) {
			final Handler handler = logic;
			if (handler != null) {
				handler.post(task);
				return;
			}
		}
		queueEvent(task);
	}

	final void postVsync(final long gen) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Timelines.post(this, gen);
			return;
		}
		// Below API 33 there are no timelines, so the presentation time passed on is 0.
		Choreographer.getInstance().postFrameCallback(nanos -> pacer.vsyncCame(nanos, 0, gen));
	}

	private void readFramePeriod() {
		final Display display = getDisplay();
		// For example, 60 Hz gives a period of 16,666,666 ns.
		if (display != null && display.getRefreshRate() > 1) pacer.framePeriod = (long)(1e9 / display.getRefreshRate());
		if (display == null) return;
		final Display.Mode mode = display.getMode();
		float top = 0;
		// The fastest rate this resolution supports.
		for (final Display.Mode m : display.getSupportedModes()) {
			if (m.getPhysicalWidth() == mode.getPhysicalWidth() && m.getPhysicalHeight() == mode.getPhysicalHeight())
				top = Math.max(top, m.getRefreshRate());
		}
		pacer.topRate = top;
	}

	private void recordGlTiming(final FramePacer.GlTiming timing, final int dropped) {
		lastGlTiming = timing;
		glWorked.set(timing.workNs);
		glDrawn(timing.workNs / 1e6, timing.rawWallNs / 1e6, timing.paced, timing.swapMeasured, dropped);
		// Paced frames with a raw wall time of at least 24 ms are logged, at most once every 5 s.
		if (timing.paced && timing.rawWallNs >= 24_000_000L) {
			final long now = System.nanoTime();
			final long last = lastPacedWallLogNs;
			if (last == 0 || now - last >= 5_000_000_000L) {
				lastPacedWallLogNs = now;
				Host.log(String.format(Locale.US, "gl paced: work=%.1fms raw_wall=%.1fms swap=%s",
						timing.workNs / 1e6, timing.rawWallNs / 1e6, timing.swapMeasured ? "yes" : "draw_only"));
			}
		}
	}

	private void releaseHeldKeys() {
		if (heldKeys.isEmpty()) return;
		// The held keys are cleared before the key-ups are sent with no modifiers, so each held
		// key is released once.
		final ArrayList<Integer> codes = new ArrayList<>(heldKeys.values());
		heldKeys.clear();
		for (final Integer code : codes) tellKeyUpCode(code, 0);
	}

	private void requestUploadDrain() {
		// Ignored while paused. Only one glUploadsDue is queued until it runs.
		if (!paused && uploadDrainScheduled.compareAndSet(false, true)) queueEvent(this::glUploadsDue);
	}

	private void scheduleAdaptiveSettle() {
		if (!paused && settleScheduled.compareAndSet(false, true))
			Host.main.post(() -> {
				if (!paused && Host.view == this) {
					Choreographer.getInstance().postFrameCallback(settleVsync);
					return;
				}
				settleScheduled.set(false);
			});
	}

	private void scheduleImageUploadNextVsync() {
		if (!paused && Host.view == this && uploadVsyncScheduled.compareAndSet(false, true))
			Host.main.post(() -> {
				if (!paused && Host.view == this && !imageUploads.isEmpty()) {
					Choreographer.getInstance().postFrameCallback(uploadVsync);
					return;
				}
				uploadVsyncScheduled.set(false);
			});
	}

	// Ctrl or Meta with a letter or digit; Ctrl+A, Ctrl+C and Ctrl+X are select all,
	// copy and cut.
	public static int shortcutKey(final KeyEvent event) {
		// Letters become their lowercase ASCII value and digits their ASCII digit. Ctrl+S gives
		// 's' (115) + 1000 = 1115. Meta+A also gives 1097, because only Ctrl turns A, C and X into
		// 12, 13 and 14.
		if (!event.isCtrlPressed() && !event.isMetaPressed()) return 0;
		int code = event.getKeyCode();
		if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) code += 'a' - KeyEvent.KEYCODE_A;
		else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) code += '0' - KeyEvent.KEYCODE_0;
		else return 0;
		if (event.isCtrlPressed()) {
			if (code == 'a') return 12;
			if (code == 'c') return 13;
			if (code == 'x') return 14;
		}
		return code + 1000;
	}

	// Screenshot mode: the clock steps one 60 Hz frame at a time until it reaches shotAt.
	private void shotFrame(final float w, final float h) {
		final double clock = shotClock;
		// Every queued back gesture is applied, whatever its time stamp.
		takeBacks(Long.MAX_VALUE);
		Native.frame(w, h, density, clock, 0.0);
		MBText.flushAhead();
		NativeViews.framed(false);
		Script.frameDrawn();
		if (shotTaken) return;
		final int n = ++shotFrames;
		if (n % 30 == 0) Host.log("shot: frame " + n + " at " + clock);
		// While Native.awaiting() is positive, the clock is not advanced.
		if (Native.awaiting() > 0) return;
		if (clock >= Host.shotAt) {
			shotTaken = true;
			final String said = "SHOT " + shotFrames + " " + clock;
			// Logged two frames later, once the shot frame is on screen.
			final Runnable say = () -> Choreographer.getInstance().postFrameCallback(
					first -> Choreographer.getInstance().postFrameCallback(second -> Host.log(said)));
			// The log line waits until the window has focus, then for two more frames.
			Host.main.post(() -> {
				if (hasWindowFocus()) {
					say.run();
					return;
				}
				Host.log("shot: " + said.substring(5) + " waits for the window's focus");
				getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
					@Override
					public void onWindowFocusChanged(final boolean focused) {
						if (!focused) return;
						getViewTreeObserver().removeOnWindowFocusChangeListener(this);
						say.run();
					}
				});
			});
			return;
		}
		// The clock follows the number of frames. After 3 frames it reads 50.0 ms.
		shotClock = shotFrames * 16.666666666666668;
		wantFrame();
	}

	private void showAt(final long shows) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
		// The presentation time is set half a period before the expected one. An expected time of
		// 100 ms at 16.67 ms per frame gives 91.67 ms, and without an expected time it is now.
		final long when = shows != 0 ? shows - pacer.framePeriod / 2 : System.nanoTime();
		EGLExt.eglPresentationTimeANDROID(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), when);
	}

	final boolean surfaceRate(final float hz) {
		final Surface surface = getHolder().getSurface();
		// With no valid surface the rate cannot be set, and false tells the pacer so.
		if (surface == null || !surface.isValid()) return false;
		try {
			surface.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
			return true;
		} catch (final RuntimeException e) {
			Host.log("display rate: " + e);
			return false;
		}
	}

	public static void toRender(final Runnable task) {
		// In ONE mode the task goes straight on the GL queue. Otherwise it waits in the mail, and
		// glTasksDue runs it if a context is current, or the next draw does.
		final GLSurfaceView view = Host.view;
		if (ONE) {
			if (view != null) view.queueEvent(task);
			return;
		}
		mail.task(task);
		if (view != null) view.queueEvent(MBView::glTasksDue);
	}

	public static void toRetire(final Runnable task) {
		// In two-thread mode retire tasks are held by the mail, and drawOnGl runs them after the
		// frame it draws.
		if (ONE) {
			final GLSurfaceView view = Host.view;
			if (view != null) view.queueEvent(task);
			return;
		}
		mail.retire(task);
	}

	static boolean typing() {
		return Host.imeActive || Host.imeVisible;
	}

	private void wakeHints() {
		// The GL thread joins the hint session only while the surface is alive; in ONE mode it is
		// the only thread in it.
		final long target = adpfTargetNow();
		boolean created = false;
		if (ONE) {
			if (lastGlTid > 0) created = hintsFor(new int[]{ lastGlTid }, target);
		} else if (logicTid > 0) {
			final int gl = lastGlTid;
			created = hintsFor(gl > 0 && glAlive ? new int[]{ logicTid, gl } : new int[]{ logicTid }, target);
		}
		adpf.wake(pacer.framePeriod, pacer.topRate, pacer.isPacedActive(), pacer.touching, pacer.rateSaid(), created,
				hintSession);
	}

	public A11y a11y() {
		if (a11y == null) a11y = new A11y(this);
		return a11y;
	}

	@Override
	public void autofill(final SparseArray<AutofillValue> values) {
		Autofills.filled(values);
	}

	public void back(final int kind, final float x, final float y, final int id) {
		// Stamped with the arrival time, so takeBacks applies it in the first frame whose vsync
		// comes after it.
		synchronized (backs) { backs.add(new double[]{ System.nanoTime(), kind, x, y, id }); }
		wantFrame();
	}

	public boolean catchKey(final KeyEvent event, final boolean trackRelease) {
		final int code = event.getKeyCode();
		// Back is never caught, so it keeps its system meaning.
		if (code == KeyEvent.KEYCODE_BACK) return false;

		final ImeSession ime = Host.imeSession;
		final int session = ime.mainSession;
		final int gen = viewGen;
		// Without a session or a current view generation, nothing is caught.
		if (session == 0 || gen == 0 || gen != Host.activeViewGen) return false;
		final int[] key = Device.catchKey(event);
		if (key != null) {
			// With trackRelease, the translated code is recorded so that onKeyUp sends the
			// matching key-up.
			if (trackRelease) heldKeys.put(event.getKeyCode(), key[0]);
			toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.key(key[0], key[1]); });
			return true;
		}
		final int cp = event.getUnicodeChar();
		if (cp > 0) {
			final String s = new String(Character.toChars(cp));
			toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == gen) Native.text(0, s, 0, 0); });
			return true;
		}
		return false;
	}

	// Closes a text menu opened for another field epoch.
	public void dismissStaleFieldTextMenu(final int keep) {
		// A menu with epoch 0, or one for the kept epoch, stays open.
		if (textMenu != null && textMenuEpoch != 0 && textMenuEpoch != keep) {
			textMenu.finish();
			textMenu = null;
			textMenuEpoch = 0;
		}
	}

	@Override
	public boolean dispatchHoverEvent(final MotionEvent event) {
		// Hover goes to the accessibility tree only while a screen reader is on and it has nodes.
		if (A11y.isScreenReaderOn() && a11y != null && a11y.any() && a11y.hover(event)) return true;
		return super.dispatchHoverEvent(event);
	}

	public void frameNow() {
		if (shotTaken) return;
		pacer.frameNow();
	}

	public double framePeriodMs() {
		return pacer.framePeriod / 1e6;
	}

	private static native void glDrawn(double workMs, double wallMs, boolean paced, boolean pixelsDrained, int slices);

	// Paces frames at an integer divisor of the display's top rate.
	public boolean framesPaced(final double rateHz) {
		// For example, a top rate of 120 Hz and rateHz 40 gives every = 3, a paced rate of 40 Hz
		// and a wake after (3 − 0.5)×1000/120 ≈ 20.8 ms.
		final float hz = pacer.topRate > 0 ? pacer.topRate : (float)(1000.0 / framePeriodMs());
		final long every = rateHz > 0 ? Math.round(hz / rateHz) : 1;
		// Returns false when every rounds to 1 or less, or when no frame is being built.
		if (every <= 1 || buildingFor < 0) return false;
		pacedRate = hz / every;
		Host.scheduleWake(this, (every - 0.5) * 1000.0 / hz, true);
		return true;
	}

	@Override
	public AccessibilityNodeProvider getAccessibilityNodeProvider() {
		// Without a screen reader no provider is offered. With one but no virtual nodes, the
		// default provider is used.
		if (!A11y.isScreenReaderOn()) return null;
		if (a11y != null && a11y.any()) return a11y;
		return super.getAccessibilityNodeProvider();
	}

	public void imeMovingStarted() {
		// Hints are woken and the rate is stated on the thread that owns the pacer's build work.
		if (paused) return;
		if (!ONE && logic != null) logic.post(() -> {
			wakeHints();
			pacer.sayRate(true);
		});
		else queueEvent(() -> {
			wakeHints();
			pacer.sayRate(true);
		});
	}

	public void invalidateInputConnections() {
		// The MBInput is invalidated as well as dropped; the CatchInput only needs dropping,
		// because its isStale checks the view's reference.
		if (input != null) {
			input.invalidate();
			input = null;
		}
		catchInput = null;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		readFramePeriod();
		final DisplayManager dm = (DisplayManager)getContext().getSystemService(Context.DISPLAY_SERVICE);
		// The listener runs on the main handler. onDetachedFromWindow removes it.
		if (dm != null) dm.registerDisplayListener(displays, Host.main);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return Host.imeSession.mainActive;
	}

	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		final ImeSession ime = Host.imeSession;
		// Returns no connection while no field is active or the session waits for a view sync, and
		// drops any existing ones.
		if (!ime.mainActive || ime.isAwaitingViewSync()) {
			invalidateInputConnections();
			return null;
		}
		final int noUi = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		// Catching keys uses a multi-line text field without suggestions, so the IME sends plain
		// keys and text to CatchInput.
		if (ime.mainCatching) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			outAttrs.imeOptions = noUi | EditorInfo.IME_ACTION_NONE;
			outAttrs.initialSelStart = 0;
			outAttrs.initialSelEnd = 0;
			if (input != null) {
				input.invalidate();
				input = null;
			}
			catchInput = new CatchInput(this, ime.mainSession, ime.mainCatcherGen);
			return catchInput;
		}
		catchInput = null;
		final MBInput oldInput = input;
		if (oldInput != null) {
			// A connection that is still current sends its last edit before it is retired.
			if (!oldInput.isStale()) oldInput.flushForReconnect(ime);
			oldInput.invalidate();
			input = null;
		}
		final int action = ime.mainImeAction;
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION | noUi | EditorInfo.IME_ACTION_NONE;
		// Actions 1 to 6 choose search, URL, number, password, email or no-suggestion fields. Any
		// other value keeps the multi-line default with no Enter action.
		if (action == 1) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
			outAttrs.imeOptions = noUi | EditorInfo.IME_ACTION_SEARCH;
		} else if (action == 2) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			outAttrs.imeOptions = noUi | EditorInfo.IME_ACTION_GO;
		} else if (action == 3) {
			outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
			outAttrs.imeOptions = noUi | EditorInfo.IME_ACTION_DONE;
		} else if (action == 4) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION | noUi | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NONE;
		} else if (action == 5) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		} else if (action == 6) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		final String t = ime.mainText;
		// The initial selection is clamped into the text, as the MBInput constructor also does.
		final int a = Math.max(0, Math.min(ime.mainSelStart, t.length()));
		final int b = Math.max(0, Math.min(ime.mainSelEnd, t.length()));
		outAttrs.initialSelStart = a;
		outAttrs.initialSelEnd = b;
		input = new MBInput(this, ime.mainSession, t, a, b);
		return input;
	}

	@Override
	public void onDetachedFromWindow() {
		final DisplayManager dm = (DisplayManager)getContext().getSystemService(Context.DISPLAY_SERVICE);
		if (dm != null) dm.unregisterDisplayListener(displays);
		super.onDetachedFromWindow();
	}

	@Override
	public void onDrawFrame(final javax.microedition.khronos.opengles.GL10 unused) {
		// Only the current Host.view draws. In two-thread mode the frame comes from the mail.
		if (Host.view != this) return;
		if (!ONE) {
			drawOnGl();
			return;
		}
		Latency.frameBegins();

		final FramePacer.Taken t = pacer.takeRender();
		boolean app = t.app;
		final boolean picture = t.pictured;
		boolean systemFrame = systemFrameNeeded;
		systemFrameNeeded = false;
		// A new context rebuilds native state and forces a full app and system frame.
		if (mine != setUp) {
			Native.surfaceCreated();
			MBText.reset();
			Native.resize(getWidth(), getHeight());
			mine = ++setUp;
			app = true;
			systemFrame = true;
		}
		NativeViews.latch();
		final float w = getWidth() / density;
		// The IME covers the bottom of the surface; the app sees only what is above it.
		final float h = Math.max(1, getHeight() - Host.imeBottom) / density;

		// Screenshot runs replace normal pacing with fixed 60 Hz clock steps.
		if (Host.shotAt >= 0) {
			shotFrame(w, h);
			return;
		}

		final long[] at = t.vsyncAt;
		// With nothing to build, the last frame is redrawn and its presentation time comes from
		// the vsync the pacer gave.
		if (!app && !systemFrame) {
			Native.redraw();
			glSettling = Native.adaptiveSettling();
			if (picture) notePictureActivity();
			showAt(at[1]);
			NativeViews.framed(false);
			if (picture) pacer.redrawn();
			Latency.frameEnds(Latency.frameBuilt());
			return;
		}
		final long wallstart = System.nanoTime();
		final FramePacer.Begun b = pacer.begin(at, wallstart, t.external, t.continuityGen);
		final long now = b.vsync;

		final boolean backed = takeBacks(now != 0 ? now : wallstart);

		pacer.clearWake();

		final boolean upped;
		buildingFor = b.now;
		pacedRate = 0;
		upped = Native.frame(w, h, density, b.now, b.late);
		buildingFor = -1;
		MBText.flushAhead();

		glSettling = Native.adaptiveSettling();
		StreamLayer.frameEnded();
		showAt(b.shows);

		// On a single thread, the pacer's frame end takes the roles of applyRate and scheduleNext
		// in frameOnApp.
		pacer.ended(upped, backed, b.following, pacedRate, b.externalDemand);

		NativeViews.framed(upped || backed);

		Script.frameDrawn();
		// GL time is part of the build here, so none is reported apart from it.
		frameWorked(System.nanoTime() - wallstart, 0);
		Latency.frameEnds(Latency.frameBuilt());
	}

	public void onFirstFrame(final Runnable done) {
		onFirstFrame = done;
	}

	@Override
	public void onFocusChanged(final boolean gained, final int dir, final Rect prev) {
		// When focus is lost, the app is sent space-up and key-ups for held keys it would
		// otherwise never receive.
		super.onFocusChanged(gained, dir, prev);
		if (!gained) {
			tellSpace(false);
			releaseHeldKeys();
		}
	}

	@Override
	public boolean onKeyDown(final int code, final KeyEvent event) {
		// With no field active, space is sent as key 1032. The space-down notice goes out only on
		// the first press, not on repeats.
		if (code == KeyEvent.KEYCODE_SPACE && !Host.imeSession.mainActive) {
			final int g = viewGen;
			final int m = Device.keyMods(event);
			heldKeys.put(code, 1032);
			if (event.getRepeatCount() == 0) tellSpace(true);
			toApp(() -> { if (Host.activeViewGen == g) Native.key(1032, m); });
			return true;
		}

		final ImeSession ime = Host.imeSession;
		// While catching, keys go through catchKey first, with their release recorded.
		if (ime.mainCatching && ime.mainActive && catchKey(event, true))
			return true;

		// The paste key and Ctrl+V paste into the active field.
		if (code == KeyEvent.KEYCODE_PASTE || (code == KeyEvent.KEYCODE_V && event.isCtrlPressed())) {
			// Paste acts only in an active field, but the key is consumed in any case.
			if (ime.mainActive) paste();
			return true;
		}
		final int g = viewGen;
		final int ses = ime.mainSession;
		final boolean imeActive = ime.mainActive && ses != 0;
		final int shortcut = shortcutKey(event);
		if (shortcut != 0) {
			heldKeys.put(code, shortcut);
			final int mod = Device.keyMods(event);
			toApp(() -> {
				// A key pressed while a field was active is dropped if that field's epoch has
				// since changed.
				if (Host.activeViewGen != g || imeActive && Host.appImeEpoch != ses) return;
				Native.key(shortcut, mod);
			});
			return true;
		}
		final int kc = keyCode(code);
		if (kc != 0) {
			heldKeys.put(code, kc);
			final int mod = Device.keyMods(event);
			toApp(() -> {
				if (Host.activeViewGen != g || imeActive && Host.appImeEpoch != ses) return;
				Native.key(kc, mod);
			});
			return true;
		}
		final int cp = event.getUnicodeChar();
		// Keys that are not printable, or that come with no active field, go to the default
		// handling.
		if (cp == 0 || !ime.mainActive) return super.onKeyDown(code, event);
		if (ses != 0 && g != 0 && g == Host.activeViewGen) {
			final String s = new String(Character.toChars(cp));
			toApp(() -> { if (Host.appImeEpoch == ses && Host.activeViewGen == g) Native.text(0, s, 0, 0); });
		}
		return true;
	}

	@Override
	public boolean onKeyUp(final int code, final KeyEvent event) {
		if (code == KeyEvent.KEYCODE_SPACE) tellSpace(false);
		// Whatever code the key-down sent, the key-up sends it back, with the key-up's modifiers.
		final Integer translated = heldKeys.remove(code);
		if (translated != null) {
			tellKeyUpCode(translated, Device.keyMods(event));
		}
		if (code == KeyEvent.KEYCODE_SPACE && !Host.imeSession.mainActive) return true;
		return super.onKeyUp(code, event);
	}

	@Override
	public void onPause() {
		// paused is set first, so callbacks already in flight stop scheduling work. Choreographer
		// callbacks are removed on the main thread, where they were posted.
		paused = true;
		glSettling = false;
		lastSettleNs = 0;
		if (settleScheduled.getAndSet(false)) Host.main.post(() -> Choreographer.getInstance().removeFrameCallback(settleVsync));
		uploadDrainScheduled.set(false);
		if (uploadVsyncScheduled.getAndSet(false)) Host.main.post(() -> Choreographer.getInstance().removeFrameCallback(uploadVsync));
		pacer.setImeMoving(false);
		pacer.resetContinuity(0);
		trim();
		// Hints are closed on the thread that created them: the logic thread, or the GL thread in
		// ONE mode.
		if (!ONE && logic != null) logic.post(this::closeHints);
		else queueEvent(this::closeHints);
		super.onPause();
	}

	@Override
	public void onProvideAutofillVirtualStructure(final ViewStructure structure, final int flags) {
		Autofills.provide(this, structure);
	}

	@Override
	public void onResume() {
		// In ONE mode continuity is reset before GLSurfaceView resumes its thread; otherwise it is
		// reset after.
		if (ONE) pacer.resetContinuity(System.nanoTime());
		super.onResume();
		if (!ONE) pacer.resetContinuity(System.nanoTime());
		paused = false;
		glWorked.set(0);
		if (!ONE && logic != null) logic.post(this::wakeHints);
		else queueEvent(this::wakeHints);
		// Uploads queued while paused are drained once resumed.
		if (!ONE && !imageUploads.isEmpty()) requestUploadDrain();
		wantFrame();
	}

	@Override
	public void onSurfaceChanged(final javax.microedition.khronos.opengles.GL10 unused, final int width, final int height) {
		// Runs on the GL thread. After a surface loss, or with a trim pending, GL resources are
		// trimmed before resizing.
		final boolean wasAlive = glAlive;
		glAlive = true;
		if (!wasAlive || trimPending) {
			trimPending = false;
			Native.trim();
		}
		if (!wasAlive) pacer.resetContinuity(System.nanoTime());
		Native.resize(width, height);
		if (ONE) {
			// In ONE mode the next onDrawFrame builds a full frame. Otherwise the logic thread
			// states the rate, and the next draw waits for a fresh frame.
			systemFrameNeeded = true;
			pacer.sayRate(false);
			return;
		}
		postToApp(() -> pacer.sayRate(false));
		fresh = Math.max(fresh, 100);
		wantFrame();
	}

	@Override
	public void onSurfaceCreated(final javax.microedition.khronos.opengles.GL10 unused, final javax.microedition.khronos.egl.EGLConfig config) {
		drawingThread();
		final java.io.File cacheDir = getContext().getCacheDir();
		if (cacheDir != null) {
			Native.setShaderCacheDir(new java.io.File(cacheDir, "invar_gl_cache").getAbsolutePath());
		}
		final boolean loaded = Native.surfaceCreated();
		trimPending = false;
		NativeViews.textureMostReset();
		NativeViews.textureMostRead();
		mine = ++setUp;
		glAlive = true;
		lastSwapNs = 0;
		lastUploadNs = 0;
		if (ONE) {
			systemFrameNeeded = true;
			MBText.reset();
			if (!started) {
				started = true;
				// A screenshot run gives the native side its own clock before the app starts on
				// the GL thread.
				if (Host.shotAt >= 0) Native.ownClock();
				Native.start();
			}
			return;
		}
		contextMade(loaded);
		if (!started) {
			started = true;
			// In two-thread mode the app starts on the logic thread after contextMade has queued
			// the context setup there.
			Native.twoThreads();
			logic.post(Native::start);
		}
		fresh = 1000;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		final int action = e.getActionMasked();
		final double eventMs = e.getEventTime();

		if (action == MotionEvent.ACTION_DOWN) {
			// The paced state is read here, before touching is set; the boost on the app thread
			// then uses that value.
			final boolean paced = pacer.isPacedActive();
			pacer.touching = true;
			onApp(() -> {
				pacer.sayRate(true);
				boostOnTouch(paced);
			});
			requestFocus();
		} else if (action == MotionEvent.ACTION_UP) {
			Host.lifts++;
			pacer.touching = false;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			pacer.touching = false;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			final int n = e.getPointerCount();
			final int hist = e.getHistorySize();
			// History and the current sample form one batch per pointer.
			final int[] ids = new int[n];
			// Samples for each pointer are packed together. With 2 pointers and 3 history samples,
			// each pointer has 4 slots, and pointer 1's third sample sits at index 1×4 + 2 = 6.
			final float[] bx = new float[n * (hist + 1)];
			final float[] by = new float[n * (hist + 1)];
			final double[] bat = new double[hist + 1];
			for (int i = 0; i < hist; i++) bat[i] = e.getHistoricalEventTime(i);
			bat[hist] = eventMs;
			for (int i = 0; i < n; i++) {
				ids[i] = e.getPointerId(i);
				for (int k = 0; k < hist; k++) {
					bx[i * (hist + 1) + k] = e.getHistoricalX(i, k) / density;
					by[i * (hist + 1) + k] = e.getHistoricalY(i, k) / density;
				}
				bx[i * (hist + 1) + hist] = e.getX(i) / density;
				by[i * (hist + 1) + hist] = e.getY(i) / density;
			}
			// A bucket comes back only when a new drain task is needed; otherwise the samples join
			// one that is already queued.
			final TouchMoves.Bucket b = touchMoves.enqueue(ids, bx, by, bat, n, hist);
			if (b != null) {
				toApp(() -> touchMoves.drain(b, Native::touch));
			}
			return true;
		}
		if (action == MotionEvent.ACTION_CANCEL) {
			// A cancel withdraws the whole hand, including fingers that never went up.
			final int pc = e.getPointerCount();
			final int[] ids = new int[pc];
			final float[] xs = new float[pc];
			final float[] ys = new float[pc];
			for (int i = 0; i < pc; i++) {
				ids[i] = e.getPointerId(i);
				xs[i] = e.getX(i) / density;
				ys[i] = e.getY(i) / density;
			}
			// Move batching is sealed before a cancel or pointer change, so earlier moves reach
			// the app before it.
			touchMoves.seal();
			toApp(() -> {
				for (int i = 0; i < pc; i++) Native.touch(13, ids[i], xs[i], ys[i], eventMs);
			});
			return true;
		}
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
		        && action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_POINTER_UP) {
			return true;
		}
		final int idx = e.getActionIndex();
		final int id = e.getPointerId(idx);
		final float x = e.getX(idx) / density;
		final float y = e.getY(idx) / density;
		// Phase 10 marks a finger going down and 12 a finger going up; cancels use 13.
		final int ph = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? 10 : 12;
		touchMoves.seal();
		toApp(() -> Native.touch(ph, id, x, y, eventMs));
		return true;
	}

	public void paste(final int session) {
		final int g = viewGen;
		// Pasting needs a session and the current view generation.
		if (session == 0 || g == 0 || g != Host.activeViewGen) return;
		final ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null) return;
		final ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return;
		final CharSequence cs = clip.getItemAt(0).coerceToText(getContext());
		// Only the first clip item is used, coerced to text. An empty result sends nothing.
		if (cs == null || cs.length() == 0) return;
		final String s = cs.toString();
		toApp(() -> { if (Host.appImeEpoch == session && Host.activeViewGen == g) Native.text(8, s, 0, 0); });
	}

	public void pictureFrame() {
		if (shotTaken) return;
		// Whether pacing was active is read before the picture activity may post a rate recheck.
		final boolean following = pacer.isPacedActive();
		notePictureActivity();
		pacer.pictureFrame(following);
	}

	public FramePacer.WakeReq scheduleWakeReq(final double ms, final boolean live) {
		return pacer.scheduleWake(ms, live);
	}

	public void setImeMoving(final boolean moving) {
		pacer.setImeMoving(moving);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Runs on the UI thread before GLSurfaceView sets up its thread for the new surface.
		pacer.resetContinuity(System.nanoTime());
		super.surfaceCreated(holder);
		if (Host.view == this) StreamLayer.parentFrom(this);
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// The flags and native notice come before super, which waits for the GL thread to let go
		// of the surface.
		glAlive = false;
		glSettling = false;
		trimPending = true;
		Native.surfaceGone();
		pacer.resetContinuity(0);
		postToApp(pacer::surfaceReset);
		StreamLayer.parentGone(this);
		super.surfaceDestroyed(holder);
	}

	// Shows, moves or closes the floating text menu over the given rectangle (in dp).
	public void textMenu(final boolean show, final double x, final double y, final double width, final double height, final int items, final int epoch) {
		if (!show) {
			if (textMenu != null) textMenu.finish();
			textMenu = null;
			textMenuEpoch = 0;
			return;
		}
		// The dp rectangle becomes pixels rounded outwards. At density 2, x = 10.2 and width 20
		// give left 20 and right ceil(60.4) = 61.
		textMenuRect.set((int)Math.floor(x * density), (int)Math.floor(y * density), (int)Math.ceil((x + width) * density), (int)Math.ceil((y + height) * density));
		textMenuCan = items;
		textMenuEpoch = epoch;
		// An open menu is updated in place: its items are rebuilt for the new flags and its
		// position for the new rectangle.
		if (textMenu != null) {
			textMenu.invalidate();
			textMenu.invalidateContentRect();
			return;
		}
		textMenu = startActionMode(new ViewHandlers(this), ActionMode.TYPE_FLOATING);
	}

	/**
	 * The older menu callback, which reads textMenuCan as 1 select all, 2 copy and 4 cut and shows
	 * no own items. textMenu starts ViewHandlers instead, which reads Host's seven bits.
	 */
	ActionMode.Callback2 fieldTextMenu() {
		return new ActionMode.Callback2() {
			@Override
			public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
				return true;
			}

			@Override
			public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
				menu.clear();
				// Items follow textMenuCan's bits, and paste appears only when the clipboard holds
				// a clip.
				if ((textMenuCan & 1) != 0) menu.add(Menu.NONE, android.R.id.selectAll, 0, android.R.string.selectAll);
				if ((textMenuCan & 2) != 0) menu.add(Menu.NONE, android.R.id.copy, 1, android.R.string.copy);
				if ((textMenuCan & 4) != 0) menu.add(Menu.NONE, android.R.id.cut, 2, android.R.string.cut);
				if (clipHasText()) menu.add(Menu.NONE, android.R.id.paste, 3, android.R.string.paste);
				return true;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
				final int id = item.getItemId();
				final int s = textMenuEpoch, g = viewGen;
				// Menu keys use the same app codes as Ctrl+A, Ctrl+C and Ctrl+X, checked against
				// the menu's epoch.
				final int key = id == android.R.id.selectAll ? 12 : id == android.R.id.copy ? 13 : id == android.R.id.cut ? 14 : 0;
				if (key != 0) toApp(() -> { if (Host.appImeEpoch == s && Host.activeViewGen == g) Native.key(key, 0); });
				else if (id == android.R.id.paste) paste();
				else return false;
				mode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(final ActionMode mode) {
				// Fields are cleared only if this mode is still the current menu, so closing a
				// replaced menu leaves the new one alone.
				if (textMenu == mode) {
					textMenu = null;
					textMenuEpoch = 0;
				}
			}

			@Override
			public void onGetContentRect(final ActionMode mode, final View view, final Rect outRect) {
				outRect.set(textMenuRect);
			}
		};
	}

	/**
	 * Forgets the open text menu; ViewHandlers calls it when the menu it started ends.
	 */
	static void clearTextMenu(final MBView v) {
		v.textMenu = null;
	}

	static void clearTextMenuEpoch(final MBView v) {
		v.textMenuEpoch = 0;
	}

	/**
	 * Clears the flag that Native reports adaptive settling through, once it has ended.
	 */
	static void resetGlSettling(final MBView v) {
		v.glSettling = false;
	}

	public void toApp(final Runnable task) {
		// Every input task also asks for a frame, so the app sees it without waiting for other
		// activity.
		onApp(task);
		wantFrame();
	}

	public void trim() {
		glSettling = false;
		// Trimming needs a current context. If the queued event finds none, trimPending stays set
		// for the next surface change or draw.
		trimPending = true;
		queueEvent(() -> {
			if (glCurrent()) {
				trimPending = false;
				Native.trim();
			}
		});
	}

	public void typingChanged() {
		onApp(pacer::typingChanged);
	}

	// Applies back gestures stamped before now; true while later ones still wait.
	private boolean takeBacks(final long now) {
		while (true) {
			final double[] b;
			synchronized (backs) {
				b = backs.peek();
				if (b == null) return false;
				// Entries are appended in time order, so the first one not yet due stops the scan.
				if (b[0] >= now) return true;
				backs.poll();
			}
			// The native call runs outside the lock, so back() is never blocked behind it.
			Native.back((int)b[1], (float)b[2], (float)b[3], (int)b[4]);
		}
	}

	private void tellKeyUpCode(final int code, final int mods) {
		final int g = viewGen;
		// Nothing is sent without a view generation or for code 0.
		if (g != 0 && code != 0) {
			toApp(() -> { if (Host.activeViewGen == g) Native.outside(Native.OUTSIDE_KEY_UP, code, mods); });
		}
	}

	private void tellSpace(final boolean down) {
		final int g = viewGen;
		if (g == 0) return;
		toApp(() -> { if (Host.activeViewGen == g) Native.outside(Native.OUTSIDE_SPACE, 0, down ? 1 : 0); });
	}

	public void wakeAt(final FramePacer.WakeReq req) {
		// Outdated wake requests and wakes after the screenshot are ignored.
		if (shotTaken || !pacer.isWakeCurrent(req)) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Timelines.postWake(this, req);
			return;
		}
		Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
			@Override
			public void doFrame(final long nanos) {
				if (shotTaken) return;
				// Before API 33, a result of 1 re-posts the callback for the next frame, as
				// Timelines.postWake does.
				if (pacer.fireWake(req, nanos, 0) == 1) Choreographer.getInstance().postFrameCallback(this);
			}
		});
	}

	public void wantFrame() {
		// Once the screenshot is taken, no more frames are requested.
		if (shotTaken) return;
		pacer.wantFrame();
	}

	public void paste() {
		paste(Host.imeSession.mainSession);
	}
}
