package unnamed;

/**
 * An animation of a widget: type 7 fades from startAlpha to endAlpha, types 5 and 6 rotate from
 * fromDegrees to toDegrees. The duration is in milliseconds.
 */
public class AnimationSpec {

    public long type;
    public float startAlpha;
    /**
     * Defaults to 1, so a fade that sets only startAlpha ends fully opaque.
     */
    public float endAlpha = 1f;
    /**
     * 0 by default; e.g. 500 means half a second.
     */
    public long duration;
    public float fromDegrees;
    public float toDegrees;

    public long getType() {
        return type;
    }

    public float getStartAlpha() {
        return startAlpha;
    }

    public float getEndAlpha() {
        return endAlpha;
    }

    public long getDuration() {
        return duration;
    }

    public float getFromDegrees() {
        return fromDegrees;
    }

    public float getToDegrees() {
        return toDegrees;
    }
}
