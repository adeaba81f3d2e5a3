/*
 * Builds a window around a fixed-size panel, hands the panel to the emulator once the window
 * shows, loads the ROM files named by the first two arguments, resets, optionally loads a third
 * file, and then runs the emulator on the calling thread. The frame passes every AWT event except
 * window close to the emulator and turns paints into emulator repaints. Both do nothing until the
 * cpu field is set, which happens only after both ROMs have loaded.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.io.FileInputStream;

/**
 * The start: a window that holds the emulator and runs it.
 * Usage: cpc OSROM AMSDOSROM [file.dsk | file.sna]
 */
public class cpc extends Frame {

    // The emulator, once the window shows
    public amstrad cpu = null;

    public cpc() {
        super("Amstrad CPC");
    }

    /**
     * Keys, focus changes and clicks reach the emulator from its canvas through this frame.
     */
    public boolean handleEvent(Event event) {
        if (event.id == Event.WINDOW_DESTROY) {
            System.exit(0);
        }
        return cpu != null && cpu.handleEvent(event);
    }

    public void paint(Graphics g) {
        if (cpu != null) cpu.repaint();
    }

    public static void main(String[] args) throws Exception {
        int border = 20;

        // The canvas is 648 x 208, with the border on each side. amstrad takes the canvas's
        // Graphics and the container's background, so the window shows before it is built.
        cpc frame = new cpc();
        Panel container = new Panel();
        container.setLayout(null);
        // With a border of 20 the panel is 688 x 248 pixels.
        container.resize(648 + 2 * border, 208 + 2 * border);
        frame.add(container);
        frame.pack();
        frame.show();

        amstrad cpu = new amstrad(container);
        cpu.setBorderWidth(border);
        cpu.loadOSROM(args[0], new FileInputStream(args[0]));
        cpu.loadAMSDOSROM(args[1], new FileInputStream(args[1]));
        frame.cpu = cpu;
        cpu.reset();

        // reset() empties the drives, so a disk image or snapshot is loaded after it.
        if (args.length > 2) cpu.loadFile(args[2]);
        cpu.execute();
    }
}
