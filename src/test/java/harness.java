import java.awt.Frame;
import java.awt.Panel;
import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;
import org.junit.After;

/**
 * Test helper: an amstrad on a shown window, built as cpc builds it, with a lower ROM made from
 * the test's bytes, and programs run on a daemon thread until the test parks them.
 */
public class harness {

    // The machine under test
    protected amstrad cpu;

    // Builds and resets the machine, its lower ROM holding the code at addr
    public static amstrad machine(int addr, int... code) throws Exception {
        Frame frame = new Frame();
        Panel container = new Panel();
        container.setLayout(null);
        container.resize(688, 248);
        frame.add(container);
        frame.pack();
        frame.show();
        amstrad cpu = new amstrad(container);
        cpu.setBorderWidth(20);
        byte[] rom = new byte[0x8000];
        for (int i = 0; i < code.length; i++) rom[addr + i] = (byte) code[i];
        cpu.loadOSROM("os", new ByteArrayInputStream(rom));
        cpu.reset();
        return cpu;
    }

    // Pokes the code into RAM at addr and runs it from there
    public static Thread run(amstrad cpu, int addr, int... code) {
        for (int i = 0; i < code.length; i++) cpu.pokeb(addr + i, code[i]);
        cpu.PC(addr);
        return start(cpu);
    }

    public static Thread start(amstrad cpu) {
        Thread thread = new Thread(cpu::execute);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Waits up to five seconds for the condition
    public static boolean within(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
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
        if (cpu == null || cpu.pausedThread != null) return;
        cpu.pauseOrResume();
        within(() -> cpu.pausedThread != null);
    }
}
