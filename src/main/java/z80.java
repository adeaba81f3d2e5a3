/**
 * The Z80 CPU, written from the Z80's documented behaviour. A subclass gives it memory and ports
 * through the six abstract methods; execute() then runs instructions for ever, counting T-states,
 * and calls interrupt() once every 1/300 s of the clock.
 */
public abstract class z80 {

    // Flag bits of F
    private static final int F_C = 0x01;
    private static final int F_N = 0x02;
    private static final int F_PV = 0x04;
    private static final int F_3 = 0x08;
    private static final int F_H = 0x10;
    private static final int F_5 = 0x20;
    private static final int F_Z = 0x40;
    private static final int F_S = 0x80;

    // The flag tested by condition codes 0-1, 2-3, 4-5 and 6-7 (NZ Z, NC C, PO PE, P M)
    private static final int[] condition_flags = {F_Z, F_C, F_PV, F_S};

    // Sign, zero and bits 5 and 3 of each byte, and the same with its parity in P/V
    private static final int[] sz53 = new int[256];
    private static final int[] sz53p = new int[256];

    static {
        for (int v = 0; v < 256; v++) {
            sz53[v] = (v & (F_S | F_5 | F_3)) | (v == 0 ? F_Z : 0);
            int parity = v ^ (v >> 4);
            parity ^= parity >> 2;
            parity ^= parity >> 1;
            sz53p[v] = sz53[v] | ((parity & 1) == 0 ? F_PV : 0);
        }
    }

    // Registers, each held as an int from 0 to 255 (or 65535); the alternate set ends in 2
    private int a, f, b, c, d, e, h, l;
    private int a2, f2, b2, c2, d2, e2, h2, l2;
    private int ix, iy, sp, pc, i, r, im;
    /**
     * halted makes execute() skip instruction fetches and count NOP time instead, until
     * interrupt() clears it or PC(int) is called.
     */
    private boolean iff1, iff2, halted;

    // T-states run in the current interrupt period, and the length of a period
    private int tstates;
    private final int tstatesPerInterrupt;

    // Set by EI, so that the instruction after it runs before an interrupt is taken
    private boolean eiJustDone;

    // What stands for HL in the current instruction: 0 HL, 1 IX (DD prefix), 2 IY (FD prefix)
    private int xy;


    public z80(double clockFrequencyInMHz) {
        // A period is clock/300 whole T-states, truncated: at 4.0 MHz that is 4000000 / 300 =
        // 13333.
        tstatesPerInterrupt = (int) (clockFrequencyInMHz * 1000000 / 300);
    }


    /*
       Memory and ports, given by the machine
    */
    public abstract int peekb(int addr);

    public abstract void pokeb(int addr, int data);

    public abstract int peekw(int addr);

    public abstract void pokew(int addr, int word);

    public abstract int inb(int port);

    // tstates: the T-states run so far in the current interrupt period
    public abstract void outb(int port, int data, int tstates);


    /*
       Registers
    */
    public int A() { return a; }
    /**
     * Each setter masks to the register width, so callers may pass sums or negative values; -1
     * stored through A(int) reads back as 0xFF.
     */
    public void A(int v) { a = v & 0xff; }
    public int F() { return f; }
    public void F(int v) { f = v & 0xff; }
    public int B() { return b; }
    public void B(int v) { b = v & 0xff; }
    public int C() { return c; }
    public void C(int v) { c = v & 0xff; }
    public int D() { return d; }
    public void D(int v) { d = v & 0xff; }
    public int E() { return e; }
    public void E(int v) { e = v & 0xff; }
    public int H() { return h; }
    public void H(int v) { h = v & 0xff; }
    public int L() { return l; }
    public void L(int v) { l = v & 0xff; }

    public int BC() { return (b << 8) | c; }
    /**
     * The high byte goes to B and the low byte to C: 0x1234 gives B 0x12 and C 0x34.
     */
    public void BC(int v) { b = (v >> 8) & 0xff; c = v & 0xff; }
    public int DE() { return (d << 8) | e; }
    public void DE(int v) { d = (v >> 8) & 0xff; e = v & 0xff; }
    public int HL() { return (h << 8) | l; }
    public void HL(int v) { h = (v >> 8) & 0xff; l = v & 0xff; }

    public int IX() { return ix; }
    public void IX(int v) { ix = v & 0xffff; }
    public int IY() { return iy; }
    public void IY(int v) { iy = v & 0xffff; }
    public int SP() { return sp; }
    public void SP(int v) { sp = v & 0xffff; }
    public int PC() { return pc; }
    // A new PC also ends a HALT, as when a loader moves the CPU to other code.
    public void PC(int v) { pc = v & 0xffff; halted = false; }

