/*
 * Loads a card scene from the M3G resource, builds power-of-two textures from caller images and
 * binds them to the card meshes' appearances. onKey acts as the per-update step: it starts a
 * forward or backward transition on certain key codes, advances the animation clock by scaled real
 * time and resets textures when a phase ends. paint then renders the world into a square viewport
 * centred in the given area. loadTextures must run before onKey, setFrame or paint in modes 1 to
 * 3, since they read world, textures and appearances.
 */
package Iris;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;

final class SceneRenderer
{
    /**
     * Vertical offset of the 3D viewport.
     */
    static int yOffset = 0;
    /**
     * Current state of the renderer.
     * <ul>
     * <li>0 - scene not loaded, the area is filled red.</li>
     * <li>1 - scene loaded, cards are animated on key input.</li>
     * <li>2, 3 - scene drawn while yOffset is decreased on each update.</li>
     * </ul>
     */
    int mode = 0;
    /**
     * The Graphics3D singleton used for rendering.
     */
    Graphics3D graphics3D = Graphics3D.getInstance();
    /**
     * All 3d objects loaded from the scene file.
     */
    Object3D[] objects = null;
    /**
     * Camera taken from the world's references and made its active camera.
     */
    Camera camera = null;
    World world = null;
    /**
     * Holds the last mesh looked up by loadTextures.
     */
    Mesh mesh = null;
    /**
     * Six slots: the first mesh fills slots 0 and 1, each later mesh one slot.
     */
    Appearance[] appearances = null;
    Texture2D[] textures = null;
    /**
     * Animation time passed to animate, started at the phase's start time in frameTimes.
     */
    long animTime = 0;
    /**
     * Selects a start/end pair in frameTimes and the follow-up phase in loopStates; key presses
     * set 1 or 2.
     */
    int phase = 0;
    /**
     * Wall-clock time of the last update; the next update's elapsed time is measured from here.
     */
    long lastTime = 0;
    /**
     * While set, key presses are ignored until the current phase passes its end time.
     */
    boolean transitioning = false;
    /**
     * Phase that follows each phase: 0, 1 and 2 go to 0, and 3 repeats itself.
     */
    static final int[] loopStates = { 0, 0, 0, 3 };
    /**
     * Start/end pairs per phase: phase 0 runs 0 to 9600, 1 runs 12140 to 13333, 2 runs 9707 to
     * 10950, 3 runs 0 to 10.
     */
    static final int[] frameTimes = { 0, 9600, 12140, 13333, 9707, 10950, 0, 10 };

    /**
     * User IDs of the card meshes in the scene.
     */
    static final int[] meshIds = new int[]{93,88,89,90,94};

    /**
     * Multiplier on real elapsed time; 2 makes the animation advance twice as fast.
     */
    public static float speed = 1;
    /**
     * Pixels trimmed from each side of the square viewport.
     */
    public static int margin = 0;

    /**
     * Card index times two, because cards use textures in pairs: card n starts at texture 2n.
     */
    public int frame = 0;

    public SceneRenderer()
    {
    }

    /**
     * getTexCoords returns scale then bias, so a real coordinate is stored * scale + bias; oldMin
     * is the stored value for 0 and newMax the one for 98/128. Each s value not at oldMin is set
     * to newMax, so s ends up either 0 or 98/128.
     */
    private static void remapTexCoords(final VertexArray vertexArray, final float[] minMax)
    {
        short[] coords = new short[vertexArray.getComponentCount() * vertexArray.getVertexCount()];
        vertexArray.get(0, vertexArray.getVertexCount(), coords);
        float newMax = (98f / 128 - minMax[1]) / minMax[0];
        float oldMin = -minMax[1] / minMax[0];
        // Steps by two, assuming two components per vertex, so only s is changed and t is kept.
        for (int i = 0; i < vertexArray.getComponentCount() * vertexArray.getVertexCount(); i += 2)
        {
            if (coords[i] != oldMin) coords[i] = (short) newMax;
        }
        vertexArray.set(0, vertexArray.getVertexCount(), coords);
    }

