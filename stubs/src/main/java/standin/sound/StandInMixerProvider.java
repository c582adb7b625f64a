// Stand-in of a sound device: a javax.sound MixerProvider whose one Mixer hands out Clips that keep the audio they are given and play nothing.
package standin.sound;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered through META-INF/services/javax.sound.sampled.spi.MixerProvider, so that
 * {@code AudioSystem.getClip()} works on a machine without a sound card. Tests read what was played
 * through {@link #clips()}.
 */
public final class StandInMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in Mixer", "standin", "Sound device stand-in, plays nothing", "1.0") {};
    static final Line.Info CLIP_INFO = new Line.Info(Clip.class);
    private static final List<StandInClip> OPENED = new CopyOnWriteArrayList<>();
    private static final StandInMixer MIXER = new StandInMixer();

    /** The clips opened so far, oldest first. */
    public static List<StandInClip> clips() { return List.copyOf(OPENED); }

    /** Forgets the clips opened so far. */
    public static void clearClips() { OPENED.clear(); }

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("Unknown mixer: " + info);
    }

    /** What Mixer and Clip have in common: open state and listeners; no controls. */
    abstract static class BaseLine implements Line {
        private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean open;
        void fire(LineEvent.Type type) { for (LineListener l : listeners) l.update(new LineEvent(this, type, 0)); }
        @Override public void open() throws LineUnavailableException { open = true; fire(LineEvent.Type.OPEN); }
        @Override public void close() { open = false; fire(LineEvent.Type.CLOSE); }
        @Override public boolean isOpen() { return open; }
        /**
         * Clips offer no controls at all, so a request for volume or gain fails with
         * IllegalArgumentException from getControl.
         */
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls: " + control); }
        @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
        @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
    }

    static final class StandInMixer extends BaseLine implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        /** Any request whose line class a Clip satisfies (Clip, DataLine, Line), whatever the format. */
        @Override public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(StandInClip.class); }
        @Override public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
            return new StandInClip();
        }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return OPENED.stream().filter(Line::isOpen).toArray(Line[]::new); }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** A Clip that keeps the data and format it was opened with and whether it runs; it plays nothing. */
    public static final class StandInClip extends BaseLine implements Clip {
        private volatile AudioFormat format;
        private volatile byte[] data = new byte[0];
        private volatile boolean running;

        /** The audio bytes given to open (a copy). */
        public byte[] data() { return data.clone(); }
        /** How many audio bytes were given to open. */
        public int bytes() { return data.length; }

        @Override public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            open(stream.getFormat(), stream.readAllBytes(), 0, -1);
        }
        @Override public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
            if (open) throw new IllegalStateException("Clip is already open");
            this.format = format;
            this.data = java.util.Arrays.copyOfRange(data, offset, bufferSize < 0 ? data.length : offset + bufferSize);
            OPENED.add(this);
            super.open();
        }
        @Override public void open() { throw new IllegalArgumentException("A clip is opened with audio data"); }
        @Override public void close() { running = false; super.close(); }
        /**
         * This only sets a flag and plays nothing, so a started clip never reaches its end and no
         * STOP event follows unless stop or close is called.
         */
        @Override public void start() { if (open && !running) { running = true; fire(LineEvent.Type.START); } }
        @Override public void stop() { if (running) { running = false; fire(LineEvent.Type.STOP); } }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public Line.Info getLineInfo() { return CLIP_INFO; }
        @Override public int getFrameLength() {
            int frameSize = format == null ? AudioSystem.NOT_SPECIFIED : format.getFrameSize();
            return frameSize > 0 ? data.length / frameSize : AudioSystem.NOT_SPECIFIED;
        }
        @Override public long getMicrosecondLength() {
            float rate = format == null ? AudioSystem.NOT_SPECIFIED : format.getFrameRate();
            int frames = getFrameLength();
            return rate > 0 && frames >= 0 ? (long) (frames * 1_000_000.0 / rate) : AudioSystem.NOT_SPECIFIED;
        }
        /**
         * This returns at once, whereas a real Clip's drain blocks until its queued audio has
         * played.
         */
        @Override public void drain() {}
        @Override public void flush() {}
        @Override public int getBufferSize() { return data.length; }
        @Override public int available() { return 0; }
        /**
         * The position never advances and the setters below are ignored, since no audio plays.
         */
        @Override public int getFramePosition() { return 0; }
        @Override public long getLongFramePosition() { return 0; }
        @Override public long getMicrosecondPosition() { return 0; }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public void setFramePosition(int frames) {}
        @Override public void setMicrosecondPosition(long microseconds) {}
        @Override public void setLoopPoints(int start, int end) {}
        /**
         * The count and loop points are ignored, so this only starts the clip as start does.
         */
        @Override public void loop(int count) { start(); }
    }
}
