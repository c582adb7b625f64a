// Stand-in of the host (Minecraft 1.20.1): the client's key bindings and view options.
package net.minecraft.client;

public class Options {
    /**
     * Each binding is fixed to its default key and label here; the real Options reads bindings
     * from the options file and lets players rebind them.
     */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", "W");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", "A");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", "S");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", "D");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", "Space");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", "Left Shift");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", "Left Control");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", "E");
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", "F");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", "Q");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", "Right Button");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", "Left Button");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", "Middle Button");
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", "T");
    public final KeyMapping f_92100_ = new KeyMapping("key.command", "/");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", "Tab");
    public final KeyMapping keyAdvancements = new KeyMapping("key.advancements", "L");
    public final KeyMapping keySocialInteractions = new KeyMapping("key.socialInteractions", "P");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", "F5");
    public boolean f_92062_;
    public boolean f_92063_;

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
