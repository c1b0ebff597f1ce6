package Iris;

/**
 * Values shared by the whole engine.
 */
final class Globals
{
    /** Recorded as the owner of every sprite that ResourceCache decodes. */
    static Object spriteOwner;
}