    public int I() { return i; }
    public void I(int v) { i = v & 0xff; }
    public int R() { return r; }
    public void R(int v) { r = v & 0xff; }
    public int IM() { return im; }
    /**
     * IM is stored unmasked; interrupt() uses vector mode for 2 and treats every other value like
     * IM 1.
     */
    public void IM(int v) { im = v; }

    public boolean IFF1() { return iff1; }
    public void IFF1(boolean v) { iff1 = v; }
    public boolean IFF2() { return iff2; }
    public void IFF2(boolean v) { iff2 = v; }

    public void ex_af_af() {
        int t = a; a = a2; a2 = t;
        t = f; f = f2; f2 = t;
    }

    public void exx() {
        int t = b; b = b2; b2 = t;
        t = c; c = c2; c2 = t;
        t = d; d = d2; d2 = t;
        t = e; e = e2; e2 = t;
        t = h; h = h2; h2 = t;
        t = l; l = l2; l2 = t;
    }


    /*
       Reset, interrupt and the main loop
    */
    public void reset() {
        // Only PC, the interrupt flip-flops and mode, I, R and the HALT latch are cleared; the
        // other registers, the T-state count and the EI latch keep their values.
        pc = 0;
        iff1 = iff2 = false;
        im = 0;
        i = r = 0;
        halted = false;
    }

    /**
     * One maskable interrupt.
     * @return the T-states it took, 0 while interrupts are disabled
     */
    public int interrupt() {
        // When IFF1 is clear this returns 0, and execute() has already dropped the period's
        // T-states, so the request is not kept for later.
        if (!iff1) return 0;
        // PC already points past a HALT, so the return address is the next instruction.
        halted = false;
        iff1 = iff2 = false;
        // Accepting an interrupt advances R as an opcode fetch does.
        countFetch();
        push(pc);
        if (im == 2) {
            // The vector word is read from (I << 8) | 0xFF, with 0xFF taken as the low byte; with
            // I 0x38 that is the word at 0x38FF.
            pc = peekw((i << 8) | 0xff);
            return 19;
        }
        // IM 0 reads 0xFF, RST 38H, from the idle bus, so it acts as IM 1.
        pc = 0x38;
        return 13;
    }

    public void execute() {
        while (true) {
            // The check runs only between instructions, so an instruction that crosses the end of
            // the period finishes first and its overshoot carries over: with 13333 per period and
            // 13340 reached, 7 plus the interrupt's 13 start the next period. Right after EI the
            // check is skipped for one instruction.
            if (tstates >= tstatesPerInterrupt && !eiJustDone) {
                tstates -= tstatesPerInterrupt;
                tstates += interrupt();
            }
            eiJustDone = false;
            if (halted) {
                // A HALT fetches NOPs, 4 T-states each, until the period ends.
                int nops = (tstatesPerInterrupt - tstates + 3) >> 2;
                tstates += nops << 2;
                // R gains one count per NOP in its low seven bits, the same as calling
                // countFetch() that many times.
                r = (r & 0x80) | ((r + nops) & 0x7f);
                continue;
            }
            // xy is cleared before every instruction, so a DD or FD prefix changes only the
            // instruction it leads.
            xy = 0;
            step(fetchOpcode());
        }
    }


    /*
       Fetches and the stack
    */

    // R counts opcode fetches in its low 7 bits; bit 7 stays as it was set.
    private void countFetch() {
        // From 0xFF, R becomes 0x80: the low bits wrap from 0x7F to 0 and bit 7 stays.
        r = (r & 0x80) | ((r + 1) & 0x7f);
    }

    private int fetchOpcode() {
        countFetch();
        // Only opcode bytes come through here; operand and displacement bytes use fetch() and
        // leave R alone.
        return fetch();
    }

    private int fetch() {
        int v = peekb(pc);
        // PC wraps from 0xFFFF to 0.
        pc = (pc + 1) & 0xffff;
        return v;
    }

    private int fetchWord() {
        int v = peekw(pc);
        pc = (pc + 2) & 0xffff;
        return v;
    }

    private void push(int v) {
        // SP is decremented before the write, and pop() reads before incrementing, so SP points at
        // the last word pushed; from SP 0 a push writes at 0xFFFE.
        sp = (sp - 2) & 0xffff;
        pokew(sp, v);
    }

    private int pop() {
        int v = peekw(sp);
        sp = (sp + 2) & 0xffff;
        return v;
    }


    /*
       Operands as the opcode's fields name them
    */

