package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a dialog over the current screen and puts that screen back when the dialog is dismissed.
 */
public final class DialogManager {

    private MIDlet midlet;
    private Displayable previous;

    public DialogManager(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Remembers what is on screen and shows the dialog.
     */
    public final void show(Displayable dialog) {
        Display display = Display.getDisplay(midlet);
        // Read before setCurrent, or the dialog itself would be remembered and dismiss would leave
        // it on screen.
        previous = display.getCurrent();
        display.setCurrent(dialog);
    }

    /**
     * Puts back what was on screen when the dialog was shown.
     */
    public final void dismiss() {
        // Before any show, previous is null; a second dismiss shows the same screen again.
        Display.getDisplay(midlet).setCurrent(previous);
    }
}
