/*
 * JUnit tests that start the emulator, run short Z80 programs on it, and check the pixels it
 * shows, a keyboard row it reads and a wait it leaves. Programs are int arrays of opcode bytes,
 * built with outs and join from port lists and trailing code. Most tests take a machine from
 * machine(0) and start code at 0x4000 with run(). One test instead calls cpc.main on a daemon
 * thread with generated ROM files and finds its window among the open frames. Conditions are
 * passed to within() or holds(), and their results are asserted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;

/**
 * The start, the screen, the keyboard and frame flyback.
 */
public class cpctest extends harness {

    // CRTC R1 = 40, R6 = 25, R9 = 7 and R12 = 0x30: the standard screen at 0xC000
    static final int[] screen = {0xbc01, 0xbd28, 0xbc06, 0xbd19, 0xbc09, 0xbd07, 0xbc0c, 0xbd30};

    /**
     * Colours are ARGB ints with full alpha, matched by shows() against the first entries of
     * cpu.pix.
     */
    static final int BLACK = 0xff000000, YELLOW = 0xffffff00, CYAN = 0xff00ffff, RED = 0xffff0000;
    static final int BLUE = 0xff0000ff, DARK_BLUE = 0xff000080;

    // LD BC,port and OUT (C),C for each port, whose low byte is the value sent, then the rest
    static int[] outs(int[] ports, int... rest) {
        int[] code = new int[ports.length * 5 + rest.length];
        for (int i = 0; i < ports.length; i++) {
            // Each port becomes five bytes, LD BC,port and ED 49, so the port's low byte is both C
            // and the value written: 0xbc01 becomes 01 01 BC ED 49.
            int[] out = {0x01, ports[i] & 0xff, ports[i] >> 8, 0xed, 0x49};
            System.arraycopy(out, 0, code, i * 5, 5);
        }
        System.arraycopy(rest, 0, code, ports.length * 5, rest.length);
        return code;
    }