    // Register n of B C D E H L - A (6 is memory, left to the caller); sel 1 or 2 makes H and L
    // the halves of IX or IY.
    private int get8(int n, int sel) {
        switch (n) {
          case 0: return b;
          case 1: return c;
          case 2: return d;
          case 3: return e;
          // With IX 0x1234, n 4 gives 0x12 and n 5 gives 0x34.
          case 4: return sel == 0 ? h : (sel == 1 ? ix : iy) >> 8;
          case 5: return sel == 0 ? l : (sel == 1 ? ix : iy) & 0xff;
          default: return a;
        }
    }

    private void set8(int n, int v, int sel) {
        switch (n) {
          case 0: b = v; break;
          case 1: c = v; break;
          case 2: d = v; break;
          case 3: e = v; break;
          case 4:
            // Writing one half of IX or IY keeps the other half: IX 0x1234 with n 4 and value 0xAB
            // becomes 0xAB34.
            if (sel == 0) h = v;
            else if (sel == 1) ix = (ix & 0xff) | (v << 8);
            else iy = (iy & 0xff) | (v << 8);
            break;
          case 5:
            if (sel == 0) l = v;
            else if (sel == 1) ix = (ix & 0xff00) | v;
            else iy = (iy & 0xff00) | v;
            break;
          default: a = v; break;
        }
    }

    // HL, IX or IY, as the prefix chose
    private int hl() {
        return xy == 0 ? HL() : (xy == 1 ? ix : iy);
    }

    private void hl(int v) {
        if (xy == 0) HL(v);
        else if (xy == 1) ix = v & 0xffff;
        else iy = v & 0xffff;
    }

    // The address of (HL), or of (IX+d) and (IY+d), whose displacement costs 8 T-states
    private int addrHL() {
        if (xy == 0) return HL();
        tstates += 8;
        // The (byte) cast sign-extends the displacement, so d 0xFE with IX 0x1000 addresses
        // 0x0FFE. With the prefix's 4 and LD r,(HL)'s 7, these 8 make the 19 T-states of LD
        // r,(IX+d).
        return (hl() + (byte) fetch()) & 0xffff;
    }

    // Register pair p of BC DE HL SP
    private int rp(int p) {
        switch (p) {
          case 0: return BC();
          case 1: return DE();
          // Pair 2 goes through hl(), so an index prefix turns BC DE HL SP into BC DE IX SP, as in
          // ADD IX,IX.
          case 2: return hl();
          default: return sp;
        }
    }

    private void rp(int p, int v) {
        switch (p) {
          case 0: BC(v); break;
          case 1: DE(v); break;
          case 2: hl(v); break;
          default: sp = v & 0xffff; break;
        }
    }

    // Condition cc of NZ Z NC C PO PE P M
    private boolean condition(int cc) {
        // cc >> 1 picks the flag, and an even cc tests for it clear: cc 2, NC, tests F_C and is
        // true when carry is 0.
        boolean set = (f & condition_flags[cc >> 1]) != 0;
        return (cc & 1) == 0 ? !set : set;
    }


    /*
       Arithmetic and logic
    */

    // ADD ADC SUB SBC AND XOR OR CP of A and v
    private void alu(int op, int v) {
        int res;
        switch (op) {
          case 0:
          case 1:
            // F_C is bit 0, so the carry adds 0 or 1 and the sum stays within 0..511.
            res = a + v + (op == 1 ? f & F_C : 0);
            // res >> 8 is the carry, bit 4 of a ^ v ^ res is the half-carry, and overflow
            // (operands of one sign, result of the other) is bit 7 moved down 5 to P/V. For 0x7F +
            // 0x01 = 0x80 this sets S, H and P/V and clears C.
            f = sz53[res & 0xff] | (res >> 8) | ((a ^ v ^ res) & F_H)
                | (((a ^ ~v) & (a ^ res) & 0x80) >> 5);
            a = res & 0xff;
            break;
          case 4:
            a &= v;
            // AND sets H and clears N and C; XOR and OR below clear all three.
            f = sz53p[a] | F_H;
            break;
          case 5:
            a ^= v;
            f = sz53p[a];
            break;
          case 6:
            a |= v;
            f = sz53p[a];
            break;
          default:
            // A borrow leaves res negative, so res >> 8 has bit 0 set for C: 0x10 - 0x20 = -16
            // gives C.
            res = a - v - (op == 3 ? f & F_C : 0);
            int flags = ((res >> 8) & F_C) | F_N | ((a ^ v ^ res) & F_H)
                | (((a ^ v) & (a ^ res) & 0x80) >> 5);
            if (op == 7) {
                // CP takes bits 5 and 3 from the operand, not the result.
                f = flags | (sz53[res & 0xff] & (F_S | F_Z)) | (v & (F_3 | F_5));
            } else {
                a = res & 0xff;
                f = flags | sz53[a];
            }
            break;
        }
    }

