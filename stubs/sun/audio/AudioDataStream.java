/*
 * Stands in for the JRE's removed sun.audio: a clip read once from its start; mark and reset
 * rewind it.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {
  public AudioDataStream(AudioData data) {
    super(data.samples);
  }
}
