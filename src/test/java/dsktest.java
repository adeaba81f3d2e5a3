/*
 * Builds disk images in memory, loads them into a fresh machine and drives the floppy controller
 * only through its data port. command writes command bytes, and read takes data and result bytes.
 * header and track lay out the image blocks. sectorByte fixes every data byte, so a read can be
 * compared with a recomputed array. Each Recalibrate or Seek is followed by Sense Interrupt
 * Status, and every result byte is read before the next command is written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * Disk images through loadDiskImage and the FDC's ports, as a CPC program drives them: the data
 * register at 0xFB7F.
 */
public class dsktest extends harness {

    // A disc header: its signature, then tracks, sides and the bytes from 0x32 on
    static void header(ByteArrayOutputStream image, String signature, int tracks, int... rest) {
        byte[] block = new byte[256];
        System.arraycopy(signature.getBytes(), 0, block, 0, signature.length());
        block[0x30] = (byte) tracks;
        block[0x31] = 1;
        for (int i = 0; i < rest.length; i++) block[0x32 + i] = (byte) rest[i];
        image.writeBytes(block);
    }

    // A track block: sector IDs C H R N with R from 0xC1, N 2, and 512 bytes each
    static void track(ByteArrayOutputStream image, int track, int sectors) {
        // Each track is a 256-byte info block and then its data, so 9 sectors make 256 + 9 * 512 =
        // 4864 bytes, 0x1300, the size the standard test passes at 0x32.
        byte[] block = new byte[256 + sectors * 512];
        System.arraycopy("Track-Info\r\n".getBytes(), 0, block, 0, 12);
        block[0x10] = (byte) track;
        block[0x14] = 2;
        block[0x15] = (byte) sectors;
        for (int s = 0; s < sectors; s++) {
            block[0x18 + s * 8] = (byte) track;
            block[0x1a + s * 8] = (byte) (0xc1 + s);
            block[0x1b + s * 8] = 2;
            for (int i = 0; i < 512; i++) block[256 + s * 512 + i] = (byte) sectorByte(track, s, i);
        }
        image.writeBytes(block);
    }

    // Byte i of sector s on the track: different in every sector
    static int sectorByte(int track, int s, int i) {
        // Tracks differ by 16 and sectors by 3 before the mask, so sector 1 of track 3 starts with
        // 3 * 16 + 1 * 3 = 51.
        return (track * 16 + s * 3 + i) & 0xff;
    }

    private void load(ByteArrayOutputStream image) throws Exception {
        cpu = machine(0);
        cpu.loadDiskImage("disk.dsk", new ByteArrayInputStream(image.toByteArray()), -1);
    }

    private void command(int... bytes) {
        for (int b : bytes) cpu.outb(0xfb7f, b, 0);
    }

    private int[] read(int count) {
        int[] bytes = new int[count];
        for (int i = 0; i < count; i++) bytes[i] = cpu.inb(0xfb7f);
        return bytes;
    }

    // Recalibrate, seek to track 1, Read ID there, then read sectors 0xC1 to 0xC2
    private void readTrackOne() {
        // Recalibrate must answer ST0 0x20 with cylinder 0, and the Seek to 1 must answer 0x20
        // with cylinder 1.
        command(0x07, 0x00);
        command(0x08);
        assertArrayEquals(new int[] {0x20, 0}, read(2));
        command(0x0f, 0x00, 0x01);
        command(0x08);
        assertArrayEquals(new int[] {0x20, 1}, read(2));
        command(0x4a, 0x00);
        assertEquals(1, read(7)[3]);
        // EOT 0xC2 makes the read run from 0xC1 through 0xC2, two 512-byte sectors; i >> 9 picks
        // the sector and i & 511 the byte, so expected[512] is sectorByte(1, 1, 0) = 19.
        command(0x46, 0x00, 1, 0, 0xc1, 2, 0xc2, 0x2a, 0xff);
        int[] expected = new int[1024];
        for (int i = 0; i < 1024; i++) expected[i] = sectorByte(1, i >> 9, i & 511);
        assertArrayEquals(expected, read(1024));
        assertArrayEquals(new int[] {0, 0, 0, 1, 0, 0xc2, 2}, read(7));
    }

    @Test
    public void standardImageReadsSectors() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        header(image, "MV - CPCEMU Disk-File\r\nDisk-Info\r\n", 2, 0x00, 0x13);
        track(image, 0, 9);
        track(image, 1, 9);
        load(image);
        readTrackOne();
        // No sector 0xD0 on track 1: abnormal termination, no data
        command(0x46, 0x00, 1, 0, 0xd0, 2, 0xd0, 0x2a, 0xff);
        assertArrayEquals(new int[] {0x40, 0x04, 0, 1, 0, 0xd0, 2}, read(7));
    }

    @Test
    public void extendedImageReadsSectorsPastAnUnformattedTrack() throws Exception {
        // Track blocks of 4, 9, no and 2 sectors
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Here one size byte per track sits from 0x34, in units of 256: 0x09 for 256 + 4 * 512,
        // 0x13 for nine sectors, 0 for track 2, which then gets no block, and 0x05 for 256 + 2 *
        // 512.
        header(image, "EXTENDED CPC DSK File\r\nDisk-Info\r\n", 4, 0, 0, 0x09, 0x13, 0x00, 0x05);
        track(image, 0, 4);
        track(image, 1, 9);
        track(image, 3, 2);
        load(image);
        readTrackOne();
        command(0x0f, 0x00, 0x03);
        command(0x4a, 0x00);
        // Finding cylinder 3 in the third block shows the loader skipped track 2's zero entry.
        assertEquals(3, read(7)[3]);
        // Drive 2 is drive 0, as for the seek
        command(0x46, 0x02, 3, 0, 0xc2, 2, 0xc2, 0x2a, 0xff);
        // Only the first byte is compared, but all 512 are read so that the result bytes come
        // next.
        assertEquals(sectorByte(3, 1, 0), read(512)[0]);
        assertArrayEquals(new int[] {0, 0, 0, 3, 0, 0xc2, 2}, read(7));
    }

    @Test
    public void noDiskAndInvalidCommand() throws Exception {
        cpu = machine(0);
        command(0x07, 0x00);
        command(0x08);
        // With no image the same Recalibrate ends with 0x58 instead of 0x20.
        assertArrayEquals(new int[] {0x58, 0}, read(2));
        // That interrupt was reported: none is pending now
        command(0x08);
        assertArrayEquals(new int[] {0x80}, read(1));
        command(0x00);
        assertArrayEquals(new int[] {0x80}, read(1));
    }
}