    private int inc8(int v) {
        int res = (v + 1) & 0xff;
        // Carry stays as it was. Overflow happens only going from 0x7F to 0x80, and H only when
        // the low nibble wraps to 0, as from 0x0F to 0x10.
        f = (f & F_C) | sz53[res] | (res == 0x80 ? F_PV : 0) | ((res & 0x0f) == 0 ? F_H : 0);
        return res;
    }

    private int dec8(int v) {
        int res = (v - 1) & 0xff;
        // Overflow happens only when the old value was 0x80, and H, a borrow, only when its low
        // nibble was 0, as from 0x10 to 0x0F.
        f = (f & F_C) | F_N | sz53[res] | (v == 0x80 ? F_PV : 0) | ((v & 0x0f) == 0 ? F_H : 0);
        return res;
    }

    // ADD HL,rr and its index forms: S, Z and P/V stay.
    private int add16(int x, int y) {
        int res = x + y;
        // res >> 16 is the carry, bits 5 and 3 come from the result's high byte, and H is the
        // carry out of bit 11: 0x0FFF + 0x0001 gives x ^ y ^ res = 0x1FFE, whose bit 12 sets H.
        f = (f & (F_S | F_Z | F_PV)) | (res >> 16) | ((res >> 8) & (F_3 | F_5))
            | (((x ^ y ^ res) >> 8) & F_H);
        return res & 0xffff;
    }

    // ADC HL,rr and SBC HL,rr
    private void adcsbc16(int v, boolean subtract) {
        int x = HL();
        // The carry adds or takes 0 or 1; a subtraction below zero leaves res negative.
        int res = subtract ? x - v - (f & F_C) : x + v + (f & F_C);
        int overflow = subtract ? (x ^ v) & (x ^ res) : (x ^ ~v) & (x ^ res);
        // Unlike add16, every flag is set here: Z tests all 16 bits, S, 5 and 3 come from the high
        // byte, and overflow bit 15 moves down 13 to P/V. SBC of 1 from HL 0 with no carry gives
        // -1, which sets C, S, H and N and leaves HL 0xFFFF.
        f = ((res >> 16) & F_C) | (subtract ? F_N : 0) | ((res >> 8) & (F_S | F_3 | F_5))
            | ((res & 0xffff) == 0 ? F_Z : 0) | (((x ^ v ^ res) >> 8) & F_H)
            | ((overflow & 0x8000) >> 13);
        HL(res);
    }

    // RLC RRC RL RR SLA SRA SLL SRL of v
    private int shift(int op, int v) {
        int res, carry;
        switch (op) {
          // The carry is 0 or 1 and lands directly on F_C; sz53p leaves H and N clear.
          case 0: carry = v >> 7; res = (v << 1) | carry; break;
          case 1: carry = v & 1; res = (v >> 1) | (carry << 7); break;
          case 2: carry = v >> 7; res = (v << 1) | (f & F_C); break;
          case 3: carry = v & 1; res = (v >> 1) | ((f & F_C) << 7); break;
          case 4: carry = v >> 7; res = v << 1; break;
          // SRA keeps bit 7, so 0x81 becomes 0xC0 with C set.
          case 5: carry = v & 1; res = (v >> 1) | (v & 0x80); break;
          // SLL shifts in a 1, so 0x80 becomes 0x01 with C set.
          case 6: carry = v >> 7; res = (v << 1) | 1; break;
          default: carry = v & 1; res = v >> 1; break;
        }
        res &= 0xff;
        f = sz53p[res] | carry;
        return res;
    }

    private void daa() {
        int adjust = 0;
        int carry = f & F_C;
        int half;
        // A low nibble over 9 or a half-carry calls for 6, and A over 0x99 or a carry calls for
        // 0x60, which also leaves C set. After ADD 0x15 + 0x27 = 0x3C with H and C clear, the
        // adjust is 0x06, A becomes 0x42, and H is set because 0xC > 9.
        if ((f & F_H) != 0 || (a & 0x0f) > 9) adjust = 0x06;
        if (carry != 0 || a > 0x99) {
            adjust |= 0x60;
            carry = F_C;
        }
        if ((f & F_N) != 0) {
            // After a subtraction, H stays set only if it was set and the low nibble is under 6.
            half = ((f & F_H) != 0 && (a & 0x0f) < 6) ? F_H : 0;
            a = (a - adjust) & 0xff;
        } else {
            half = (a & 0x0f) > 9 ? F_H : 0;
            a = (a + adjust) & 0xff;
        }
        f = sz53p[a] | carry | half | (f & F_N);
    }


