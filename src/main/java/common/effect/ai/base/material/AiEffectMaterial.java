/*
 * Immutable value holder passed between screens as a Serializable intent extra, from HomeActivity
 * through the photo selector to ProcessActivityNew2.
 */
package common.effect.ai.base.material;

import java.io.Serializable;

/**
 * One AI effect: its name (the page title), its key (tracking and the watch-ad tip) and its
 * effect data, the AI process type handed to AIImageProcess.processImage.
 */
public class AiEffectMaterial implements Serializable {
    /**
     * Pinned so that editing the class does not change the stream identifier checked when an extra
     * is deserialized.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String key;
    private final String effectData;

    public AiEffectMaterial(String name, String key, String effectData) {
        this.name = name;
        this.key = key;
        this.effectData = effectData;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getEffectData() {
        return effectData;
    }
}
