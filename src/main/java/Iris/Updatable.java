/*
 * Base type whose subclasses supply a single argument-less update step.
 */
package Iris;

public abstract class Updatable
{
    public abstract void update();
}
