/*
 * Checks Z80 instructions by running short programs in RAM at 0x4000, on a machine with an empty
 * lower ROM or with a handler at 0x38 for mode 1. Programs save results with PUSH, and PUSH AF
 * puts A above F, so word on the F address gives A * 256 + F. Tests poll the 0x5200 mark before
 * reading, so every store is done by then; the interrupt tests poll a counter instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Z80 CPU through amstrad: short programs run from RAM at 0x4000, their results read back
 * from memory. Each program pushes what it checks below 0x5100 and marks 0x5200 when done.
 */
public class z80test extends harness {

    // Runs the program and waits for its mark
    private void runToMark(int... program) throws Exception {
        cpu = machine(0);
        run(cpu, 0x4000, program);
        assertTrue(holds(cpu, 0x5200, 1));
    }

    @Test
    public void aluFlags() throws Exception {
        // The first push comes from 0x7F + 1 = 0x80: S, H from the low nibble, and V from two
        // positives giving a negative, so F = 0x80 + 0x10 + 0x04 = 0x94.
        runToMark(
            0x31, 0x00, 0x51,                 // ld sp,0x5100
            0x3e, 0x7f,                       // ld a,0x7f
            0xc6, 0x01,                       // add a,0x01
            0xf5,                             // push af
            0x37,                             // scf
            0x3e, 0xff,                       // ld a,0xff
            0xce, 0x00,                       // adc a,0x00
            0xf5,                             // push af
            0x3e, 0x80,                       // ld a,0x80
            0xd6, 0x01,                       // sub 0x01
            0xf5,                             // push af
            0x37,                             // scf
            0x3e, 0x00,                       // ld a,0x00
            0xde, 0x00,                       // sbc a,0x00
            0xf5,                             // push af
            0x3e, 0x10,                       // ld a,0x10
            0xfe, 0x20,                       // cp 0x20
            0xf5,                             // push af
            0x37,                             // scf
            0x06, 0x7f,                       // ld b,0x7f
            0x04,                             // inc b
            0xf5,                             // push af
            0xb7,                             // or a
            0x06, 0x80,                       // ld b,0x80
            0x05,                             // dec b
            0xf5,                             // push af
            0x21, 0xff, 0x7f,                 // ld hl,0x7fff
            0x11, 0x00, 0x00,                 // ld de,0x0000
            0x37,                             // scf
            0xed, 0x5a,                       // adc hl,de
            0xe5,                             // push hl
            0xf5,                             // push af
            0x21, 0x00, 0x00,                 // ld hl,0x0000
            0x11, 0x01, 0x00,                 // ld de,0x0001
            0xb7,                             // or a
            0xed, 0x52,                       // sbc hl,de
            0xe5,                             // push hl
            0xf5,                             // push af
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x52,                 // ld (0x5200),a
            0x18, 0xfe                        // loop: jr loop
        );
        // A then F of each push, downwards from 0x50FF
        assertEquals(0x8094, word(cpu, 0x50fe));   // S H V
        // 0xFF + 0 + carry = 0x100 leaves A 0 with Z, H and C; V stays clear because -1 + 1 does
        // not overflow: 0x40 + 0x10 + 0x01 = 0x51.
        assertEquals(0x0051, word(cpu, 0x50fc));   // Z H C
        // 0x80 - 1 = 0x7F: H from the nibble borrow, V from negative minus positive giving
        // positive, N, and bits 5 and 3 of 0x7F: 0x20 + 0x10 + 0x08 + 0x04 + 0x02 = 0x3E.
        assertEquals(0x7f3e, word(cpu, 0x50fa));   // H V N, bits 5 and 3
        // 0 - 0 - 1 = 0xFF: S, bits 5 and 3, H, N and the borrow as C: 0x80 + 0x20 + 0x10 + 0x08 +
        // 0x02 + 0x01 = 0xBB.
        assertEquals(0xffbb, word(cpu, 0x50f8));   // S H N C, bits 5 and 3
        // 0x10 - 0x20 = 0xF0 gives S, N and C; the low nibbles need no borrow, so H is clear: 0x80
        // + 0x20 + 0x02 + 0x01 = 0xA3.
        assertEquals(0x10a3, word(cpu, 0x50f6));   // CP: A kept, bit 5 from the operand
        assertEquals(0x95, cpu.amstrad_memory[0x50f4]);   // INC: S H V, carry kept
        // The OR A before it cleared carry, so the kept carry is 0 here, against the 1 that INC
        // kept.
        assertEquals(0x3e, cpu.amstrad_memory[0x50f2]);   // DEC: H V N, bits 5 and 3
        assertEquals(0x8000, word(cpu, 0x50f0));
        // 0x7FFF + 0 + 1 = 0x8000: H is the carry out of bit 11, and S and V come from the high
        // byte 0x80, which has bits 5 and 3 clear.
        assertEquals(0x94, cpu.amstrad_memory[0x50ee]);   // ADC HL: S H V
        assertEquals(0xffff, word(cpu, 0x50ec));
        // 0 - 1 = 0xFFFF: the high byte 0xFF gives S and bits 5 and 3, the borrow into bit 12
        // gives H, and the borrow out gives C.
        assertEquals(0xbb, cpu.amstrad_memory[0x50ea]);   // SBC HL: S H N C, bits 5 and 3
    }