    /*
       The instruction sets
    */

    // One instruction of the main set, its opcode fetched
    private void step(int op) {
        // The opcode splits into the fields x (bits 7-6), y (5-3) and z (2-0), and y splits into p
        // and q: 0x21, LD HL,nn, gives x 0, y 4, z 1, p 2 and q 0.
        int y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
        switch (op >> 6) {
          case 0:
            step0(y, z, p, q);
            break;

          case 1:
            // 0x76 sits where LD (HL),(HL) would fall, so it is tested first.
            if (op == 0x76) {
                // HALT: PC stays past it, and the main loop waits for the next interrupt.
                halted = true;
                tstates += 4;
            } else if (z == 6) {
                // LD r,(HL): with an index prefix r is still the plain H or L.
                set8(y, peekb(addrHL()), 0);
                tstates += 7;
            } else if (y == 6) {
                pokeb(addrHL(), get8(z, 0));
                tstates += 7;
            } else {
                // Register-to-register moves under a prefix use the index halves on both sides: DD
                // 44 is LD B with the high byte of IX.
                set8(y, get8(z, xy), xy);
                tstates += 4;
            }
            break;

          case 2:
            if (z == 6) {
                alu(y, peekb(addrHL()));
                tstates += 7;
            } else {
                alu(y, get8(z, xy));
                tstates += 4;
            }
            break;

          default:
            step3(op, y, z, p, q);
            break;
        }
    }

    // Opcodes 0x00-0x3F
    private void step0(int y, int z, int p, int q) {
        int addr, v;
        switch (z) {
          case 0:
            if (y == 0) {
                tstates += 4;
            } else if (y == 1) {
                ex_af_af();
                tstates += 4;
            } else if (y == 2) {
                // DJNZ
                b = (b - 1) & 0xff;
                jr(b != 0);
                tstates += 1;
            } else {
                // y 3 is the unconditional JR; y 4 to 7 are JR NZ, Z, NC and C through conditions
                // 0 to 3.
                jr(y == 3 || condition(y - 4));
            }
            break;

          case 1:
            if (q == 0) {
                rp(p, fetchWord());
                tstates += 10;
            } else {
                // ADD HL,rr: under a prefix, both hl() and rp(2) are the index register, as in ADD
                // IX,IX.
                hl(add16(hl(), rp(p)));
                tstates += 11;
            }
            break;

          case 2:
            switch (y) {
              case 0: pokeb(BC(), a); tstates += 7; break;
              case 1: a = peekb(BC()); tstates += 7; break;
              case 2: pokeb(DE(), a); tstates += 7; break;
              case 3: a = peekb(DE()); tstates += 7; break;
              case 4: pokew(fetchWord(), hl()); tstates += 16; break;
              case 5: hl(peekw(fetchWord())); tstates += 16; break;
              case 6: pokeb(fetchWord(), a); tstates += 13; break;
              default: a = peekb(fetchWord()); tstates += 13; break;
            }
            break;

          case 3:
            // INC rr and DEC rr change no flags; -1 masks to 0xFFFF, so DEC of 0 gives 0xFFFF.
            rp(p, (rp(p) + (q == 0 ? 1 : -1)) & 0xffff);
            tstates += 6;
            break;

          case 4:
          case 5:
            // INC r and DEC r
            if (y == 6) {
                // The address is worked out once, so the displacement is fetched once for both the
                // read and the write.
                addr = addrHL();
                v = peekb(addr);
                pokeb(addr, z == 4 ? inc8(v) : dec8(v));
                tstates += 11;
            } else {
                v = get8(y, xy);
                set8(y, z == 4 ? inc8(v) : dec8(v), xy);
                tstates += 4;
            }
            break;

          case 6:
            if (y == 6) {
                // LD (IX+d),n fetches n while it adds the displacement: 19 T-states, not 22.
                addr = addrHL();
                // Prefix 4, displacement 8, less 3, plus 10 gives the 19.
                if (xy != 0) tstates -= 3;
                pokeb(addr, fetch());
                tstates += 10;
            } else {
                set8(y, fetch(), xy);
                tstates += 7;
            }
            break;

          default:
            switch (y) {
              case 0:
                // RLCA: C and bit 0 both take the old bit 7, bits 5 and 3 come from the new A, and
                // S, Z and P/V stay.
                a = ((a << 1) | (a >> 7)) & 0xff;
                f = (f & (F_S | F_Z | F_PV)) | (a & (F_3 | F_5 | F_C));
                break;
              case 1:
                // C is taken from bit 0 before the rotation moves that bit to bit 7.
                f = (f & (F_S | F_Z | F_PV)) | (a & F_C);
                a = (a >> 1) | ((a & 1) << 7);
                f |= a & (F_3 | F_5);
                break;
              case 2:
                v = a >> 7;
                a = ((a << 1) | (f & F_C)) & 0xff;
                f = (f & (F_S | F_Z | F_PV)) | (a & (F_3 | F_5)) | v;
                break;
              case 3:
                v = a & 1;
                a = (a >> 1) | ((f & F_C) << 7);
                f = (f & (F_S | F_Z | F_PV)) | (a & (F_3 | F_5)) | v;
                break;
              case 4:
                daa();
                break;
              case 5:
                // CPL
                a ^= 0xff;
                f = (f & (F_S | F_Z | F_PV | F_C)) | F_H | F_N | (a & (F_3 | F_5));
                break;
              case 6:
                // SCF
                f = (f & (F_S | F_Z | F_PV)) | F_C | (a & (F_3 | F_5));
                break;
              default:
                // CCF: H takes the old carry.
                f = (f & (F_S | F_Z | F_PV)) | ((f & F_C) != 0 ? F_H : F_C) | (a & (F_3 | F_5));
                break;
            }
            // All eight forms take 4 T-states.
            tstates += 4;
            break;
        }
    }

