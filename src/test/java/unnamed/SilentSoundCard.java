package unnamed;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The sound card of the tests' machine, which has none: Java Sound finds this mixer, and its clips
 * take a sound and play it to nowhere at once, counting each start in {@link #played}.
 */
public class SilentSoundCard extends MixerProvider {
    static int played;
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays to nowhere", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) device(Mixer.class);
    }

    private static Object device(Class type) {
        Vector listeners = new Vector();
        return Proxy.newProxyInstance(SilentSoundCard.class.getClassLoader(), new Class[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return Boolean.valueOf(args[0].toString().contains("Clip"));
                case "getLine":
                    return device(Clip.class);
                case "addLineListener":
                    listeners.addElement(args[0]);
                    return null;
                case "start":
                    played++;
                    for (int i = 0; i < listeners.size(); i++) {
                        ((LineListener) listeners.elementAt(i)).update(new LineEvent((Clip) self, LineEvent.Type.STOP, 0));
                    }
                    return null;
                case "hashCode":
                    return Integer.valueOf(System.identityHashCode(self));
                case "equals":
                    return Boolean.valueOf(self == args[0]);
                default:
                    Class result = method.getReturnType();
                    // Numbers are "not specified" (-1), which also leaves the mixer's line count open.
                    return result == boolean.class ? Boolean.FALSE : result == int.class ? (Object) Integer.valueOf(-1)
                            : result == long.class ? (Object) Long.valueOf(-1) : result == float.class ? (Object) Float.valueOf(-1) : null;
            }
        });
    }
}
