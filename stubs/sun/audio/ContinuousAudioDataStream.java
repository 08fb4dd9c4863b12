/*
 * Stands in for the JRE's removed sun.audio: a clip that goes back to its start at its end, so it
 * plays until it is stopped.
 */
package sun.audio;

public class ContinuousAudioDataStream extends AudioDataStream {
  public ContinuousAudioDataStream(AudioData data) {
    super(data);
  }

  @Override
  public synchronized int read(byte[] b, int off, int len) {
    if (pos == count) pos = 0;
    return super.read(b, off, len);
  }
}