    private void jr(boolean taken) {
        // The offset is fetched even when the jump is not taken, so PC always skips it. It is
        // signed and counted from the next instruction: JR with 0xFE at 0x4000 leaves PC at 0x4002
        // and goes back to 0x4000.
        int offset = (byte) fetch();
        if (taken) {
            pc = (pc + offset) & 0xffff;
            tstates += 12;
        } else {
            tstates += 7;
        }
    }

    // Opcodes 0xC0-0xFF
    private void step3(int op, int y, int z, int p, int q) {
        int v;
        switch (z) {
          case 0:
            if (condition(y)) {
                // RET cc takes 11 T-states when it returns and 5 when it does not.
                pc = pop();
                tstates += 11;
            } else {
                tstates += 5;
            }
            break;

          case 1:
            if (q == 0) {
                v = pop();
                // For POP, pair 3 is AF, with A taken from the high byte, instead of SP.
                if (p == 3) {
                    a = v >> 8;
                    f = v & 0xff;
                } else {
                    rp(p, v);
                }
                tstates += 10;
            } else if (p == 0) {
                pc = pop();
                tstates += 10;
            } else if (p == 1) {
                exx();
                tstates += 4;
            } else if (p == 2) {
                // JP (HL) puts the value of HL itself in PC; nothing is read from memory.
                pc = hl();
                tstates += 4;
            } else {
                sp = hl();
                tstates += 6;
            }
            break;

          case 2:
            v = fetchWord();
            // JP cc fetches its address whatever the condition and takes 10 T-states either way.
            if (condition(y)) pc = v;
            tstates += 10;
            break;

          case 3:
            switch (y) {
              case 0:
                pc = fetchWord();
                tstates += 10;
                break;
              case 1:
                if (xy == 0) {
                    v = fetchOpcode();
                    // (HL) passes HL as the address, and every other register field passes -1; an
                    // address is never negative, so -1 cannot be taken for one.
                    stepCB(v, (v & 7) == 6 ? HL() : -1);
                } else {
                    // DD CB d op: the displacement comes before the opcode, and only DD and CB
                    // count as fetches.
                    v = (hl() + (byte) fetch()) & 0xffff;
                    stepCB(fetch(), v);
                }
                break;
              case 2:
                // The port's high byte is A and its low byte is n; outb sees the T-states counted
                // before this instruction's own 11.
                outb((a << 8) | fetch(), a, tstates);
                tstates += 11;
                break;
              case 3:
                // IN A,(n) leaves the flags alone, unlike IN r,(C).
                a = inb((a << 8) | fetch()) & 0xff;
                tstates += 11;
                break;
              case 4:
                // EX (SP),HL swaps the word at SP with HL, or with IX or IY under a prefix; SP
                // itself does not change.
                v = peekw(sp);
                pokew(sp, hl());
                hl(v);
                tstates += 19;
                break;
              case 5:
                // EX DE,HL takes no index prefix.
                v = d; d = h; h = v;
                v = e; e = l; l = v;
                tstates += 4;
                break;
              case 6:
                iff1 = iff2 = false;
                tstates += 4;
                break;
              default:
                // eiJustDone holds off the interrupt check in execute() until one more instruction
                // has run, so in EI followed by RET the RET finishes first.
                iff1 = iff2 = true;
                eiJustDone = true;
                tstates += 4;
                break;
            }
            break;

          case 4:
            v = fetchWord();
            // CALL cc always fetches its address; only a taken call pushes a return address, which
            // points past the operand.
            if (condition(y)) {
                push(pc);
                pc = v;
                tstates += 17;
            } else {
                tstates += 10;
            }
            break;

          case 5:
            if (q == 0) {
                // PUSH AF packs A high and F low, the reverse of POP AF.
                push(p == 3 ? (a << 8) | f : rp(p));
                tstates += 11;
            } else if (p == 0) {
                v = fetchWord();
                push(pc);
                pc = v;
                tstates += 17;
            } else if (p == 2) {
                stepED(fetchOpcode());
            } else {
                // DD and FD: further prefixes replace the index register, each costing a fetch.
                tstates += 4;
                v = fetchOpcode();
                // The last prefix wins: DD FD 21 loads IY.
                xy = (op == 0xdd) ? 1 : 2;
                while (v == 0xdd || v == 0xfd) {
                    xy = (v == 0xdd) ? 1 : 2;
                    tstates += 4;
                    v = fetchOpcode();
                }
                // After DD or FD, an ED instruction runs without the index because stepED() clears
                // xy, but the prefix's 4 T-states stay counted.
                if (v == 0xed) {
                    stepED(fetchOpcode());
                } else {
                    step(v);
                }
            }
            break;

          case 6:
            alu(y, fetch());
            tstates += 7;
            break;

          default:
            push(pc);
            // RST sends PC to y times 8: 0xFF, with y 7, goes to 0x38.
            pc = y << 3;
            tstates += 11;
            break;
        }
    }