    @Test
    public void daa() throws Exception {
        runToMark(
            0x31, 0x00, 0x51,                 // ld sp,0x5100
            0x3e, 0x15,                       // ld a,0x15
            0xc6, 0x27,                       // add a,0x27
            0x27,                             // daa
            0xf5,                             // push af
            0x3e, 0x42,                       // ld a,0x42
            0xd6, 0x15,                       // sub 0x15
            0x27,                             // daa
            0xf5,                             // push af
            0x3e, 0x99,                       // ld a,0x99
            0xc6, 0x01,                       // add a,0x01
            0x27,                             // daa
            0xf5,                             // push af
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x52,                 // ld (0x5200),a
            0x18, 0xfe                        // loop: jr loop
        );
        // 0x15 + 0x27 = 0x3C, and DAA adds 6 for the low nibble 0xC, giving BCD 42.
        assertEquals(0x42, cpu.amstrad_memory[0x50ff]);
        // 0x42 - 0x15 = 0x2D with N and H, so DAA subtracts 6, giving 27.
        assertEquals(0x27, cpu.amstrad_memory[0x50fd]);
        // 0x99 + 1 = 0x9A, and DAA adds 0x66; 0x100 leaves A 0 with carry, so 99 + 1 reads as 00
        // carry 1.
        assertEquals(0x00, cpu.amstrad_memory[0x50fb]);
        assertEquals(0x41, cpu.amstrad_memory[0x50fa] & 0x41);   // Z and C
    }

    @Test
    public void blockMoveAndOutput() throws Exception {
        // Nothing is pushed here, so SP is never set; 36 bytes of code come before the data, so
        // bytes is 0x4024.
        runToMark(
            0x21, 0x00, 0x60,                 // ld hl,0x6000
            0x36, 0xab,                       // ld (hl),0xab
            0x11, 0x01, 0x60,                 // ld de,0x6001
            0x01, 0xff, 0x00,                 // ld bc,0x00ff
            0xed, 0xb0,                       // ldir
            0x01, 0xff, 0x02,                 // ld bc,0x02ff
            0x21, 0x24, 0x40,                 // ld hl,bytes
            0xed, 0xb3,                       // otir
            0x01, 0xff, 0xbf,                 // ld bc,0xbfff
            0xed, 0x78,                       // in a,(c)
            0x32, 0x00, 0x50,                 // ld (0x5000),a
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x52,                 // ld (0x5200),a
            0x18, 0xfe,                       // loop: jr loop
            0x2a, 0x00                        // bytes: db 0x2a, 0x00
        );
        // LDIR copies forwards, so the first byte fills all 256, and stops at BC = 0.
        for (int addr = 0x6000; addr < 0x6100; addr++) assertEquals(0xab, cpu.amstrad_memory[addr]);
        // With BC 0x00FF the last destination is 0x60FF, so 0x6100 is never written.
        assertEquals(0, cpu.amstrad_memory[0x6100]);
        // OTIR decrements B first: 0x2A goes to port 0x01FF, CRTC register 0, then 0x00 to
        // 0x00FF, which selects register 0 again.
        assertEquals(0x2a, cpu.amstrad_memory[0x5000]);
    }

