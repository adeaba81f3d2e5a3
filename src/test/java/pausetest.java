/*
 * Sends keys and the field's Return to the emulator as AWT Events passed straight to handleEvent,
 * with the canvas or the field as target. The effects are checked through the machine's state:
 * pausedThread, the field's visibility, PC and RAM, the controller's port and runAtFullSpeed. One
 * test also reads the screen back with a Robot to find the speed text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.Test;

/**
 * Pause and load from the field, reset, and the speed switch with its text in the border, each
 * through handleEvent as the window hands on keys and the field's Return.
 */
public class pausetest extends harness {

    private boolean key(int id, int key) {
        return cpu.handleEvent(new Event(cpu.canvas, 0, id, 0, 0, key, 0));
    }

    // Return in the field with the given name
    private void enter(String name) {
        cpu.urlField.setText(name);
        // The text is set first, and the name also travels as the event's argument.
        cpu.handleEvent(new Event(cpu.urlField, Event.ACTION_EVENT, name));
    }

    @Test
    public void pauseLoadsFromTheFieldAndResumes() throws Exception {
        cpu = machine(0, 0x18, 0xfe);   // loop: jr loop
        start(cpu);
        key(Event.KEY_PRESS, Event.ESCAPE);
        assertTrue(within(() -> cpu.pausedThread != null));
        assertTrue(cpu.urlField.isVisible());

        // A failed load leaves the emulator paused and alive.
        enter("");
        // A fixed wait, since a failed load changes nothing that could be polled.
        Thread.sleep(1200);
        assertTrue(thread.isAlive());
        assertTrue(cpu.pausedThread != null);

        File sna = file(".sna", 0x10100, snapshot(0x8000,
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x91,                 // ld (0x9100),a
            0x18, 0xfe                        // loop: jr loop
        ));
        enter(sna.getPath());
        // PC and RAM show the snapshot loaded while paused; the 1 at 0x9100 appears only after
        // resuming.
        assertTrue(within(() -> cpu.PC() == 0x8000 && cpu.amstrad_memory[0x8000] == 0x3e));
        assertTrue(cpu.pausedThread != null);

        // A name ending in .dsk, in any case, is a disk image: drive A then reads as ready.
        File dsk = file(".DSK", 0x100, 'M', 'V', ' ', '-', ' ', 'C', 'P', 'C');
        enter(dsk.getPath());
        Thread.sleep(1200);
        cpu.outb(0xfb7f, 0x07, 0);   // Recalibrate
        cpu.outb(0xfb7f, 0x00, 0);
        cpu.outb(0xfb7f, 0x08, 0);   // Sense Interrupt Status
        // ST0 is 0x20 here, against 0x58 with no image; the second result byte is read only to end
        // the result phase.
        assertEquals(0x20, cpu.inb(0xfb7f));
        cpu.inb(0xfb7f);

        key(Event.KEY_PRESS, Event.ESCAPE);
        assertTrue(within(() -> cpu.pausedThread == null));
        assertTrue(holds(cpu, 0x9100, 1));
    }

    @Test
    public void endResetsAtTheNextInterrupt() throws Exception {
        cpu = machine(0,
            0x21, 0x00, 0x50,                 // ld hl,0x5000
            0x34,                             // inc (hl)
            0x18, 0xfe                        // loop: jr loop
        );
        start(cpu);
        assertTrue(holds(cpu, 0x5000, 1));
        key(Event.KEY_ACTION, Event.END);
        // The count reaches 2, not 1, so RAM survives the reset and the ROM code at 0 runs again.
        assertTrue(holds(cpu, 0x5000, 2));
    }

    @Test
    public void pageUpSwitchesSpeedAndTheBorderShowsIt() throws Exception {
        cpu = machine(0);
        // An empty task on the event thread, so pending window events are handled before the speed
        // is checked.
        EventQueue.invokeAndWait(() -> { });
        Thread.sleep(300);
        assertTrue(cpu.runAtFullSpeed);
        key(Event.KEY_ACTION, Event.PGUP);
        assertFalse(cpu.runAtFullSpeed);
        key(Event.KEY_ACTION_RELEASE, Event.PGUP);
        assertFalse(cpu.runAtFullSpeed);

        // The strip below the canvas holds red text.
        Toolkit.getDefaultToolkit().sync();
        Point corner = cpu.parent.getLocationOnScreen();
        BufferedImage strip = new Robot().createScreenCapture(new Rectangle(corner.x, corner.y + 228, 688, 20));
        int red = 0;
        for (int x = 0; x < strip.getWidth(); x++) {
            for (int y = 0; y < strip.getHeight(); y++) {
                int rgb = strip.getRGB(x, y);
                // A pixel counts as red when its red channel is above 128 and green and blue are
                // below 64; more than 20 of them must be found.
                if (((rgb >> 16) & 0xff) > 128 && ((rgb >> 8) & 0xff) < 64 && (rgb & 0xff) < 64) red++;
            }
        }
        assertTrue(red > 20);

        // A second press switches back to full speed.
        key(Event.KEY_ACTION, Event.PGUP);
        assertTrue(cpu.runAtFullSpeed);
    }
}
