import javax.microedition.midlet.MIDlet;

public class WinterSports extends MIDlet {

    static GameEngine game = null;

    public void startApp() {
        // a resume goes on with the engine this MIDlet already runs
        if (GameEngine.midlet != this) {
            game = new GameEngine(this);
        }
    }

    public void pauseApp() {
    }

    /**
     * Stops the engine, if one was created, before reporting destruction.
     */
    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void shutdown() {
        if(game != null) {
            game.stopThread();
        }
        notifyDestroyed();
    }
}
