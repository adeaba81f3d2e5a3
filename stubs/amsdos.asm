; Stand-in for the Amstrad AMSDOS disk ROM: not Amstrad's code, a plain program that lets the
; emulator's disk job run where the real ROM can't be had. 16K, upper ROM 7. Its entry at 0xC006
; reads the first sector it finds on track 0 of the disk in drive A and copies it to the screen.
; Build: pasmo --bin amsdos.asm amsdos.rom

        org 0xc000

        db 1                    ; the OS stand-in calls 0xC006 when this byte is 1
        ds 5, 0

        ; 0xC006: read the disk in drive A
        ld a, 0x07              ; Recalibrate drive 0
        call fdc_put
        xor a
        call fdc_put
        ld a, 0x08              ; Sense Interrupt Status: ST0, then the track
        call fdc_put
        call fdc_get
        bit 3, a                ; not ready: no disk
        ret nz
        call fdc_get

        ld a, 0x4a              ; Read ID of drive 0, side 0 (MFM)
        call fdc_put
        xor a
        call fdc_put
        call fdc_get            ; ST0, ST1, ST2
        call fdc_get
        call fdc_get
        call fdc_get            ; C, H, R, N into D, E, H, L
        ld d, a
        call fdc_get
        ld e, a
        call fdc_get
        ld h, a
        call fdc_get
        ld l, a

        ld a, 0x46              ; Read Data of that sector (MFM)
        call fdc_put
        xor a
        call fdc_put
        ld a, d
        call fdc_put
        ld a, e
        call fdc_put
        ld a, h
        call fdc_put
        ld a, l
        call fdc_put
        ld a, h                 ; EOT = R: one sector
        call fdc_put
        ld a, 0x2a              ; gap length
        call fdc_put
        ld a, 0xff              ; data length
        call fdc_put

        ld hl, 0xc000           ; its bytes go to the screen
        ld bc, 0xfb7e
read_loop:
        in a, (c)               ; main status: wait for a request
        add a, a
        jr nc, read_loop
        and 0x40                ; execution phase (bit 5, shifted), else the result phase
        jr z, results
        inc c
        in a, (c)
        ld (hl), a
        inc hl
        dec c
        jr read_loop

results:
        ld d, 7                 ; the seven result bytes
result_loop:
        call fdc_get
        dec d
        jr nz, result_loop
        ret

; Sends A to the FDC's data register once the main status register asks for it
fdc_put:
        push af
        ld bc, 0xfb7e
put_wait:
        in a, (c)
        add a, a                ; request bit into carry
        jr nc, put_wait
        pop af
        inc c
        out (c), a
        ret

; Reads the FDC's data register into A once the main status register offers a byte
fdc_get:
        ld bc, 0xfb7e
get_wait:
        in a, (c)
        add a, a
        jr nc, get_wait
        inc c
        in a, (c)
        ret

        ds 0x10000 - $, 0
