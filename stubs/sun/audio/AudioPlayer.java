/*
 * Stands in for the JRE's removed sun.audio: plays mu-law streams (8000 Hz, 8-bit, mono) on
 * javax.sound.sampled lines, each from where it stands and in a thread of its own, until its end
 * or until it is stopped. With no sound device nothing is heard.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer {
  public static final AudioPlayer player = new AudioPlayer();

  private static final AudioFormat ULAW =
      new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, true);

  /** The thread that plays each stream; a stream no longer mapped to its thread is stopped. */
  private final Map<InputStream, Thread> players = new ConcurrentHashMap<>();

  public void start(InputStream in) {
    Thread thread = new Thread(() -> play(in), "AudioPlayer");
    thread.setDaemon(true);
    synchronized (in) {
      players.put(in, thread);
    }
    thread.start();
  }

  /** Once this returns, the stream is read no further. */
  public void stop(InputStream in) {
    synchronized (in) {
      players.remove(in);
    }
  }

  private void play(InputStream in) {
    Thread self = Thread.currentThread();
    try (AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
            new AudioInputStream(in, ULAW, AudioSystem.NOT_SPECIFIED));
        SourceDataLine line = AudioSystem.getSourceDataLine(pcm.getFormat())) {
      // A tenth of a second of buffer keeps the sound close to the game.
      line.open(pcm.getFormat(), 1600);
      line.start();
      byte[] buffer = new byte[320];
      while (true) {
        int n;
        synchronized (in) {
          if (players.get(in) != self) return;
          n = pcm.read(buffer);
        }
        if (n < 0) break;
        line.write(buffer, 0, n);
      }
      line.drain();
    } catch (LineUnavailableException | IllegalArgumentException | IOException e) {
      // No sound device: nothing is heard.
    } finally {
      players.remove(in, self);
    }
  }
}