    @Test
    public void bitOperationsOnIndexed() throws Exception {
        // After 0xDD 0xCB the displacement comes before the operation byte, and 0xFE is -2, so
        // (ix-2) is 0x5FFE.
        runToMark(
            0x31, 0x00, 0x51,                 // ld sp,0x5100
            0xdd, 0x21, 0x00, 0x60,           // ld ix,0x6000
            0xdd, 0x36, 0x05, 0x00,           // ld (ix+5),0x00
            0xdd, 0x36, 0xfe, 0xff,           // ld (ix-2),0xff
            0xdd, 0x36, 0x01, 0x80,           // ld (ix+1),0x80
            0xdd, 0xcb, 0x05, 0xde,           // set 3,(ix+5)
            0xdd, 0xcb, 0xfe, 0x86,           // res 0,(ix-2)
            0xdd, 0xcb, 0x05, 0x5e,           // bit 3,(ix+5)
            0xf5,                             // push af
            0xdd, 0xcb, 0x05, 0x66,           // bit 4,(ix+5)
            0xf5,                             // push af
            0xb7,                             // or a
            0xdd, 0xcb, 0x01, 0x16,           // rl (ix+1)
            0xf5,                             // push af
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x52,                 // ld (0x5200),a
            0x18, 0xfe                        // loop: jr loop
        );
        assertEquals(0x08, cpu.amstrad_memory[0x6005]);
        assertEquals(0xfe, cpu.amstrad_memory[0x5ffe]);
        assertEquals(0x00, cpu.amstrad_memory[0x6001]);
        // The three PUSH AF put F at 0x50FE, 0x50FC and 0x50FA; mask 0x50 keeps H and Z.
        assertEquals(0x10, cpu.amstrad_memory[0x50fe] & 0x50);   // BIT 3: H, not Z
        assertEquals(0x50, cpu.amstrad_memory[0x50fc] & 0x50);   // BIT 4: H and Z
        // OR A cleared carry first, so RL turns 0x80 into 0x00 and shifts bit 7 out to C: Z, even
        // parity and C give 0x40 + 0x04 + 0x01 = 0x45.
        assertEquals(0x45, cpu.amstrad_memory[0x50fa]);          // RL: Z P C
    }

    @Test
    public void exchanges() throws Exception {
        runToMark(
            0x31, 0x00, 0x51,                 // ld sp,0x5100
            0x3e, 0x11,                       // ld a,0x11
            0x01, 0x33, 0x22,                 // ld bc,0x2233
            0x11, 0x55, 0x44,                 // ld de,0x4455
            0x21, 0x77, 0x66,                 // ld hl,0x6677
            0x08,                             // ex af,af'
            0xd9,                             // exx
            0x3e, 0x88,                       // ld a,0x88
            0x01, 0xaa, 0x99,                 // ld bc,0x99aa
            0x11, 0xcc, 0xbb,                 // ld de,0xbbcc
            0x21, 0xee, 0xdd,                 // ld hl,0xddee
            0xf5,                             // push af
            0xc5,                             // push bc
            0xd5,                             // push de
            0xe5,                             // push hl
            0x08,                             // ex af,af'
            0xd9,                             // exx
            0xf5,                             // push af
            0xc5,                             // push bc
            0xd5,                             // push de
            0xe5,                             // push hl
            0xeb,                             // ex de,hl
            0xd5,                             // push de
            0xe5,                             // push hl
            0x3e, 0x01,                       // ld a,1
            0x32, 0x00, 0x52,                 // ld (0x5200),a
            0x18, 0xfe                        // loop: jr loop
        );
        // No instruction here touches the flags, so only the A bytes are compared. The first four
        // pushes hold the alternate set: A 0x88, then BC, DE and HL below it.
        assertEquals(0x88, cpu.amstrad_memory[0x50ff]);
        assertEquals(0x99aa, word(cpu, 0x50fc));
        assertEquals(0xbbcc, word(cpu, 0x50fa));
        assertEquals(0xddee, word(cpu, 0x50f8));
        assertEquals(0x11, cpu.amstrad_memory[0x50f7]);
        assertEquals(0x2233, word(cpu, 0x50f4));
        assertEquals(0x4455, word(cpu, 0x50f2));
        assertEquals(0x6677, word(cpu, 0x50f0));
        // EX DE,HL swaps the pairs, so the push of DE stores 0x6677 and the push of HL stores
        // 0x4455.
        assertEquals(0x6677, word(cpu, 0x50ee));
        assertEquals(0x4455, word(cpu, 0x50ec));
    }

