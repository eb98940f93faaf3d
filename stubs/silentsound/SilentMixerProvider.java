package silentsound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound card's driver: the Java Sound service (listed in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) that offers the silent mixer.
 */
public class SilentMixerProvider extends MixerProvider {

  private static final Mixer MIXER = new SilentMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { MIXER.getMixerInfo() };
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info != null && info != MIXER.getMixerInfo()) {
      throw new IllegalArgumentException("Not this provider's mixer: " + info);
    }
    return MIXER;
  }
}
