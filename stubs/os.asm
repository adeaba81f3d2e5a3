; Stand-in for the Amstrad CPC firmware ROM: not Amstrad's code, a plain program that lets the
; emulator start where the real ROM can't be had. 32K: the lower ROM, then 16K for upper ROM 0.
; It sets up the CRTC, gate array and PPI, calls the disk ROM (upper ROM 7) if one is there, then
; draws the keyboard as a grid of blocks, each lit while its key is down.
; Build: pasmo --bin os.asm os.rom

        org 0

        di
        im 1
        ld sp, 0xc000           ; the stack grows down from 0xBFFF
        jp start

        ds 0x38 - $, 0
        ; The interrupt handler
        ei
        ret

start:
        ; CRTC: the standard 40 x 25 screen at 0xC000, before anything is written to RAM
        ld hl, crtc_values
crtc_loop:
        ld a, (hl)              ; register number, 0xFF ends the table
        cp 0xff
        jr z, gate_array
        inc hl
        ld b, 0xbc              ; select the register
        out (c), a
        ld a, (hl)
        inc hl
        inc b                   ; 0xBD: write it
        out (c), a
        jr crtc_loop

gate_array:
        ; Mode 1, lower ROM on, upper ROM off, then the inks of pens 0-3 and the border
        ld hl, ga_values
        ld b, 0x7f
ga_loop:
        ld a, (hl)
        cp 0xff                 ; 0xFF ends the table
        jr z, clear
        out (c), a
        inc hl
        jr ga_loop

clear:
        ld hl, 0xc000
        ld de, 0xc001
        ld bc, 0x3fff
        ld (hl), 0
        ldir

        ld bc, 0xf782           ; PPI: port A out, port B in, port C out
        out (c), c

        ; The disk ROM: upper ROM 7, called at 0xC006 if its first byte is 1
        ld bc, 0xdf07
        out (c), c
        ld bc, 0x7f81           ; upper ROM on
        out (c), c
        ld a, (0xc000)
        cp 1
        call z, 0xc006
        ld bc, 0x7f89           ; upper ROM off
        out (c), c

        ei
main_loop:
        halt
        ld b, 0xf5
flyback:
        in a, (c)               ; PPI port B bit 0: frame flyback
        rra
        jr nc, flyback

        ; Keyboard: PSG register 14 read through PPI port A, row by row through port C
        ld bc, 0xf40e           ; PSG register 14 on port A
        out (c), c
        ld bc, 0xf6c0           ; port C: latch the register number
        out (c), c
        xor a
        out (c), a              ; port C: PSG inactive
        ld bc, 0xf792           ; port A as input
        out (c), c

        ld hl, 0xc000 + 10 * 80 + 28    ; the grid: character rows 10-19, 24 bytes wide
        ld d, 0x40              ; port C: read the PSG, keyboard row 0
row_loop:
        ld b, 0xf6
        out (c), d
        ld b, 0xf4
        in e, (c)               ; a clear bit for each key down
        push hl
        ld c, 8                 ; eight keys a row (the ports decode on B alone)
key_loop:
        ld a, 0xf0              ; pen 1 while the key is up
        rr e
        jr c, block
        ld a, 0xff              ; pen 3 while it is down
block:
        push hl
        push de
        ld de, 0x0800           ; the next scan line
        ld b, 7
block_line:
        ld (hl), a
        inc hl
        ld (hl), a
        dec hl
        add hl, de
        djnz block_line
        pop de
        pop hl
        inc hl                  ; two bytes a block and one between
        inc hl
        inc hl
        dec c
        jr nz, key_loop
        pop hl
        ld bc, 80               ; the next character row
        add hl, bc
        inc d
        ld a, d
        cp 0x4a                 ; ten rows
        jr nz, row_loop

        ld bc, 0xf782           ; port A back to output
        out (c), c
        ld bc, 0xf600           ; port C: PSG inactive
        out (c), c
        jr main_loop

crtc_values:
        db 0, 63, 1, 40, 2, 46, 3, 0x8e, 4, 38, 5, 0, 6, 25, 7, 30, 9, 7, 12, 0x30, 13, 0, 0xff

ga_values:
        db 0x89                 ; mode 1, lower ROM on, upper ROM off
        db 0x00, 0x44           ; pen 0 blue
        db 0x01, 0x4a           ; pen 1 bright yellow
        db 0x02, 0x53           ; pen 2 bright cyan
        db 0x03, 0x4c           ; pen 3 bright red
        db 0x10, 0x44           ; border blue
        db 0xff

        ds 0x8000 - $, 0        ; the rest of the lower ROM, and upper ROM 0