    @Test
    public void interruptMode1AndHalt() throws Exception {
        // The handler at 0x38 in ROM counts interrupts at 0x5000.
        cpu = machine(0x38,
            0xf5,                             // push af
            0x3a, 0x00, 0x50,                 // ld a,(0x5000)
            0x3c,                             // inc a
            0x32, 0x00, 0x50,                 // ld (0x5000),a
            0xf1,                             // pop af
            0xfb,                             // ei
            0xc9                              // ret
        );
        // Each pass of the loop waits in HALT and counts itself at 0x5001.
        run(cpu, 0x4000,
            0x31, 0x00, 0x80,                 // ld sp,0x8000
            0xed, 0x56,                       // im 1
            0xfb,                             // ei
            0x76,                             // loop: halt
            0x3a, 0x01, 0x50,                 // ld a,(0x5001)
            0x3c,                             // inc a
            0x32, 0x01, 0x50,                 // ld (0x5001),a
            0x18, 0xf6                        // jr loop
        );
        // JR 0xF6 at 0x400E jumps back 10 from 0x4010 to the HALT at 0x4006. The ROM handler ends
        // with EI then RET, because accepting an interrupt disables them and EI takes effect only
        // after RET.
        assertTrue(within(() -> cpu.amstrad_memory[0x5000] >= 3));
        // Parking stops execution, so neither counter moves between the reads below.
        park();
        // Equal counts mean each interrupt woke the HALT and was followed by exactly one pass of
        // the loop.
        assertEquals(cpu.amstrad_memory[0x5000], cpu.amstrad_memory[0x5001]);
    }

    @Test
    public void interruptMode2() throws Exception {
        // handler is 18 bytes past 0x4000, so HL gets 0x4012, stored low byte first at 0x60FF.
        // Mode 2 reads the vector at I * 256 plus the data-bus byte, so with I 0x60 the test
        // expects that byte to be 0xFF.
        cpu = machine(0);
        // The vector at 0x60FF leads to the handler, which counts at 0x5000.
        run(cpu, 0x4000,
            0x31, 0x00, 0x80,                 // ld sp,0x8000
            0x21, 0x12, 0x40,                 // ld hl,handler
            0x22, 0xff, 0x60,                 // ld (0x60ff),hl
            0x3e, 0x60,                       // ld a,0x60
            0xed, 0x47,                       // ld i,a
            0xed, 0x5e,                       // im 2
            0xfb,                             // ei
            0x18, 0xfe,                       // loop: jr loop
            0xf5,                             // handler: push af
            0x3a, 0x00, 0x50,                 // ld a,(0x5000)
            0x3c,                             // inc a
            0x32, 0x00, 0x50,                 // ld (0x5000),a
            0xf1,                             // pop af
            0xfb,                             // ei
            0xed, 0x4d                        // reti
        );
        // Every count needs the vector to reach the handler, and RETI to return to the loop after
        // EI has enabled interrupts again.
        assertTrue(within(() -> cpu.amstrad_memory[0x5000] >= 3));
    }
}