    // A CB-prefixed instruction on register z, or on (addr) when addr is not -1
    private void stepCB(int op, int addr) {
        int y = (op >> 3) & 7, z = op & 7;
        int v = addr < 0 ? get8(z, 0) : peekb(addr);
        int res;
        switch (op >> 6) {
          case 1:
            // BIT: bits 5 and 3 come from the register, or from the address's high byte.
            f = (f & F_C) | F_H | ((addr < 0 ? v : addr >> 8) & (F_3 | F_5))
                | ((v & (1 << y)) == 0 ? F_Z | F_PV : (y == 7 ? F_S : 0));
            // 8 T-states for a register, 12 for (HL), and 16 plus the prefix's 4 for (IX+d).
            tstates += addr < 0 ? 8 : (xy == 0 ? 12 : 16);
            return;
          case 0:
            res = shift(y, v);
            break;
          case 2:
            res = v & ~(1 << y);
            break;
          default:
            res = v | (1 << y);
            break;
        }
        if (addr < 0) {
            set8(z, res, 0);
            tstates += 8;
        } else {
            pokeb(addr, res);
            // DD CB d op with a register field also leaves the result in that register.
            if (xy != 0 && z != 6) set8(z, res, 0);
            // 15 T-states for (HL); indexed forms add the prefix's 4 to 19.
            tstates += xy == 0 ? 15 : 19;
        }
    }

    // An ED-prefixed instruction; the index prefixes do not reach these.
    private void stepED(int op) {
        // With xy cleared, rp(2) here is always HL, even when a DD or FD came before the ED.
        xy = 0;
        int y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
        int v;
        // x 2 with y 4 to 7 and z 0 to 3 covers the sixteen block opcodes 0xA0-0xA3, 0xA8-0xAB,
        // 0xB0-0xB3 and 0xB8-0xBB; LDIR, ED B0, is y 6, z 0.
        if ((op >> 6) == 2 && y >= 4 && z <= 3) {
            stepBlock(y, z);
            return;
        }
        // Every other ED opcode outside 0x40-0x7F acts as an 8 T-state no-op.
        if ((op >> 6) != 1) {
            tstates += 8;
            return;
        }
        switch (z) {
          case 0:
            // IN r,(C); ED 70 sets the flags only.
            v = inb(BC()) & 0xff;
            f = (f & F_C) | sz53p[v];
            if (y != 6) set8(y, v, 0);
            tstates += 12;
            break;
          case 1:
            // ED 71, with y 6, outputs 0.
            outb(BC(), y == 6 ? 0 : get8(y, 0), tstates);
            tstates += 12;
            break;
          case 2:
            // q 0 is SBC (ED 42 for BC) and q 1 is ADC (ED 4A).
            adcsbc16(rp(p), q == 0);
            tstates += 15;
            break;
          case 3:
            // q 0 stores the pair at nn, and q 1 loads it from there.
            if (q == 0) pokew(fetchWord(), rp(p));
            else rp(p, peekw(fetchWord()));
            tstates += 20;
            break;
          case 4:
            // NEG
            v = a;
            // NEG subtracts A from 0 through SUB, so it gets SUB's flags: A 0x01 becomes 0xFF with
            // C, H, N and S set.
            a = 0;
            alu(2, v);
            tstates += 8;
            break;
          case 5:
            // RETN and RETI
            iff1 = iff2;
            pc = pop();
            tstates += 14;
            break;
          case 6:
            // IM 0 0 1 2, twice over
            im = (y & 3) < 2 ? 0 : (y & 3) - 1;
            tstates += 8;
            break;
          default:
            switch (y) {
              case 0: i = a; tstates += 9; break;
              // LD R,A writes all eight bits, and countFetch() then keeps bit 7.
              case 1: r = a; tstates += 9; break;
              case 2:
              case 3:
                a = (y == 2) ? i : r;
                f = (f & F_C) | sz53[a] | (iff2 ? F_PV : 0);
                tstates += 9;
                break;
              case 4:
              case 5:
                // RRD and RLD turn the nibbles of A's low half and (HL) through each other.
                v = peekb(HL());
                if (y == 4) {
                    pokeb(HL(), ((a << 4) | (v >> 4)) & 0xff);
                    a = (a & 0xf0) | (v & 0x0f);
                } else {
                    pokeb(HL(), ((v << 4) | (a & 0x0f)) & 0xff);
                    a = (a & 0xf0) | (v >> 4);
                }
                f = (f & F_C) | sz53p[a];
                tstates += 18;
                break;
              default:
                // ED 77 and ED 7F take 8 T-states and change nothing.
                tstates += 8;
                break;
            }
            break;
        }
    }

