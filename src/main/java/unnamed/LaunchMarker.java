/*
 * A NamedCommand whose name _LAUNCH replaces the one given to the parent constructor, and whose
 * isValid check always passes.
 */
package unnamed;

public class LaunchMarker extends NamedCommand {
    public LaunchMarker() {
        super("dummy");
        name = "_LAUNCH";
    }

    @Override
    protected final boolean isValid() {
        return true;
    }
}
