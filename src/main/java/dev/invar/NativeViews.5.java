package dev.invar;
import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.android.gms.tasks.zzr;
import java.io.File;

public final class NativeViews {

  /** The video: an ExoPlayer fed the bytes the app serves, drawing onto the view's surface. */
  public static final class Video extends NView {
    static boolean swept;
    File cacheDir;
    volatile boolean exoBuffering;
    volatile boolean playWhenReady;
    ExoPlayer player;
    // Bytes served when the current wait began, and when it began; -1 while not waiting.
    double waitBytes;
    long waitSince = -1L;
    // Set while a sample is posted, so frames arriving meanwhile post no more.
    final java.util.concurrent.atomic.AtomicBoolean sampleAsked =
        new java.util.concurrent.atomic.AtomicBoolean();
    final Runnable sample = new VideoTask(this, 1);
    final String type;

    @Override
    public void make(Context context) {
      cacheDir = context.getCacheDir();
      if (!swept) {
        swept = true;
        // Clear the views' cache files once per process.
        File[] stale = new File(cacheDir, "mbui-views").listFiles();
        if (stale != null) for (File f : stale) f.delete();
      }
      zzr renderersFactory = new zzr(context);
      renderersFactory.zzc = true;
      var builder = new ExoPlayer.Builder(context, renderersFactory);
      player = builder.build();
      // Seeks land on the requested time, not the nearest sync frame, at the cost of decoding
      // forward from the previous key frame.
      player.setSeekParameters(SeekParameters.EXACT);
      player.setVideoSurface(picture.surface);
      player.setVideoFrameMetadataListener(
          (presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            // This listener runs on the playback thread, so the flag is atomic and the sample is
            // posted to the main thread.
            if (sampleAsked.compareAndSet(false, true)) Host.main.post(sample);
          });
      player.addListener(
          new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int step) {
              // The state check keeps a later return to READY after buffering from re-running this
              // first-ready setup.
              if (step == Player.STATE_READY && state == 0) {
                state = 1;
                long d = player.getDuration();
                // An unknown duration comes back as TIME_UNSET, and then the earlier value stays.
                if (d != C.TIME_UNSET) duration = d;
                Host.log("view " + id + ": ready, " + (long) duration + " ms");
              }
              // Without a video track no first frame will come, so report now.
              if (step == Player.STATE_READY
                  && !player.getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO))
                tell(1);
              exoBuffering = step == Player.STATE_BUFFERING;
              // Only buffering after the first ready counts as a wait, and only the first
              // BUFFERING report opens it.
              if (step == Player.STATE_BUFFERING && state == 1 && waitSince < 0) {
                waitSince = SystemClock.elapsedRealtime();
                waitBytes = bytes;
                Host.log("view " + id + ": waiting at " + player.getCurrentPosition() + " ms");
              } else if (step != Player.STATE_BUFFERING && waitSince >= 0) {
                long blocked = SystemClock.elapsedRealtime() - waitSince;
                // For example, waitBytes 1000000 and bytes 1250000 log 250000 bytes.
                Host.log("view " + id + ": waited " + blocked + " ms, " + (long) (bytes - waitBytes)
                    + " bytes through the app meanwhile");
                waitSince = -1;
              }
              // Any state but ENDED clears this, so seeking back from the end makes the view
              // playable again.
              ended = step == Player.STATE_ENDED ? 1 : 0;
              if (step == Player.STATE_ENDED) playing = 0;
              stood();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean value, int reason) {
              playWhenReady = value;
              stood();
            }

            @Override
            public void onIsPlayingChanged(boolean value) {
              playing = value ? 1 : 0;
              if (value) {
                // Removing first keeps tick from being queued twice.
                Host.main.removeCallbacks(tick);
                Host.main.post(tick);
              }
              stood();
            }

            @Override
            public void onRenderedFirstFrame() {
              if (framed == 0) Host.log("view " + id + ": first frame shown");
              framed = 1;
              tell(1);
              stood();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
              // -2: a format that cannot be played here; -3: a malformed container; -1: anything else.
              state =
                  switch (error.errorCode) {
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
                        -2;
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> -3;
                    default -> -1;
                  };
              playing = 0;
              Host.log("view " + id + ": cannot play: "
                  + PlaybackException.getErrorCodeName(error.errorCode) + " " + error.getMessage());
              tell(-1);
              stood();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
              // Zero sizes are skipped, so the last known size stays.
              if (size.width > 0 && size.height > 0) {
                // The natural width applies the pixel aspect ratio, while the picture keeps the
                // stored size. A 720 by 576 stream with ratio 16/15 gives nw 768 but picture.w
                // 720.
                nw = size.width * size.pixelWidthHeightRatio;
                nh = size.height;
                picture.w = size.width;
                picture.h = size.height;
                stood();
              }
            }
          });
      // The media is read through the app's own scheme, one file per view.
      var extractors = new DefaultExtractorsFactory();
      var source =
          new ProgressiveMediaSource.Factory(new OutputAdapter(5, this), extractors)
              .createMediaSource(MediaItem.fromUri("mbview://" + id + "/file"));
      player.setMediaSource(source);
      player.prepare();
      Host.main.post(tick);
    }
  }
}
