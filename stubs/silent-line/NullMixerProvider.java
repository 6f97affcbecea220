/*
 * getMixer serves only its own INFO, and each getLine call returns a new NullLine, so the lines
 * share no state.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device: a silent one for a machine without one. One mixer whose
 * SourceDataLine takes PCM and throws it away at the real-time rate. With it Java Sound's software
 * synthesizer opens, so MicroEmulator's MIDI players get a working sequencer and their tracks really
 * end. It compiles with the game and stays inert until this folder, whose META-INF/services
 * registers it, is on the classpath.
 */
public class NullMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Null mixer", "silent line", "discards audio", "1") {
    };
    static final NullMixer MIXER = new NullMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer");
    }

    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
    };
    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS, 32, 1 << 20);

    static final class NullMixer implements Mixer {
        public Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {LINE_INFO} : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("unsupported " + info);
            }
            return new NullLine();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    static final class NullLine implements SourceDataLine {
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        int bufferSize = 44100;
        boolean open, running;
        long written;
        long startNanos;

        public void open(AudioFormat f, int size) {
            format = f;
            bufferSize = size > 0 ? size : bufferSize;
            open = true;
        }
        public void open(AudioFormat f) { open(f, bufferSize); }
        public void open() { open = true; }
        public int write(byte[] b, int off, int len) {
            // Paces like a device: sleeps for the play time of what was written.
            if (startNanos == 0) {
                startNanos = System.nanoTime();
            }
            written += len;
            double bytesPerSec = format.getFrameRate() * format.getFrameSize();
            if (bytesPerSec > 0) {
                // Sleeps until 50 ms before the data written so far would have played, whatever
                // the buffer size, whereas a device line blocks only once its buffer is full.
                long due = startNanos + (long) (written / bytesPerSec * 1e9) - 50_000_000L;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return len;
        }
        /**
         * Returns at once, whereas Java Sound's drain blocks until the queued data has played,
         * which here is up to about 50 ms of it.
         */
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always reports the whole buffer, though write may still sleep, whereas a device line
         * reports the free space left in its buffer.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return format.getFrameSize() > 0 ? written / format.getFrameSize() : 0; }
        public long getMicrosecondPosition() {
            return format.getFrameRate() > 0 ? (long) (getLongFramePosition() * 1e6 / format.getFrameRate()) : 0;
        }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return LINE_INFO; }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