    /**
     * The first getReferences call only counts, the second fills the array; null when there are
     * none, which findByClassName accepts.
     */
    private static Object3D[] getChildren(final Object3D root)
    {
        int num;
        if ((num = root.getReferences(null)) > 0)
        {
            Object3D[] children = new Object3D[num];
            root.getReferences(children);
            return children;
        }
        return null;
    }

    /**
     * Returns the first object whose runtime class name ends with the given text, or null.
     */
    private static Object3D findByClassName(final Object3D[] objects, final String substr)
    {
        if (objects == null) return null;
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i].getClass().getName().endsWith(substr)) return objects[i];
        }
        return null;
    }

    // region << Properties >>

    /**
     * @return the current card index.
     */
    public final int getFrame() {
        return frame >> 1;
    }

    /**
     * @param frame the card index to show.
     */
    public final void setFrame(final int frame) {
        // Stores the doubled index and rebinds textures at once.
        this.frame = frame << 1;
        applyTextures();
    }

    /**
     * Keeps time passed before this call out of animTime on the next onKey.
     */
    public final void resetTimer()
    {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Restarts the phase clock, e.g. setState(2) sets animTime to 9707, ending once it passes
     * 10950.
     */
    private void setState(final int value)
    {
        phase = value;
        lastTime = System.currentTimeMillis();
        animTime = frameTimes[phase * 2];
    }

    // endregion

    // region << Texture Load Routines / 3D Scene Routines >>
    /**
     * Creates textures from the given images, loads the 3D scene from the application resources and
     * binds the textures to the card meshes.
     */
    public final boolean loadTextures(final Image[] images)
    {
       // An image that fails to convert leaves its slot null.
       textures = new Texture2D[images.length];
        for (int i = 0; i < textures.length; i++)
        {
            try
            {
                // Sizes round up to powers of two, as M3G textures require, e.g. 100x60 becomes
                // 128x64; the image is drawn at the top-left.
                int w = images[i].getWidth(), h = images[i].getHeight(), po2w = 1, po2h = 1;
                while (po2w < w) po2w <<= 1;
                while (po2h < h) po2h <<= 1;
                Image tmp = Image.createImage(po2w, po2h);
                tmp.getGraphics().drawImage(images[i], 0, 0, Graphics.TOP | Graphics.LEFT);
                textures[i] = new Texture2D(new Image2D(Image2D.RGB, tmp));
            }
            catch (Exception ex)
            {
                System.out.println("cannot create texture " + i + " because " + ex);
            }
        }

        // load the 3d scene
        try
        {
            // Returns the file's root objects; objects[0] is the one animated in onKey.
            objects = Loader.load("/cards.m3g");
        }
        catch (IOException ex)
        {
            System.out.println("cannot load scene " + ex);
        }

        // get the world of this scene
        world = (World) findByClassName(objects, "World");

        // retrieve the camera and make the world use this camera
        camera = (Camera) findByClassName(getChildren(world), "Camera");
        world.setActiveCamera(camera);
        appearances = new Appearance[meshIds.length+1];

        float[] minMax = new float[3];
        // mi walks meshIds and i walks appearances; for the first mesh i advances an extra time,
        // so later meshes fill slots 2 to 5.
        for (int mi = 0, i = 0; mi < meshIds.length; mi++,i++)
        {
            mesh = (Mesh) world.find(meshIds[mi]);
            if (mesh == null)
            {
                continue;
            }
            // Get the meshes appearance
            if (mi == 0)
            {
                appearances[i++] = (Appearance) mesh.find(45);
                appearances[i] = (Appearance) mesh.find(46);
            }
            else
            {
                appearances[i] = (Appearance) findByClassName(getChildren(mesh), "Appearance");
            }

            // Remap the s texture coordinates of the mesh.
            VertexArray texCoords = mesh.getVertexBuffer().getTexCoords(0, minMax);

            // minMax received one scale and up to two biases, enough for two components.
            remapTexCoords(texCoords, minMax);
        }

        // look up the animation objects of this scene
        findByClassName(getChildren(world), "AnimationTrack");
        findByClassName(getChildren(world), "AnimationController");

        // Mode 1 enables key-driven animation and rendering.
        mode = 1;
        applyTextures();

        return true;
    }

    /**
     * In phase 2 (forward) onKey has already advanced frame, so textures stay one card back (phase
     * 1 one card forward) until the phase ends and this runs again.
     */
    private void applyTextures()
    {
        int cur = frame;
        if (phase == 2)
        {
            cur -= 2;
        }
        else if (phase == 1)
        {
            cur += 2;
        }

        int base = (cur + textures.length) % textures.length;

        int texture = base;
        for (int i = 0; i < meshIds.length + 1; i++)
        {
            // Halfway, texture jumps back four, so slots 4 and 5 show cards behind base. With 10
            // textures and base 0: slots get 0, 1, 2, 4, 6, 8.
            if (i == 2 + meshIds.length / 2) texture = (base + textures.length - (meshIds.length / 2) * 2) % textures.length;
            if (appearances[i] != null) appearances[i].setTexture(0, textures[texture]);
            if (i == 0)
            {
                // Slot 1 takes the texture after slot 0's; the loop skips it, and one step of two
                // below covers both.
                i++;
                // Not wrapped, so the texture count is expected to be even for texture + 1 to stay
                // in range.
                if (appearances[i] != null) appearances[i].setTexture(0, textures[texture + 1]);
            }
            texture = (texture + 2) % textures.length;
        }
    }

    // endregion

    // region << Display / Keypad Interface >>
    public final void onKey(final int keyCode)
    {
        switch (mode)
        {
            case 1:
                if (!transitioning)
                {
                    switch (keyCode)
                    {
                        // Forward move: plays phase 2 and advances two textures, wrapping, e.g. 10
                        // textures and frame 8 give 0.
                        case 5:
                        case 23:
                            transitioning = true;
                            setState(2);
                            frame = (frame + 2) % textures.length;
                            break;
                        case 7:
                        case 24:
                            transitioning = true;
                            setState(1);
                            frame = (frame + textures.length - 2) % textures.length;
                            break;
                    }
                }
                // Runs on every call, key or not, so the animation advances by scaled time since
                // the last call.
                float elapsed = (System.currentTimeMillis() - lastTime) * speed;
                animTime += (long) elapsed;
                // Past the phase's end time the next phase from loopStates starts and textures are
                // rebound without the phase offset.
                if (animTime > frameTimes[phase * 2 + 1])
                {
                    transitioning = false;
                    setState(loopStates[phase]);
                    applyTextures();
                }
                objects[0].animate((int) animTime);
                break;
            case 2:
            case 3:
                // Moves the viewport up 10 pixels per call.
                yOffset -= 10;
                break;
            default:
                break;
        }
        // Updated on every call so the next elapsed time covers only the gap between calls.
        lastTime = System.currentTimeMillis();
    }

    public final void paint(final Graphics g, final int x, final int y, final int width, final int height)
    {
        switch (mode)
        {
            case 0:
                g.setColor(0xff0000);
                g.fillRect(x, y, width, height);
                break;
            case 1:
            case 2:
            case 3:
                // Created once; colour clearing is off so what is already drawn in g shows
                // through, while depth is still cleared.
                if (world.getBackground() == null)
                {
                    Background bg = new Background();
                    bg.setColor(0x00000000);
                    bg.setColorClearEnable(false);
                    bg.setDepthClearEnable(true);
                    world.setBackground(bg);
                }

                try
                {
                    // The target must be bound before setViewport and render; finally releases it
                    // even if rendering throws.
                    graphics3D.bindTarget(g);

                    // Viewport is a square of the shorter side, centred on the longer axis, e.g.
                    // 240x320 with margin 0 gives (x, y + 40, 240, 240).
                    if (width < height)
                    {
                        graphics3D.setViewport(x + margin, y + ((height - width) >> 1) + yOffset + margin, width - 2 * margin, width - 2 * margin);
                    }
                    else
                    {
                        graphics3D.setViewport(x + ((width - height) >> 1) + margin, y + yOffset + margin, height - 2 * margin, height - 2 * margin);
                    }

                    graphics3D.render(world);
                }
                catch (Throwable e)
                {
                    // The error is kept only if Settings.showErrors is set.
                    ErrorOverlay.setError(e);
                }
                finally
                {
                    graphics3D.releaseTarget();
                }

                break;
        }
    }

    // endregion
}
