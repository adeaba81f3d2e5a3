/*
 * Builds a snapshot whose registers all differ, loads it from memory and runs it. The program
 * pushes every register pair onto the stack it resumes with, leaving a copy of each in RAM for the
 * asserts. A pixel check shows which bank the screen was taken from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;

/**
 * Snapshots through loadSnapshot: the program in the file stores the registers it resumes with.
 */
public class snatest extends harness {

    @Test
    public void snapshotResumesItsRegistersAndScreen() throws Exception {
        int[] sna = snapshot(0x8000,
            0xf5,                             // push af
            0xc5,                             // push bc
            0xd5,                             // push de
            0xe5,                             // push hl
            0xdd, 0xe5,                       // push ix
            0xfd, 0xe5,                       // push iy
            0xed, 0x73, 0x00, 0x91,           // ld (0x9100),sp
            0x08,                             // ex af,af'
            0xd9,                             // exx
            0xf5,                             // push af
            0xc5,                             // push bc
            0xd5,                             // push de
            0xe5,                             // push hl
            0x3e, 0x01,                       // ld a,1
            0x32, 0x02, 0x91,                 // ld (0x9102),a
            0x76,                             // loop: halt
            0x18, 0xfd                        // jr loop
        );
        // From 0x11: F A C B E D L H R I, IFF1 IFF2, IX IY SP PC, IM, then F' A' C' B' E' D' L' H'
        int[] registers = {0xd7, 0xa1, 0xc2, 0xb2, 0xe3, 0xd3, 0x58, 0x48, 0, 0, 1, 1,
            0x34, 0x12, 0x78, 0x56, 0x00, 0x90, 0x00, 0x80, 1,
            0x3c, 0x1a, 0x2c, 0x2b, 0x4e, 0x4d, 0x6f, 0x6e};
        // Copied from 0x11, so F 0xD7 and A 0xA1 read back as the word 0xA1D7; SP becomes 0x9000
        // and PC 0x8000, each low byte first.
        System.arraycopy(registers, 0, sna, 0x11, registers.length);
        // IFF1, IFF2 and mode 1 let interrupts reach 0x38 while the loop halts; with both ROMs off
        // that is RAM, and this handler returns to the loop.
        sna[0x100 + 0x38] = 0xfb;   // the interrupt handler: EI, RET
        sna[0x100 + 0x39] = 0xc9;
        // R12 = 0x10: the screen is the bank at 0x4000, not the one at 0xC000
        sna[0x43 + 12] = 0x10;
        sna[0x100 + 0x4000] = 0xf0;
        // In mode 1, 0xF0 gives pen 1 in all four pixels of the byte and 0x0F gives pen 2, so the
        // colours show which bank was displayed.
        sna[0x100 + 0xc000] = 0x0f;
        byte[] file = new byte[sna.length];
        for (int i = 0; i < sna.length; i++) file[i] = (byte) sna[i];

        cpu = machine(0);
        cpu.loadSnapshot("test.sna", new ByteArrayInputStream(file), -1);
        start(cpu);
        assertTrue(holds(cpu, 0x9102, 1));
        // Six pushes from 0x9000 fill 0x8FFE down to 0x8FF4, which is also the SP stored at
        // 0x9100; the four alternate pairs go below.
        assertEquals(0xa1d7, word(cpu, 0x8ffe));
        assertEquals(0xb2c2, word(cpu, 0x8ffc));
        assertEquals(0xd3e3, word(cpu, 0x8ffa));
        assertEquals(0x4858, word(cpu, 0x8ff8));
        assertEquals(0x1234, word(cpu, 0x8ff6));
        assertEquals(0x5678, word(cpu, 0x8ff4));
        assertEquals(0x8ff4, word(cpu, 0x9100));
        assertEquals(0x1a3c, word(cpu, 0x8ff2));
        assertEquals(0x2b2c, word(cpu, 0x8ff0));
        assertEquals(0x4d4e, word(cpu, 0x8fee));
        assertEquals(0x6e6f, word(cpu, 0x8fec));
        assertEquals(1, cpu.IM());
        // Pen 1 from 0x4000, then pen 0
        int yellow = 0xffffff00, blue = 0xff000080;
        assertTrue(within(() -> cpu.pix[3] == yellow && cpu.pix[4] == blue));
    }
}
