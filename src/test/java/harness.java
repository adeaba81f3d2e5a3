/*
 * Sets up the emulator for the tests and drives it. machine builds a shown AWT window, an amstrad
 * inside it and a lower ROM from the given bytes, then resets it. snapshot and file make inputs
 * for the loaders. run and start launch execute on a daemon thread kept in thread, and within and
 * holds poll for results. Subclasses set cpu before starting, because park reads both cpu and
 * thread after each test.
 */
import java.awt.Frame;
import java.awt.Panel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.After;

/**
 * Test helper: an amstrad on a shown window, built as cpc builds it, with a lower ROM made from
 * the test's bytes, and programs run on a daemon thread until the test parks them.
 */
public class harness {

    // The machine under test, and the thread that runs it
    protected amstrad cpu;
    protected Thread thread;

    // Builds and resets the machine, its lower ROM holding the code at addr
    public static amstrad machine(int addr, int... code) throws Exception {
        Frame frame = new Frame();
        Panel container = new Panel();
        container.setLayout(null);
        // The panel is 688 by 248; pausetest reads its bottom 20 rows, from 228 down, as the strip
        // below the canvas.
        container.resize(688, 248);
        frame.add(container);
        frame.pack();
        frame.show();
        amstrad cpu = new amstrad(container);
        cpu.setBorderWidth(20);
        byte[] rom = new byte[0x8000];
        // The code lands at offset addr of the 32K image, so machine(0x38, ...) puts a handler at
        // 0x38; every other byte stays 0.
        for (int i = 0; i < code.length; i++) rom[addr + i] = (byte) code[i];
        cpu.loadOSROM("os", new ByteArrayInputStream(rom));
        cpu.reset();
        return cpu;
    }

    // A snapshot in the SNA format that resumes the code, in its RAM at pc, in mode 1 with both
    // ROMs off, pens 0 and 1 dark blue and yellow, the standard screen at 0xC000 and PPI control
    // 0x82. Each value is a byte of the file.
    public static int[] snapshot(int pc, int... code) {
        // A 0x100-byte header comes before 64K of RAM, so address a is index 0x100 + a, as the
        // arraycopy below uses; PC is stored low byte first.
        int[] sna = new int[0x10100];
        for (int i = 0; i < 8; i++) sna[i] = "MV - SNA".charAt(i);
        sna[0x10] = 1;
        sna[0x23] = pc & 0xff;
        sna[0x24] = pc >> 8;
        sna[0x2f] = 0x04;
        sna[0x30] = 0x0a;
        sna[0x40] = 0x8d;
        sna[0x41] = 0xc0;
        // CRTC register n is kept at 0x43 + n.
        sna[0x43 + 1] = 40;
        sna[0x43 + 6] = 25;
        sna[0x43 + 9] = 7;
        sna[0x43 + 12] = 0x30;
        sna[0x59] = 0x82;
        System.arraycopy(code, 0, sna, 0x100 + pc, code.length);
        return sna;
    }

    // A temporary file of size bytes that begins with the given ones
    public static File file(String suffix, int size, int... bytes) throws IOException {
        File file = File.createTempFile("amstrad", suffix);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int b : bytes) out.write(b);
            // size must be at least bytes.length, or the padding array cannot be made.
            out.write(new byte[size - bytes.length]);
        }
        return file;
    }

    // Pokes the code into RAM at addr and runs it from there
    public Thread run(amstrad cpu, int addr, int... code) {
        for (int i = 0; i < code.length; i++) cpu.pokeb(addr + i, code[i]);
        cpu.PC(addr);
        return start(cpu);
    }

    public Thread start(amstrad cpu) {
        thread = new Thread(cpu::execute);
        // A daemon thread, so a program still looping does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Waits up to five seconds for the condition
    public static boolean within(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The condition is tested before the first sleep, so one that already holds returns at
        // once; a timeout returns false rather than throwing, so callers assert the result.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    // Waits for the byte at addr in RAM to hold value
    public static boolean holds(amstrad cpu, int addr, int value) throws InterruptedException {
        return within(() -> cpu.amstrad_memory[addr] == value);
    }

    public static int word(amstrad cpu, int addr) {
        return cpu.amstrad_memory[addr] | (cpu.amstrad_memory[addr + 1] << 8);
    }

    // Parks the emulator's thread in its pause loop
    @After
    public void park() throws InterruptedException {
        // Returns at once when no thread was started or it is already parked, as after z80test's
        // own call to park.
        if (thread == null || cpu.pausedThread != null) return;
        cpu.pauseOrResume();
        within(() -> cpu.pausedThread != null);
    }
}
