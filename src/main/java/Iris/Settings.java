package Iris;

public interface Settings
{
    int fixedPointShift = 18;
    /**
     * drawGradient shifts right by colorShift - 16, so this must stay at least 16.
     */
    int colorShift = 16;
    long elapsedBase = 0;

    boolean flagA = false;
    boolean flagB = false;
    boolean flagC = false;

    // configuration.
    int mode = 0;
    int spacing = 10;
    boolean flagD = false;

    // use the built-in character tables for case conversion.
    boolean localeCase = false;

    // if both are true, captured errors are shown on screen.
    boolean showOverlay = false;
    boolean showErrors = false;

    // the 3D card scene (SCENE_ELEMENT) is drawn unless this is set.
    boolean scenesDisabled = false;
}
