/*
 * Stands in for the JRE's removed sun.audio: the samples of one clip, 8000 Hz, 8-bit mu-law, mono.
 */
package sun.audio;

public class AudioData {
  final byte[] samples;

  public AudioData(byte[] samples) {
    this.samples = samples;
  }
}
