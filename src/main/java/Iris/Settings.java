package Iris;

public interface Settings
{
    int frameRate = 18;
    /**
     * drawGradient shifts right by fixedPointShift - 16, so this must stay at least 16.
     */
    int fixedPointShift = 16;
    long linkDelay = 0;

    boolean stopAfterLink = false;
    boolean halfSize = false;
    boolean renotifyAfterGap = false;

    // configuration.
    int frameGapLimit = 0;
    int dragStep = 10;
    boolean flagD = false;

    // use the built-in character tables for case conversion.
    boolean localeCase = false;

    // if both are true, captured errors are shown on screen.
    boolean showOverlay = false;
    boolean showErrors = false;

    // the 3D card scene (SCENE_ELEMENT) is drawn unless this is set.
    boolean scenesDisabled = false;
}