    // LDI CPI INI OUTI (y 4), their decrementing forms (y 5) and repeats (y 6, 7)
    private void stepBlock(int y, int z) {
        // An even y counts HL (and DE) up, and an odd y counts them down.
        int step = (y & 1) == 0 ? 1 : -1;
        // HL is read once before it is stepped, so the memory access uses the old value.
        int hl = HL();
        int v, n;
        boolean again;
        switch (z) {
          case 0:
            v = peekb(hl);
            pokeb(DE(), v);
            DE(DE() + step);
            HL(hl + step);
            BC(BC() - 1);
            // Bits 3 and 5 come from v + A: bit 3 of the sum goes to F_3, and bit 1, shifted up 4,
            // goes to F_5. With v 1 and A 1 the sum 2 sets F_5 only. P/V shows whether BC is still
            // non-zero.
            n = v + a;
            f = (f & (F_S | F_Z | F_C)) | (n & F_3) | ((n << 4) & F_5) | (BC() != 0 ? F_PV : 0);
            again = BC() != 0;
            break;
          case 1:
            v = peekb(hl);
            // CPI compares A with (HL) without storing anything, and DE is left alone.
            int res = (a - v) & 0xff;
            int half = (a ^ v ^ res) & F_H;
            HL(hl + step);
            BC(BC() - 1);
            // The sum for bits 3 and 5 is the result less the half-borrow.
            n = res - (half >> 4);
            f = (f & F_C) | F_N | half | (sz53[res] & (F_S | F_Z)) | (n & F_3) | ((n << 4) & F_5)
                | (BC() != 0 ? F_PV : 0);
            // The repeating compares stop on a match or when BC reaches 0.
            again = BC() != 0 && res != 0;
            break;
          case 2:
            // INI uses BC before B is decremented.
            v = inb(BC()) & 0xff;
            pokeb(hl, v);
            HL(hl + step);
            b = (b - 1) & 0xff;
            // The INI flag sum uses C stepped by one in the same direction as HL, masked to a
            // byte.
            blockIOFlags(v, v + ((c + step) & 0xff));
            again = b != 0;
            break;
          default:
            // OUTI decrements B before the output.
            b = (b - 1) & 0xff;
            v = peekb(hl);
            // outb sees the port with B already decremented.
            outb(BC(), v, tstates);
            HL(hl + step);
            blockIOFlags(v, v + l);
            again = b != 0;
            break;
        }
        // A repeat moves PC back over the two ED bytes so the instruction is fetched again. Each
        // repeat is its own step, so interrupts can come between repeats. A repeat costs 21
        // T-states and the last pass 16.
        if (y >= 6 && again) {
            pc = (pc - 2) & 0xffff;
            tstates += 21;
        } else {
            tstates += 16;
        }
    }

    private void blockIOFlags(int v, int k) {
        // S, Z, 5 and 3 come from the new B, N from bit 7 of the data byte, H and C from the sum
        // passing 0xFF, and P/V from the parity of (sum & 7) ^ B.
        f = sz53[b] | ((v >> 6) & F_N) | (k > 0xff ? F_H | F_C : 0) | (sz53p[(k & 7) ^ b] & F_PV);
    }
}