    static int[] join(int[] a, int... b) {
        int[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private boolean shows(int... colours) throws InterruptedException {
        // Only the first colours.length pixels are compared, and the comparison is handed to
        // within() as a condition instead of being checked once.
        return within(() -> Arrays.equals(Arrays.copyOf(cpu.pix, colours.length), colours));
    }

    @Test
    public void startShowsTheRomsScreen() throws Exception {
        // Mode 1, pen 0 dark blue and pen 1 yellow, then four pixels of pen 1 at 0xC000
        int[] rom = outs(join(screen, 0x7f89, 0x7f00, 0x7f44, 0x7f01, 0x7f4a),
            0x3e, 0xf0,                       // ld a,0xf0
            0x32, 0x00, 0xc0,                 // ld (0xc000),a
            0x18, 0xfe                        // loop: jr loop
        );
        // The program goes in the first ROM file, the one main loads as the OS ROM; the AMSDOS
        // file gets no program bytes. The closing 18 FE jumps to itself.
        File os = file(".rom", 0x8000, rom);
        File amsdos = file(".rom", 0x4000);
        thread = new Thread(() -> {
            try {
                cpc.main(new String[] {os.getPath(), amsdos.getPath()});
            }
            catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
        // The daemon flag keeps the never-ending emulator loop in main from holding the JVM open
        // after the test.
        thread.setDaemon(true);
        thread.start();
        // A one-element array lets the lambda below hand the frame back.
        cpc[] window = new cpc[1];
        assertTrue(within(() -> {
            for (Frame frame : Frame.getFrames()) {
                // A frame counts only once its cpu is set, which main does after both ROMs load.
                if (frame instanceof cpc && ((cpc) frame).cpu != null) window[0] = (cpc) frame;
            }
            return window[0] != null;
        }));
        cpu = window[0].cpu;
        assertTrue(shows(YELLOW, YELLOW, YELLOW, YELLOW, DARK_BLUE, DARK_BLUE, DARK_BLUE, DARK_BLUE));
        assertEquals("Amstrad CPC", window[0].getTitle());
        // A key press on the canvas goes through the frame, which returns whatever the emulator's
        // handleEvent returns.
        assertTrue(window[0].handleEvent(new Event(cpu.canvas, 0, Event.KEY_PRESS, 0, 0, 'a', 0)));
    }

    // Mode m with pens 1, 2, 3 and 8 yellow, cyan, red and blue, and two bytes at 0xC000
    private void draw(int mode, int byte1, int byte2) throws Exception {
        cpu = machine(0);
        run(cpu, 0x4000, outs(join(screen, 0x7f8c | mode, 0x7f01, 0x7f4a, 0x7f02, 0x7f53, 0x7f03, 0x7f4c, 0x7f08, 0x7f55),
            0x3e, byte1,                      // ld a,byte1
            0x32, 0x00, 0xc0,                 // ld (0xc000),a
            0x3e, byte2,                      // ld a,byte2
            0x32, 0x01, 0xc0,                 // ld (0xc001),a
            0x18, 0xfe                        // loop: jr loop
        ));
    }

    @Test
    public void screenModesDecodePens() throws Exception {
        // Mode 0: two pixels a byte, each two wide, the left from bits 7 3 5 1
        draw(0, 0x80, 0x42);
        // Byte 0x80 gives the left pixel pen 1 and the right pixel pen 0. Byte 0x42 has bits 6 and
        // 1, which make its right pixel pen 1 and its left pixel pen 8, since bit 1 is the fourth
        // of 7 3 5 1.
        assertTrue(shows(YELLOW, YELLOW, BLACK, BLACK, BLUE, BLUE, YELLOW, YELLOW));
        park();
        // Mode 1: four pixels a byte, pen bits from bits 7 and 3
        draw(1, 0x88, 0x24);
        // 0x88 has bits 7 and 3, which give the first pixel pen 3. In 0x24, bit 2 gives the second
        // pixel pen 2 and bit 5 gives the third pixel pen 1.
        assertTrue(shows(RED, BLACK, BLACK, BLACK, BLACK, CYAN, YELLOW, BLACK));
        park();
        // Mode 2: pens 0 and 1, from bits 7 5 3 1 of each byte
        draw(2, 0x80, 0x20);
        assertTrue(shows(YELLOW, BLACK, BLACK, BLACK, BLACK, YELLOW, BLACK, BLACK));
    }

    @Test
    public void keyboardRowReadThroughPsg() throws Exception {
        // The loop below is 39 bytes long, so its closing 18 D9, an offset of -39, lands back on
        // the first ld.
        cpu = machine(0);
        // Reads keyboard row 8 through PSG register 14 into 0x5000, again and again
        run(cpu, 0x4000,
            0x01, 0x0e, 0xf4,                 // loop: ld bc,0xf40e
            0xed, 0x49,                       // out (c),c
            0x01, 0xc0, 0xf6,                 // ld bc,0xf6c0
            0xed, 0x49,                       // out (c),c
            0x01, 0x00, 0xf6,                 // ld bc,0xf600
            0xed, 0x49,                       // out (c),c
            0x01, 0x92, 0xf7,                 // ld bc,0xf792
            0xed, 0x49,                       // out (c),c
            0x01, 0x48, 0xf6,                 // ld bc,0xf648
            0xed, 0x49,                       // out (c),c
            0x06, 0xf4,                       // ld b,0xf4
            0xed, 0x78,                       // in a,(c)
            0x32, 0x00, 0x50,                 // ld (0x5000),a
            0x01, 0x82, 0xf7,                 // ld bc,0xf782
            0xed, 0x49,                       // out (c),c
            0x18, 0xd9                        // jr loop
        );
        // No key is down, so row 8 reads all ones.
        assertTrue(holds(cpu, 0x5000, 0xff));
        cpu.handleEvent(new Event(cpu.canvas, 0, Event.KEY_PRESS, 0, 0, 'a', 0));
        assertTrue(holds(cpu, 0x5000, 0xdf));   // A is row 8, bit 5
        cpu.handleEvent(new Event(cpu.canvas, 0, Event.KEY_RELEASE, 0, 0, 'a', 0));
        assertTrue(holds(cpu, 0x5000, 0xff));
    }

    @Test
    public void frameFlybackEndsAWait() throws Exception {
        // jr nc with 0xFB, an offset of -5, goes back over in, rra and itself. rra moves bit 0 of
        // the port value into carry, so the loop ends once that bit reads 1.
        cpu = machine(0);
        run(cpu, 0x4000,
            0x01, 0x82, 0xf7,                 // ld bc,0xf782
            0xed, 0x49,                       // out (c),c
            0x06, 0xf5,                       // ld b,0xf5
            0xed, 0x78,                       // wait: in a,(c)
            0x1f,                             // rra
            0x30, 0xfb,                       // jr nc,wait
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x50,                 // ld (0x5000),a
            0x18, 0xfe                        // loop: jr loop
        );
        // The 1 at 0x5000 shows that the wait loop ended.
        assertTrue(holds(cpu, 0x5000, 1));
    }
}
